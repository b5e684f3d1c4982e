/*
 * Builds the search-filter tree from a string-array resource and the app's SQLite database.
 * loadData must run first, because it stores the context and the opened database in static fields
 * that GetCatsList, GetIngredientsGroupsList and GetIngredientsList read. Each resource entry
 * becomes a top-level item whose id and type equal its index. The entries at FILTER_CATS and
 * FILTER_INGREDIENTS get child lists loaded from queries (categories recursively by parent id,
 * ingredient groups together with their ingredients), and each top item's child count is the sum
 * of its children's counts. The result is an insertion-ordered map from each top item to its child
 * list, which is null for entries that load no children.
 */
package ru.dalnoto.myrecipes.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

public class SearchListData extends MyClass {

    private final static String CLASS_NAME = "SEARCH_LIST_DATA";

    /**
     * Shared by all calls and replaced each time loadData runs.
     */
    private static SQLiteDatabase db;

    /**
     * These values are positions in the searchFilters array, because loadData uses the index as id
     * and type; FILTER_INGREDIENTS_GROUP is only the type given to ingredient-group items.
     */
    public static final int FILTER_FAVORITY = 0;
    public static final int FILTER_MY_RECIPES = 1;
    public static final int FILTER_CATS = 2;
    public static final int FILTER_INGREDIENTS = 3;
    public static final int FILTER_INGREDIENTS_GROUP = 4;

    /**
     * Ids are put into the SQL text with String.format, and only int values are passed in.
     */
    private static final String SQL_SELECT_CATEGORIES = "SELECT * FROM v_categories WHERE parent_id=%s";
    private static final String SQL_SELECT_INGREDIENTS_GROUPS = "SELECT * FROM v_ingredients_groups WHERE cnt>0";
    private static final String SQL_SELECT_INGREDIENTS = "SELECT * FROM v_ingredients WHERE group_id=%s ORDER BY sort";

    private static Context _ctx;

    /**
     * Depth-first: each category row with a positive child count triggers a query for its
     * subcategories, using its category_id as the parent id; the top level is queried with -1.
     */
    public static List<MyListItem> GetCatsList(int parent_id, MyListItem parent) {
        List<MyListItem> res = new ArrayList<MyListItem>();
        String sql = String.format(SQL_SELECT_CATEGORIES, parent_id);
        Cursor cur = db.rawQuery(sql, null);
        int rowsNum = cur.getCount();

        int totalCount = 0;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {

            int childs = cur.getInt(cur.getColumnIndex("childCount"));
            Log.d(CLASS_NAME, "Name: " + cur.getString(cur.getColumnIndex("name")) + " childs: " + childs);
            // When the categories_levels resource is 1, every category gets a child count of 1, so
            // each still runs its subcategory query, and the top-level total becomes the number of
            // top categories, e.g. 4 rows give 4.
            if (_ctx.getResources().getInteger(R.integer.categories_levels) == 1) childs = 1;

            Log.d(CLASS_NAME, "Name: " + cur.getString(cur.getColumnIndex("name")) + " childs: " + childs);

                int cat_id = cur.getInt(cur.getColumnIndex("category_id"));

                MyListItem item = new MyListItem(cat_id,
                        cur.getInt(cur.getColumnIndex("parent_id")),
                        cur.getString(cur.getColumnIndex("name")),
                        childs);

                // Only the top-level call sums counts; e.g. top rows with childCount 2, 0 and 3
                // give 5.
                if (parent_id == -1) {
                    totalCount += childs;
                }

                if (childs > 0)
                    item.setData(GetCatsList(cat_id, item));

                item.setType(FILTER_CATS);
                item.setParent(parent);

                res.add(item);

            cur.moveToNext();
        }
        cur.close();

        // Only the top-level call writes the total to the parent passed in.
        if (parent_id == -1)
            parent.setChildsCount(totalCount);

        return res;
    }

