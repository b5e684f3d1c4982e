/*
 * Loads one recipe from a local SQLite database into a JSON object plus ingredient and step lists,
 * and keeps local changes to favourites, notes, ratings and the user's own comment in step with
 * calls to an APIClient. Both constructors get the database helper from the application object
 * through init. The loading constructor reads the recipe row first, because loadFromDB sets
 * recipe_id, and the composition, cooking and comment queries all filter on that id. Methods that
 * change data write to the tables and also update the cached json or mycomment, so the screen data
 * matches the database. client must be set through setClient before any method that sends to the
 * server runs.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

/**
 * Each instance holds one recipe's id, cached row and lists, and reopens the database through the
 * helper before each query.
 */
public class Recipe extends MyClass{

	private final String CLASS_NAME = "RECIPE";

	private final String SQL_TABLE_NAME = "tbl_recipes";
	private final String SQL_COMMENTS_TABLE_NAME = "tbl_comments";
	/**
	 * These templates are filled with String.format, so the ids are placed into the SQL as text.
	 */
	private final String SQL_SELECT_RECIPE = "SELECT * FROM v_recipes WHERE recipe_id=%s";
	private final String SQL_INSERT_TO_FAVORITY = "INSERT INTO tbl_favorites(recipe_id) VALUES(%s)";
	private final String SQL_DELETE_FROM_FAVORITY = "DELETE FROM tbl_favorites WHERE recipe_id=%s";
	private final String SQL_SELECT_COMPOSITION = "SELECT * FROM v_recipe_composition WHERE recipe_id=%s";
	private final String SQL_SELECT_COOKING = "SELECT * FROM v_recipe_cooking WHERE recipe_id=%s";
	private final String SQL_SELECT_MENU_TYPES = "SELECT * FROM v_recipe_menus WHERE recipe_id=%s";
	private final String SQL_SELECT_APPLIANCE = "SELECT * FROM v_recipe_appliances WHERE recipe_id=%s";
	private final String SQL_SELECT_MYCOMMENT = "SELECT * FROM tbl_comments WHERE recipe_id=%s AND author_id=%s";
	/**
	 * Takes four arguments: the column list, the recipe id, the author id to leave out, and a
	 * trailing clause with an optional filter and the ORDER BY. loadComments adds LIMIT and
	 * OFFSET, while getCommentsCount passes COUNT(1) as the column list.
	 */
	private final String SQL_SELECT_COMMENT_PAGE = "SELECT %s FROM v_comments WHERE recipe_id=%s AND author_id<>%s %s";
	private final String SQL_SELECT_RANDOM_ID = "SELECT * FROM v_recipes ORDER BY RANDOM() LIMIT 1";
	private final String SQL_UPDATE_RECIPE_MYRATE = "UPDATE tbl_recipes SET myrate=%s WHERE recipe_id=%s";
	private final String SQL_UPDATE_RECIPE_RATES = "UPDATE tbl_recipes SET `rlike`=%s, rdislike=%s WHERE recipe_id=%s";
	private final String SQL_UPDATE_RECIPE_COMMENT_RATE = "UPDATE tbl_comments SET myrate=%s WHERE comment_id=%s";
	/**
	 * Swaps the user's previous vote for the new one in the total, so it must run while myrate
	 * still holds the old vote.
	 */
	private final String SQL_UPDATE_COMMENT_RATE = "UPDATE tbl_comments SET rate = rate - myrate + %s WHERE comment_id=%s";
	private final String SQL_UPDATE_COMMENT_ID = "UPDATE tbl_comments SET comment_id=%s WHERE comment_id=%s";

	// Locally created comments get ids offset by this base
	public static final int USER_COMMENTS_BASE = 30000;

