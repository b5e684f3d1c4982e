/*
 * Builds the category tree from the SQLite view v_categories. loadData opens the database through
 * the application object and stores it in the static db. It reads the top-level rows (parent_id
 * -1) and then queries each one's direct children. GetCatsList relies on db having been set by
 * loadData first. The LinkedHashMap keeps top-level categories in query order.
 */
package ru.dalnoto.myrecipes.categories;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

public class CategoriesListData {

    private static SQLiteDatabase db;
    /**
     * The placeholder receives the integer parent id; -1 selects top-level categories.
     */
    private static final String SQL_SELECT_CATEGORIES = "SELECT * FROM v_categories WHERE parent_id=%s";

    public static List<MyListItem> GetCatsList(int parent_id) {
        List<MyListItem> res = new ArrayList<MyListItem>();
        String sql = String.format(SQL_SELECT_CATEGORIES, parent_id);
        Cursor cur = db.rawQuery(sql, null);
        cur.getCount();
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list returned.
        cur.moveToFirst();
        if (!cur.isAfterLast()) do {
            // The child count read here drives the count suffix and the expand indicator in the
            // adapter.
            int childCount = cur.getInt(cur.getColumnIndex("childCount"));
            JSONObject json = new JSONObject();
            try {
                // field1 travels in the item's JSON, where the adapter checks it for emptiness; a
                // JSON error is only printed.
                json.put("field1", cur.getString(cur.getColumnIndex("field1")));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyListItem mli = new MyListItem(
                    cur.getInt(cur.getColumnIndex("category_id")),
                    cur.getInt(cur.getColumnIndex("parent_id")),
                    cur.getString(cur.getColumnIndex("name")),
                    childCount
            );
            mli.setJson(json);
            res.add(mli);
        } while (cur.moveToNext());
        cur.close();
        return res;
    }

    public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context ctx) {
        LinkedHashMap<MyListItem, List<MyListItem>> expDetails = new LinkedHashMap<>();
        // The database is reopened on every loadData call before any query uses it.
        db = ((MyApplication)ctx.getApplicationContext()).dbo.reopenDataBase();
        List<MyListItem> cats = GetCatsList(-1);
        for(MyListItem i : cats) {
            Log.d("CATEGORIES LIST DATA", i.getTitle());
            // Each top-level category issues its own child query.
            List<MyListItem> subcats = GetCatsList(i.getId());
            expDetails.put(i, subcats);
        }
        return expDetails;
    }
}
