/*
 * Reads and writes single name/value text rows of the settings table through the database helper
 * held by the application object. Each method calls reopenDataBase before using the handle, so the
 * one taken in init is only an initial value.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * Named text records of the settings table: the app's options, server addresses and the account.
 */
public class Settings extends MyClass {
    private static final String CLASS_NAME = "SETTINGS";
    private final String SQL_TABLE_NAME = "settings";
    private final String SQL_SELECT_RECORD = "SELECT value FROM settings WHERE name=?";

    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;

    public Settings(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        // The application context must be a MyApplication, or this cast throws.
        dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
        db = dbo.reopenDataBase();
    }

    /**
     * Returns "" when there is no record with that name.
     */
    public String getRecord(String name) {
        String res = "";
        db = dbo.reopenDataBase();
        Cursor cur = db.rawQuery(SQL_SELECT_RECORD, new String[]{name});
        // Only the first matching row is read; if several rows share a name, the others are
        // ignored.
        if (cur.moveToFirst()) {
            res = cur.getString(0);
        }
        // The cursor is closed before logging, so the returned value is already copied out.
        cur.close();
        Log.d(CLASS_NAME, "call getRecord name:" + name + " value:" + res);
        return res;
    }

    /**
     * Adds the record, or replaces its value when it exists.
     */
    public void setRecord(String name, String value) {
        Log.d(CLASS_NAME, "call setRecord name:" + name + " value:" + value);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db = dbo.reopenDataBase();
        // The replace goes through SQLite's INSERT OR REPLACE with the name and value columns
        // only.
        db.replace(SQL_TABLE_NAME, null, values);
    }
}