    public static List<MyListItem> GetIngredientsList(int group_id, MyListItem parent) {
        List<MyListItem> res = new ArrayList<MyListItem>();
        String sql = String.format(SQL_SELECT_INGREDIENTS, group_id);
        Cursor cur = db.rawQuery(sql, null);
        int rowsNum = cur.getCount();

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            // Ingredients take the group id as their parent id and have no children.
            MyListItem item = new MyListItem(
              cur.getInt(cur.getColumnIndex("ingredient_id")),
              group_id,
              cur.getString(cur.getColumnIndex("name")),
              0
            );

            item.setType(FILTER_INGREDIENTS);
            item.setParent(parent);

            res.add(item);

            cur.moveToNext();
        }
        cur.close();

        return res;
    }

    public static List<MyListItem> GetIngredientsGroupsList(MyListItem parent) {
        List<MyListItem> res = new ArrayList<MyListItem>();
        // The query has no format specifiers, so format returns it unchanged.
        String sql = String.format(SQL_SELECT_INGREDIENTS_GROUPS);
        Cursor cur = db.rawQuery(sql, null);
        int rowsNum = cur.getCount();

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            int group_id = cur.getInt(cur.getColumnIndex("group_id"));
            // Groups get parent id 0 and their cnt column as child count; only groups with cnt
            // above 0 are selected.
            MyListItem item = new MyListItem(
                    group_id,
                    0,
                    cur.getString(cur.getColumnIndex("name")),
                    cur.getInt(cur.getColumnIndex("cnt"))
            );

            // Runs one extra query per group to load that group's ingredients.
            item.setData(GetIngredientsList(group_id, item));

            item.setType(FILTER_INGREDIENTS_GROUP);
            item.setParent(parent);

            res.add(item);

            cur.moveToNext();
        }
        cur.close();

        return res;
    }

    public static LinkedHashMap<MyListItem, List<MyListItem>>loadData(Context ctx) {
        // These statics must be set before any of the list builders run.
        _ctx = ctx;
        db = ((MyApplication)ctx.getApplicationContext()).dbo.reopenDataBase();

        LinkedHashMap<MyListItem, List<MyListItem>> expDetails = new LinkedHashMap<MyListItem, List<MyListItem>>();

        String[] values = ctx.getResources().getStringArray(R.array.searchFilters);

        List<MyListItem> subcats;

        for (String val : values) {
            // Each pass puts one new item, so the size before the put equals the entry's index.
            int id = expDetails.size();

            boolean checkable = true;
            // A trailing '-' marks a filter as not checkable and is stripped from the title, so
            // "Name-" becomes "Name".
            if (val.substring(val.length()-1).equalsIgnoreCase("-")) {
                val = val.substring(0, val.length()-1);
                checkable = false;
            }

            MyListItem item = new MyListItem(id, val);

            item.setIsCheckable(checkable);

                subcats = null;

                // Only the categories and ingredients entries load children; other indices leave
                // subcats null.
                switch (id) {
                    case FILTER_CATS:
                        subcats = GetCatsList(-1, item);
                        break;

                    case FILTER_INGREDIENTS:
                        subcats = GetIngredientsGroupsList(item);
                        break;

                    case FILTER_MY_RECIPES:

                        break;

                    case FILTER_FAVORITY:

                        break;

                    default:
                        break;
                }

                // The top item's count is the sum of its children's counts; two groups with cnt 3
                // and 5 give 8.
                int cnt = 0;
                if (subcats != null) {
                  for (MyListItem i : subcats) {
                    cnt += i.getChildsCount();
                  }
                }
                item.setChildsCount(cnt);

                // Type equals id here, since the map has not grown yet.
                item.setType(expDetails.size());
                // Entries without children are stored with a null list, which
                // SearchListAdapter.getChildrenCount reports as zero children.
                expDetails.put(item, subcats);
        }

        return expDetails;
    }
}
