/*
 * Loads one row of the v_categories view by category_id through the application-wide database
 * helper and keeps it as a JSONObject, which is null when no row matches.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;

public class Category extends MyClass {
    private static final String CLASS_NAME = "CATEGORY";
    /**
     * Filled with String.format, so the integer id is inlined as text into the query.
     */
    private final String SQL_SELECT_CATEGORY = "SELECT * FROM v_categories WHERE category_id=%s";
    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;
    private JSONObject json;
    private int category_id;

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * The json field is null when no category has this id.
     */
    public Category(Context ctx, int category_id){
        this.init(ctx);
        this.json = this.loadFromDB(category_id);
    }

    public void Category(Context ctx){
        this.init(ctx);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        // Requires the application object to be a MyApplication, otherwise this cast throws.
        dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
        db = dbo.reopenDataBase();
    }

    public JSONObject loadFromDB(int category_id) {
        Log.d(CLASS_NAME, "call loadFromDB category_id:" + category_id);
        JSONObject json = null;
        String sql = String.format(SQL_SELECT_CATEGORY, category_id);
        // Reopens the database on every call instead of reusing the handle stored by init.
        db = dbo.reopenDataBase();
        Cursor cur = db.rawQuery(sql, null);
        int n = cur.getCount();
        if (n > 0) {
            // Only the first row is converted, even if several match.
            cur.moveToFirst();
            json = Utility.cursorToJSONObject(cur);
            try {
                // Keeps the field in step with the row; it is left unchanged when no row matches.
                this.category_id = json.getInt("category_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cur.close();
        return json;
    }

}
