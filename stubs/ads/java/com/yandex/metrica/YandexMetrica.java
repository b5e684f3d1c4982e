/*
 * Stand-in for the Yandex AppMetrica SDK class com.yandex.metrica.YandexMetrica, for this build.
 * The served library (com.yandex.android:mobmetricalib 2.78) does not run under Robolectric: at
 * activation it binds Google's advertising-id service and fails on the host's null binder, and it
 * would send its reports to outside hosts. Only the members that Ads calls; they do nothing.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
