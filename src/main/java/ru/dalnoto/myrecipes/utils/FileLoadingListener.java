/*
 * Callbacks reporting a file load's start, end, progress, success, cancellation, and failure with
 * status codes.
 */
package ru.dalnoto.myrecipes.utils;

public interface FileLoadingListener {
    public void onBegin();
    public void onEnd();
    public void onSuccess();
    public void onCancelled();
    public void onProgress(int bytesRead, int contentLength, int status);
    public void onFailure(Throwable e, int status);
}