	private ExternalDbOpenHelper dbo;
	/**
	 * Reassigned from dbo.reopenDataBase() before most queries, so it always points at the most
	 * recently opened handle.
	 */
	private SQLiteDatabase db;
	private Context ctx;
	private JSONObject json;
	private ArrayList<MyListItem> composition;
	private ArrayList <MyListItem> cooking;
	/**
	 * Holds the current user's own comment row for this recipe, or an empty object when there is
	 * none.
	 */
	private JSONObject mycomment;
	/**
	 * Stays 0 until loadFromDB finds a row or setRecipeID is called.
	 */
	private int recipe_id;
	private APIClient client;
	
	
	
	/**
	 * Loads nothing, so json, the lists and mycomment stay null until the setters or loaders fill
	 * them.
	 */
	public Recipe(Context ctx){
		init(ctx);
	}

	
	/**
	 * The order matters: loadFromDB must run first, because the later loaders read the recipe_id
	 * it sets.
	 */
	public Recipe(Context ctx, int recipe_id){
		init(ctx);
		this.json = loadFromDB(recipe_id);
		this.composition = loadComposition();
		this.cooking = loadCooking();
		this.mycomment = loadMyComment();
	}
	
	
	public int getRecipeID(){
		return recipe_id;
	}
	
	public void setRecipeID(int recipe_id){
		this.recipe_id = recipe_id;
	}
	
	
	public JSONObject getJson(){
		return this.json;
	}
	
	public void setJson(JSONObject json){
		this.json = json;
	}

	
	public ArrayList<MyListItem> getComposition(){
		return this.composition;
	}
	
	public void setComposition(ArrayList<MyListItem> composition){
		this.composition = composition;
	}
	
	
	public ArrayList<MyListItem> getCooking(){
		return this.cooking;
	}
	
	public void setCooking(ArrayList<MyListItem> cooking){
		this.cooking = cooking;
	}
	
	
	public JSONObject getMycomment(){
		return this.mycomment;
	}
	
	public void setMycomment(JSONObject mycomment){
		this.mycomment = mycomment;
	}

	
	public APIClient getClient(){
		return this.client;
	}
	
