/*
 * Base activity that takes the application's shared SQLite database in onCreate, and offers a
 * switchable logging shim and a view-id lookup by resource name.
 */
package ru.dalnoto.myrecipes.abstracts;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MyActivity extends AppCompatActivity {

    public SQLiteDatabase db;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = ((MyApplication)getApplicationContext()).database;
    }

    public static class Log {
        public static int d(String tag, String text) {
            return MyClass.Log.d(tag, text);
        }
    }

    /**
     * Returns 0 when no "id" resource has that name and -1 only if the lookup throws, so callers
     * must check for both.
     */
    protected int getResourceIdByName(String name) {
        int id = -1;
        try {
            id = getResources().getIdentifier(name, "id", getPackageName());
        } catch (Exception e) {
            MyActivity.Log.d("Error", e.getMessage());
        }
        return id;
    }
}
