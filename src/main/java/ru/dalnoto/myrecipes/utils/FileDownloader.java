/*
 * Downloads one URL into a file with HttpURLConnection on a new thread per start call. Callbacks
 * go in order: onBegin, onProgress after each chunk written, then onSuccess or onFailure, and
 * onEnd last. All of them are posted to one handler on the main looper, so the listener receives
 * them in the order they were posted.
 */
package ru.dalnoto.myrecipes.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * Downloads one URL into a file on a background thread. Every FileLoadingListener callback is
 * posted to the main looper, so the listener may touch views.
 */
public class FileDownloader extends MyClass {
    private static final String CLASS_NAME = "FILE_DOWNLOADER";
    /**
     * Size of each read; a 1 MB body (1048576 bytes) gives at least 256 onProgress calls, and more
     * when reads return fewer bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;
    private String url;
    private File file;
    private FileLoadingListener listener;
    /**
     * Bound to the main looper when the downloader is built, so callbacks reach the main thread
     * whichever thread built it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public FileDownloader(String url, File file, FileLoadingListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    public void start() {
        Log.d(CLASS_NAME, "call start url:" + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    /**
     * Any answer other than HTTP 200, and any network or file error, ends in onFailure with the
     * HTTP status (0 when none came). onEnd follows in every case.
     */
    private void download() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBegin();
            }
        });

        HttpURLConnection connection = null;
        // Stays 0 when the failure comes before any response code, which onFailure then reports.
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + status);
            }

            // -1 when the server sends no length; it is passed to onProgress as is.
            final int contentLength = connection.getContentLength();
            // A final copy, so the posted runnables can capture it.
            final int httpStatus = status;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            int bytesRead = 0;
            // The loop ends when read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                bytesRead += len;
                // A final copy per chunk, so each posted callback reports the count as it was
                // after that chunk.
                final int read = bytesRead;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(read, contentLength, httpStatus);
                    }
                });
            }
            in.close();
            out.close();
            Log.d(CLASS_NAME, "downloaded " + bytesRead + " bytes to " + file.getPath());

            // Posted only after both streams are closed, so the file is complete when onSuccess
            // runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        } catch (final Exception e) {
            Log.d(CLASS_NAME, "download failed: " + e);
            final int httpStatus = status;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e, httpStatus);
                }
            });
        } finally {
            // Disconnects on success and on failure alike.
            if (connection != null) connection.disconnect();
            // Posted after onSuccess or onFailure, so onEnd always runs last.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEnd();
                }
            });
        }
    }
}