	public void setClient(APIClient client){
		this.client = client;
	}
	
	
	/**
	 * Returns null when no row matches, and recipe_id then keeps its old value. When a row is
	 * found, the whole row becomes one JSON object and recipe_id is taken from it.
	 */
	public JSONObject loadFromDB(int recipe_id){
		Log.d(CLASS_NAME, "call loadFromDB recipe_id:"+recipe_id);
		
		JSONObject json = null;
		String sql = String.format(SQL_SELECT_RECIPE, recipe_id);
		db = dbo.reopenDataBase();
		
		Cursor cur = db.rawQuery(sql, null);
		int n = cur.getCount();
		if(n>0){
			cur.moveToFirst();
			json = Utility.cursorToJSONObject(cur);
			try {
				this.recipe_id = json.getInt("recipe_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		cur.close();
		
		return json;
	}
	
	
	/**
	 * Returns -1 when the view is empty. The local recipe_id hides the field, so this object's id
	 * does not change.
	 */
	public int getRandomRecipeId(){
		Log.d(CLASS_NAME, "call getRandomRecipeId");
		
		int recipe_id = -1;
		
		db = dbo.reopenDataBase();	
		Cursor cur = db.rawQuery(SQL_SELECT_RANDOM_ID, null);
		int n = cur.getCount();
		
		if(n>0){
			cur.moveToFirst();
			 recipe_id = cur.getInt(cur.getColumnIndex("recipe_id"));
		}

		cur.close();
		
		return recipe_id;
	}
	
	
	public void updateFavority(boolean state){
		Log.d(CLASS_NAME, "call updateFavority state:"+state);
		
		// true adds the recipe to tbl_favorites, and false removes it.
		String sql = String.format((state ? SQL_INSERT_TO_FAVORITY: SQL_DELETE_FROM_FAVORITY), recipe_id);
		
		db = dbo.reopenDataBase();
		
		// json.put and execSQL share one try, so if the put throws, the SQL is not run.
		try {
			json.put("fav", state ? 1:0);
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Each row becomes an unchecked item with the component id, name, qty and unit_id. The full
	 * row is kept as JSON because createShareBodyText reads unit_id and unit from it. If there are
	 * no rows, moveToFirst leaves the cursor after the last row, and an empty list is returned.
	 */
	public ArrayList<MyListItem> loadComposition(){
		Log.d(CLASS_NAME, "call loadComposition");
		
		ArrayList<MyListItem> res = new ArrayList<MyListItem>();
		
		String sql = String.format(SQL_SELECT_COMPOSITION, recipe_id);
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			do {
				JSONObject json = Utility.cursorToJSONObject(cur);
				MyListItem item = new MyListItem(
						cur.getInt(cur.getColumnIndex("component_id")),
						cur.getInt(cur.getColumnIndex("recipe_id")),
						cur.getString(cur.getColumnIndex("component")),
						false,						
						cur.getFloat(cur.getColumnIndex("qty")),
						cur.getInt(cur.getColumnIndex("unit_id")));
				item.setJson(json);
				res.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return res;
	}
	
	
	/**
	 * Builds step items in the same way as loadComposition. The step number goes into the quantity
	 * slot, and -1 is passed as the unit.
	 */
	public ArrayList<MyListItem> loadCooking(){
		Log.d(CLASS_NAME, "call loadCooking");
		
		ArrayList<MyListItem> res = new ArrayList<MyListItem>();
		
		String sql = String.format(SQL_SELECT_COOKING, recipe_id);
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			do {
				JSONObject json = Utility.cursorToJSONObject(cur);
				MyListItem item = new MyListItem(
						cur.getInt(cur.getColumnIndex("direction_id")),
						cur.getInt(cur.getColumnIndex("recipe_id")),
						cur.getString(cur.getColumnIndex("steptext")),
						false,						
						cur.getInt(cur.getColumnIndex("num")),
						-1);
				item.setJson(json);
				res.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return res;
	}
	
	
	/**
	 * Every name is added with a leading ", ", and the first two characters are cut off at the
	 * end. For example, rows Soup and Lunch give ", Soup, Lunch", which becomes "Soup, Lunch".
	 * With no rows the result is "".
	 */
	public String loadMenuTypes(){
		Log.d(CLASS_NAME, "call loadMenuTypes");
		
		String res = "";
		
		String sql = String.format(SQL_SELECT_MENU_TYPES, recipe_id);
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			do {
				res = res+", "+cur.getString(cur.getColumnIndex("name"));
			} while (cur.moveToNext());
			res = res.substring(2);
		}
		cur.close();
		
		return res;
	}
	
	
	/**
	 * Joins the appliance names the same way as loadMenuTypes.
	 */
	public String loadAppliance(){
		Log.d(CLASS_NAME, "call loadAppliance");
		
		String res = "";
		
		String sql = String.format(SQL_SELECT_APPLIANCE, recipe_id);
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			do {
				res = res+", "+cur.getString(cur.getColumnIndex("name"));
			} while (cur.moveToNext());
			res = res.substring(2);
		}
		cur.close();
		
		return res;
	}
	
	
	/**
	 * If user_author_id is missing, the user id stays -1. When no row matches, an empty JSONObject
	 * is returned, not null.
	 */
	public JSONObject loadMyComment(){
		Log.d(CLASS_NAME, "call loadMyComment");
		
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		int user_id = -1;
		try {
			user_id = user.getData().getInt("user_author_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		JSONObject res = new JSONObject();
		
		String sql = String.format(SQL_SELECT_MYCOMMENT, recipe_id, user_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		int n = cur.getCount();
		if(n>0){
			cur.moveToFirst();
			res = Utility.cursorToJSONObject(cur);
		}
		
		cur.close();
		
		return res;
	}

	
	/**
	 * page_num counts from zero. With a page size of 10, page 2 gives LIMIT 10 OFFSET 20. The
	 * current user's comments are left out. Date sort shows the newest first; any other sort value
	 * keeps only comments with rate>0, highest first.
	 */
	public ArrayList<MyListItem> loadComments(int page_num, int sort){
		Log.d(CLASS_NAME, "call loadComments page_num:"+page_num+" sort:"+sort);
		
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		int user_id = -1;
		try {
			user_id = user.getData().getInt("user_author_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		int page_size = ctx.getResources().getInteger(R.integer.commnets_page_size);
		
		ArrayList<MyListItem> res = new ArrayList<MyListItem>();
		
		String sql = String.format(SQL_SELECT_COMMENT_PAGE + " LIMIT %s OFFSET %s", "*", recipe_id, user_id,
				(sort == Recipe.COMMENTS_SORT_BY_DATE ? "ORDER BY dt DESC" : "AND rate>0 ORDER BY rate DESC"), 
				page_size, (page_size * (page_num)));
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			do {
				JSONObject json = Utility.cursorToJSONObject(cur);
				MyListItem item = new MyListItem(
						cur.getInt(cur.getColumnIndex("comment_id")),
						cur.getInt(cur.getColumnIndex("recipe_id")),
						cur.getString(cur.getColumnIndex("comment")),
						false,						
						0,
						-1);
				item.setJson(json);
				res.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return res;
	}

	
	/**
	 * Returns 0 when the query gives no row. The author to leave out is passed in rather than read
	 * from the user.
	 */
	public int getCommentsCount(int sort, int excludeUserId){
		Log.d(CLASS_NAME, "call getCommentsCount sort:"+sort);
		
		int res = 0;
		
		// The same filter as the page query, so rate sorting counts only comments with rate > 0.
		String sql = String.format(SQL_SELECT_COMMENT_PAGE, "COUNT(1) cnt", recipe_id, excludeUserId,
				(sort == Recipe.COMMENTS_SORT_BY_DATE ? "ORDER BY dt DESC" : "AND rate>0 ORDER BY rate DESC"));
		
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		
		cur.moveToFirst();
		if(!cur.isAfterLast()){
			res = cur.getInt(0);
		}
		cur.close();
		
		return res;
	}

	
	/**
	 * Rounds up. For example, 25 comments with a page size of 10 give 2.5, which becomes 3 pages,
	 * and 0 comments give 0 pages. A missing author id falls back to -1, as in the other methods.
	 */
	public int getCommentsPagesCount(int sort){
		Log.d(CLASS_NAME, "call getCommentsPagesCount sort:"+sort);
		
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		int user_id = user.getData().optInt("user_author_id", -1);
		
		int page_size = ctx.getResources().getInteger(R.integer.commnets_page_size);
		int res = (int)Math.ceil((float)getCommentsCount(sort, user_id) / page_size);
		
		return res;
	}


	/**
	 * The cached json is changed first. The table update uses a bound argument for recipe_id.
	 */
	public void updateNotes(String notes){
		Log.d(CLASS_NAME, "call updateNotes "+notes);
		
		try {
			json.put("notes", notes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("notes", notes);
		db = dbo.reopenDataBase();
		db.update(SQL_TABLE_NAME, values, "recipe_id = ?", new String[]{Integer.toString(recipe_id)});
	}
	
	
	/**
	 * Returns 0 when json is null or has no myrate.
	 */
	public int getRecipeMyRate(){
		Log.d(CLASS_NAME, "call getRecipeMyRate");
		
		int res = 0;
		if(json != null){
			res = json.optInt("myrate", 0);
		}
		
		return res;
	}
	
	
	/**
	 * With a null listener, only the local json and table are changed and nothing is sent. Any
	 * exception stops the remaining steps.
	 */
	public void setRecipeMyRate(int rate, Response.Listener listener){
		Log.d(CLASS_NAME, "call setRecipeMyRate rate:"+rate);
		
		try {
			json.put("myrate", rate);
			
			String sql = String.format(SQL_UPDATE_RECIPE_MYRATE, rate, recipe_id);
			db = dbo.reopenDataBase();
			db.execSQL(sql);	
			
			if(listener != null){
				client.sendRecipeRate(recipe_id, rate, listener);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
	/**
	 * Both counts are written to the cached json and then to the recipe row in one statement.
	 */
	public void updateRecipeRates(int rlike, int rdislike){
		Log.d(CLASS_NAME, "call updateRecipeRates rlike:"+rlike+" rdislike:"+rdislike);
		
		try {
			json.put("rlike", rlike);
			json.put("rdislike", rdislike);
			
			String sql = String.format(SQL_UPDATE_RECIPE_RATES, rlike, rdislike, recipe_id);
			db = dbo.reopenDataBase();
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * A comment_id below USER_COMMENTS_BASE, including 0 or the -1 left when mycomment has none,
	 * inserts a new row. Otherwise the existing row's text is updated. The comment is sent to the
	 * server on both paths.
	 */
	public void updateMyComment(String comment, Response.Listener listener){
		Log.d(CLASS_NAME, "call updateMyComment comment:"+comment);
		
		User user = new User(ctx);
		int comment_id = -1;
		int author_id = -1;
		String user_nick = "";
		
		try {
			mycomment.put("comment", comment);
			comment_id = mycomment.getInt("comment_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		try {
			author_id = user.getData().getInt("user_author_id");
			user_nick = user.getData().getString("user_nick");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		
		db = dbo.reopenDataBase();
		// Worked case: if the table's autoincrement value is 7, the new row gets id 30007,
		// mycomment gets 30007, and the counter is set to 8. A negative counter is treated as 0.
		if(comment_id <= 0 || comment_id < Recipe.USER_COMMENTS_BASE) {
			comment_id = Utility.getDbAutoincrementVal(db, SQL_COMMENTS_TABLE_NAME);
			if(comment_id < 0) {
				comment_id = 0;
			}

			// Only the current date is stored, with no time part.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String strDate = sdf.format(new Date());
			values.put("comment_id", comment_id + Recipe.USER_COMMENTS_BASE);
			values.put("author_id", author_id);
			values.put("recipe_id", recipe_id);
			values.put("user_name", user_nick);
			values.put("dt", strDate);
			db.insert(SQL_COMMENTS_TABLE_NAME, null, values);
			try {
				mycomment.put("comment_id", comment_id + Recipe.USER_COMMENTS_BASE);
			} catch (JSONException e) { e.printStackTrace(); }

			Utility.setDbAutoincrementVal(db, SQL_COMMENTS_TABLE_NAME, comment_id + 1);
		}else{
			db.update(SQL_COMMENTS_TABLE_NAME, values, "comment_id = ?", new String[]{Integer.toString(comment_id)});
		}
		client.sendRecipeComment(recipe_id, comment, listener);
	}
	
	
	/**
	 * Searches for a row with author_id 0 for the given recipe and returns its comment_id, or -1
	 * when there is none.
	 */
	public int findPreviousComment(int recipe_id){
		Log.d(CLASS_NAME, "call findPreviousComment recipe_id:"+recipe_id);
		
		int res = -1;
		String sql = String.format(SQL_SELECT_MYCOMMENT, recipe_id, 0);
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		
		if(!cur.isAfterLast()){
			res = cur.getInt(cur.getColumnIndex("comment_id"));
		}
		cur.close();
		
		return res;
	}
	
	
	public void deleteMyComment(int comment_id, Response.Listener listener){
		Log.d(CLASS_NAME, "call deleteMyComment comment_id:"+comment_id);
		
		// -1 means there is no comment. Otherwise the row is removed and mycomment is reset to id
		// 0 with empty text before the server call.
		if(comment_id != -1){
			db = dbo.reopenDataBase();
			db.delete(SQL_COMMENTS_TABLE_NAME, "comment_id = ?", new String[]{Integer.toString(comment_id)});
			try {
				mycomment.put("comment_id", 0);
				mycomment.put("comment", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.deleteRecipeComment(comment_id, recipe_id, listener);
			// Ids at or above the base were made locally, so after deleting one, the row found
			// for author_id 0 is deleted too. When findPreviousComment finds nothing it returns -1,
			// and the recursive call does nothing for -1.
			if(comment_id >= Recipe.USER_COMMENTS_BASE) {
				deleteMyComment(findPreviousComment(recipe_id), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(CLASS_NAME, "call recipe.deleteMyComment.onResponse:" + response);
					}
				});
			}
		}
	}
	
	
	/**
	 * position indexes composition directly, so a value out of range throws
	 * IndexOutOfBoundsException.
	 */
	public void checkCompositionItem(int position, boolean state){
		composition.get(position).setChecked(state);
	}
	
	
	/**
	 * Fills the share template's placeholders. mult scales the portions and quantities; for
	 * example, 4 portions at 1.5 become 6. Returns "" when json is null.
	 */
	public String createShareBodyText(float mult){
		Log.d(CLASS_NAME, "call createShareBodyText");
		
		String res = "";
		MyListItem item;
		String s = "";
		
		if(json != null){
			Units units = new Units(ctx);
			
			res = ctx.getString(R.string.recipeShareBody);
			res = res.replace("{recipe_name}",  json.optString("title"));
			res = res.replace("{recipe_portions}", Integer.toString(Math.round(json.optInt("portions") * mult)));
			res = res.replace("{package_name}", ctx.getPackageName());
			
			for(int i = 0; i < composition.size(); i++){
				item = composition.get(i);
				
				try {
					String qty = "";
					float qty_f = item.getQty() * mult;
					if(qty_f > 0){
						// Whole results print without decimals, so 2 × 1.5 gives "3". Fractions
						// keep one decimal, so 0.5 × 1.5 = 0.75 gives "0.8". A quantity of 0
						// leaves only the unit.
						qty = ((qty_f % 1)>0 ? String.format("%.1f", qty_f) : Integer.toString((int)qty_f));
					}
					// The plural form is chosen from the quantity rounded up, so 0.75 counts as 1.
					qty = qty + " " + 
							units.findUnitPlural(item.getJson().getInt("unit_id"), (int)Math.ceil(qty_f), item.getJson().getString("unit"));
					// A JSONException skips only this ingredient line, and the loop goes on.
					s  = s + String.format(" - %s - %s<br/>",  item.getTitle(), qty);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			res = res.replace("{recipe_ingredients}", s);
			
			
			s = "";
			for(int i = 0; i < cooking.size(); i++){
				item = cooking.get(i);
				// The step text comes from each item's stored row, not from its title.
				s  = s + String.format(" %d. %s<br/>",  item.getJson().optInt("num"), item.getJson().optString("steptext"));
			}
			res = res.replace("{recipe_directions}", s);
		}
	
		
		return res;
	}
	
	
	/**
	 * The total rate is updated before myrate is overwritten. For example, with rate 5, an old
	 * myrate of 1 and a new vote of -1, the total becomes 5 - 1 + (-1) = 3. The new vote is then
	 * saved and sent to the server.
	 */
	public void setRecipeCommentRate(int comment_id, int rate, Response.Listener listener){
		Log.d(CLASS_NAME, "call setRecipeCommentRate comment_id:"+comment_id+" rate:"+rate);
		
		String sql = String.format(SQL_UPDATE_COMMENT_RATE, rate, comment_id);
		db = dbo.reopenDataBase();
		db.execSQL(sql);
		
		sql = String.format(SQL_UPDATE_RECIPE_COMMENT_RATE, rate, comment_id);
		db = dbo.reopenDataBase();
		db.execSQL(sql);
		
		client.sendOtherCommentRate(comment_id, rate, listener);
	}
	/**
	 * Takes the database helper from the application object, which both constructors need before
	 * any query runs.
	 */
	private void init(Context ctx){
		this.ctx = ctx;
		dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
		db = dbo.reopenDataBase();
	}

	/**
	 * Queries check only for COMMENTS_SORT_BY_DATE, and any other value is handled as rate
	 * sorting.
	 */
	public static final int COMMENTS_SORT_BY_DATE = 0;
	public static final int COMMENTS_SORT_BY_RATE = 1;
	
}
