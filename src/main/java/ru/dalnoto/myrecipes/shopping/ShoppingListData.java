/*
 * Loads shopping rows through Shopping and groups them under header items, by ingredient group
 * when the filter is by ingredients and by recipe otherwise. The result is a LinkedHashMap, so
 * headers keep the order in which their first row appears. The app database is reopened on each
 * load, and the Shopping instance is kept in a static field across calls.
 */
package ru.dalnoto.myrecipes.shopping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.Shopping;
import ru.dalnoto.myrecipes.classes.ShoppingListFilters;

public class ShoppingListData {
    private static SQLiteDatabase db;
    private static Shopping shopping;

    public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context ctx, int filter)
    {
        LinkedHashMap<MyListItem, List<MyListItem>> expDetails = new LinkedHashMap<MyListItem, List<MyListItem>>();
        List<MyListItem> items;

        MyApplication app = (MyApplication) ctx.getApplicationContext();

        db = app.dbo.reopenDataBase();

        // Created once per process from the first caller's context, then reused.
        if (shopping == null) shopping = new Shopping(ctx);
        List<MyListItem> data = shopping.loadFromDB(filter);
        LinkedHashMap<Integer, MyListItem> tmp = new LinkedHashMap<Integer, MyListItem>();

        final String grouping_id_field;
        final String grouping_title_field;

        if (filter == ShoppingListFilters.FILTER_BY_INGREDIENTS)
        {
            grouping_id_field = "group_id";
            grouping_title_field = "group_name";
        } else
        {
            grouping_id_field = "recipe_id";
            grouping_title_field = "recipe_name";
        }

        for (MyListItem i : data) {
            try {
                int group_id = i.getJson().getInt(grouping_id_field);
                // Maps a group id to its header so that each group is built only once.
                MyListItem key = tmp.get(group_id);
                if (key == null) {
                    key = new MyListItem(group_id, i.getJson().getString(grouping_title_field));
                    items = new ArrayList<MyListItem>();
                    expDetails.put(key, items);
                    // Collects every row of the new group in load order. Example: rows with ids 7,
                    // 3, 7 give header 7 with rows one and three, then header 3 with row two.
                    for(MyListItem j : data)
                    {
                        if (group_id == j.getJson().getInt(grouping_id_field))
                        {
                            items.add(j);
                        }
                    }
                    tmp.put(group_id, key);
                }
            } catch (JSONException e) {
                // A JSON error is only printed, and the loop moves on to the next row; a group cut
                // short by the error is not recorded in tmp.
                e.printStackTrace();
            }
        }

        tmp.clear();
        return expDetails;
    }

}
