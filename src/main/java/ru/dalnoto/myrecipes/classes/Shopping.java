package ru.dalnoto.myrecipes.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

/**
 * The shopping list: ingredients added from recipes, stored in tbl_shopping_list and read through
 * v_shopping_list.
 */
public class Shopping extends MyClass {
    private static final String CLASS_NAME = "SHOPPING";
    private final String SQL_TABLE_NAME = "tbl_shopping_list";
    private final String SQL_SELECT_PORTIONS = "SELECT portions FROM tbl_recipes WHERE recipe_id=?";
    /**
     * The constant cnt and checked_cnt give each row the same keys as the grouped query, so item
     * JSON looks alike in both modes.
     */
    private final String SQL_SELECT_BY_RECIPES = "SELECT *, 1 cnt, checked checked_cnt FROM v_shopping_list ORDER BY recipe_id, id";
    /**
     * One row an ingredient and unit: amounts summed, cnt rows merged, checked_cnt of them checked;
     * checked only when all are.
     */
    private final String SQL_SELECT_BY_INGREDIENTS = "SELECT MIN(id) id, MIN(recipe_id) recipe_id, GROUP_CONCAT(DISTINCT recipe_name) recipe_name, "
            + "group_id, group_name, ingredient_id, title, unit_id, unit, SUM(qty) qty, MIN(checked) checked, COUNT(1) cnt, SUM(checked) checked_cnt "
            + "FROM v_shopping_list GROUP BY ingredient_id, unit_id ORDER BY group_sort, group_id, title";

    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;

    public Shopping(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
        db = dbo.reopenDataBase();
    }

    /**
     * Stores a recipe's ingredient (an item of Recipe.getComposition) with its amount scaled from
     * the recipe's portions to the chosen ones, e.g. 2 eggs for 4 portions give 1 egg for 2.
     */
    public void addIngredient(int recipe_id, int portions, MyListItem item) {
        Log.d(CLASS_NAME, "call addIngredient recipe_id:" + recipe_id + " portions:" + portions + " item:" + item.getTitle());
        db = dbo.reopenDataBase();
        // When the recipe is not in tbl_recipes, the amount is stored unscaled.
        int orig_portions = portions;
        Cursor cur = db.rawQuery(SQL_SELECT_PORTIONS, new String[]{Integer.toString(recipe_id)});
        if (cur.moveToFirst()) {
            orig_portions = cur.getInt(0);
        }
        cur.close();

        ContentValues values = new ContentValues();
        values.put("recipe_id", recipe_id);
        // optInt gives 0 when the item's JSON has no ingredient_id.
        values.put("ingredient_id", item.getJson().optInt("ingredient_id"));
        values.put("unit_id", item.getUnitId());
        // For example, 300 g for a 4-portion recipe, chosen for 6, is stored as 300 * 6 / 4 = 450
        // g.
        values.put("qty", item.getQty() * portions / orig_portions);
        // Each call adds a new row; rows of one ingredient and unit are summed only when read by
        // ingredients.
        db.insert(SQL_TABLE_NAME, null, values);
    }

    /**
     * The list as items (title, qty, checked, and the row in getJson) in the order of their
     * groups: by recipe for FILTER_BY_RECIPES, by ingredient group for FILTER_BY_INGREDIENTS.
     */
    public List<MyListItem> loadFromDB(int filter) {
        Log.d(CLASS_NAME, "call loadFromDB filter:" + filter);
        List<MyListItem> res = new ArrayList<MyListItem>();
        // Any filter other than FILTER_BY_INGREDIENTS gives the by-recipe list.
        boolean byIngredients = (filter == ShoppingListFilters.FILTER_BY_INGREDIENTS);

        db = dbo.reopenDataBase();
        Cursor cur = db.rawQuery(byIngredients ? SQL_SELECT_BY_INGREDIENTS : SQL_SELECT_BY_RECIPES, null);
        while (cur.moveToNext()) {
            JSONObject json = Utility.cursorToJSONObject(cur);
            // The group argument is the column the chosen query sorts its groups by, so items of
            // one group come out next to each other.
            MyListItem item = new MyListItem(
                    cur.getInt(cur.getColumnIndex("id")),
                    cur.getInt(cur.getColumnIndex(byIngredients ? "group_id" : "recipe_id")),
                    cur.getString(cur.getColumnIndex("title")),
                    cur.getInt(cur.getColumnIndex("checked")) == 1,
                    cur.getFloat(cur.getColumnIndex("qty")),
                    cur.getInt(cur.getColumnIndex("unit_id")));
            // The whole row is kept, including recipe_name, cnt and checked_cnt, which the
            // constructor does not take.
            item.setJson(json);
            res.add(item);
        }
        cur.close();

        return res;
    }

    public void updateItemCheckState(int id, boolean checked) {
        Log.d(CLASS_NAME, "call updateItemCheckState id:" + id + " checked:" + checked);
        ContentValues values = new ContentValues();
        // Stored as 0 or 1, so SUM(checked) counts checked rows and MIN(checked) is 1 only when
        // all of them are.
        values.put("checked", checked ? 1 : 0);
        db = dbo.reopenDataBase();
        db.update(SQL_TABLE_NAME, values, "id = ?", new String[]{Integer.toString(id)});
    }

    /**
     * Checks or unchecks every row of the ingredient, whichever recipe it came from.
     */
    public void updateGroupedItemCheckState(int ingredient_id, boolean checked) {
        Log.d(CLASS_NAME, "call updateGroupedItemCheckState ingredient_id:" + ingredient_id + " checked:" + checked);
        ContentValues values = new ContentValues();
        values.put("checked", checked ? 1 : 0);
        db = dbo.reopenDataBase();
        // Every row of the ingredient changes, whatever its recipe or unit.
        db.update(SQL_TABLE_NAME, values, "ingredient_id = ?", new String[]{Integer.toString(ingredient_id)});
    }

    public void clearShoppingList() {
        Log.d(CLASS_NAME, "call clearShoppingList");
        db = dbo.reopenDataBase();
        // A null where clause deletes every row.
        db.delete(SQL_TABLE_NAME, null, null);
    }
}
