/*
 * Keeps a global switch for debug logging; Log.d writes through android.util.Log only while it is
 * on, and otherwise returns 0.
 */
package ru.dalnoto.myrecipes.abstracts;

public class MyClass {

    private static boolean ENABLE_LOGGING = true;

    public static void setEnableLogging(boolean val) {
        ENABLE_LOGGING = val;
    }

    public static class Log {
        public static int d(String tag, String text) {
            int res=0;
            if (ENABLE_LOGGING) {
                res = android.util.Log.d(tag, text);
            }
            return res;
        }
    }
}
