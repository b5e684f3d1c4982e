/*
 * Loads one menu row from the app's shared SQLite database into a JSONObject, looked up by menu
 * id. The id constructor gets the database helper from the application object and then runs the
 * query once, while loadFromDB reopens the database, reads the first row of v_menus and records
 * its menu_id.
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

public class Menu extends MyClass
{
    private static final String CLASS_NAME="MENU";
    /**
     * The id is put into the text by String.format, so an id of 5 gives "WHERE menu_id=5".
     */
    private final String SQL_SELECT_MENU = "SELECT * FROM v_menus WHERE menu_id=%s";

    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;
    private JSONObject json;
    private int menu_id;

    public JSONObject getJson() {
        return json;
    }
    public void setJson(JSONObject json) {
        this.json = json;
    }

    public Menu (Context ctx, int id) {
        init(ctx);
        json=loadFromDB(id);
    }
    public void Menu(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        this.ctx=ctx;
        dbo=((MyApplication) ctx.getApplicationContext()).dbo;
        db=dbo.reopenDataBase();
    }

    public JSONObject loadFromDB(int id) {
        Log.d(CLASS_NAME,"call loadFromDB menu_id:"+id );
        JSONObject json = null;
        String sql = null;
        sql=String.format(SQL_SELECT_MENU, id);
        db=dbo.reopenDataBase();
        Cursor cur=db.rawQuery(sql,null);
        int n=cur.getCount();
        // With no matching row, null is returned and menu_id keeps its earlier value.
        if (n>0)
        {
            cur.moveToFirst(); // первый элемент
            json= Utility.cursorToJSONObject(cur);
            try {
                this.menu_id=json.getInt("menu_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cur.close();
        return json;
    }
}
