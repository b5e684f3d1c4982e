/*
 * Applies data packages to the local SQLite database. importData unpacks a zip archive: its
 * _stat_.json gives a total row count and a timestamp, and each other entry, named after its
 * table, holds a JSON array of rows. Those rows are inserted, updated or deleted inside one
 * transaction. All SQL is built as text: identifiers are wrapped by quoteIdentifier, and values
 * are quoted unless they consist only of digits, dots and minus signs. Progress and completion go
 * to the registered ImporterInterface, and importUserRates separately writes server ratings into
 * the myrate column.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.utils.Decompressor2;

public class Importer extends MyClass {
    private static final String CLASS_NAME = "IMPORTER";
    private static final String UPDATES_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SQL_INSERT = "INSERT INTO {table} ( {fields_list} ) VALUES ( {values_list} );";
    private static final String SQL_SELECT = "SELECT * FROM {table} WHERE {cond};";
    private static final String SQL_SELECT_CNT = "SELECT COUNT(1) cnt FROM {table} WHERE {cond};";
    private static final String SQL_DELETE = "DELETE FROM {table} WHERE {cond};";
    private static final String SQL_UPDATE = "UPDATE {table} SET {set_fields} WHERE {cond};";
    private static final String SQL_TABLE_RECIPES = "tbl_recipes";
    private static final String SQL_TABLE_COMMENTS = "tbl_comments";

    /**
     * callerCallback gets a table name and an integer percent for each inserted row.
     * finishCallback gets the dt read from _stat_.json, or an empty string if none was read.
     */
    public interface ImporterInterface {
        public void callerCallback(String message, int procent);
        public void finishCallback(final String dt);
    }

    protected Context ctx;
    protected SQLiteDatabase db;
    protected File archive;
    protected SimpleDateFormat fmt;
    protected ImporterInterface _callback;
    /**
     * Stays null when no usable last-update time was given, which makes every dated row apply. It
     * keeps its value across calls on the same instance.
     */
    protected Date last_update_dt;
    protected int totalRows = 0;
    protected int executedRows = 0;
    protected String dt = "";

    protected boolean error = false;

    /**
     * Without an archive only importUserRates can be used, because importData reads archive.
     */
    public Importer(Context ctx, SQLiteDatabase db) {
        this.ctx = ctx;
        init(db, null);
    }

    public Importer(Context ctx, SQLiteDatabase db, File archive) {
        this.ctx = ctx;
        init(db, archive);
    }

    private void init(SQLiteDatabase db, File archive) {
        this.db = db;
        this.archive = archive;
        this.fmt = new SimpleDateFormat(UPDATES_DATETIME_FORMAT);
    }

    public void registerCallback(ImporterInterface callback) {
        _callback = callback;
    }

    /**
     * last_update_dt uses the yyyy-MM-dd HH:mm:ss format, and an empty or unparsable value leaves
     * the field unchanged. If _stat_.json is missing or not JSON, totalRows stays 0 and dt stays
     * empty.
     */
    public void importData(String last_update_dt) {
        Log.d(CLASS_NAME, "call importData last_update_dt:" + last_update_dt);
        try {
            if (!last_update_dt.isEmpty()) this.last_update_dt = fmt.parse(last_update_dt);
        }
        catch (Exception e) {
            Log.d(CLASS_NAME, e.getMessage());
        }

        Decompressor2 dc = new Decompressor2(archive.getPath());
        String stat = dc.unzip("_stat_.json");
        try {
            JSONObject o = new JSONObject(stat);
            totalRows = o.optInt("rows");
            dt = o.optString("dt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> files = dc.getFilesList();

        // Replaces the database passed to the constructor: the shared helper is closed and
        // reopened, and that new handle serves the whole import.
        ExternalDbOpenHelper dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
        dbo.close();
        db = dbo.openDataBase();
        db.beginTransaction();
        try {
            for (String file: files) {
                // Entries whose names start with an underscore, such as _stat_.json, are skipped.
                // Other entries name their table, so tbl_recipes.json gives tbl_recipes.
                if (file.substring(0,1).equalsIgnoreCase("_")) continue;
                String table = FilenameUtils.getBaseName(file);
                String s = dc.unzip(file);
                if (s != null) {
                    try {
                        JSONArray ja = new JSONArray(s);
                        for (int i = 0; i < ja.length(); i++) {
                            String key_name = "";
                            String key_val = "";

                            JSONObject o = (JSONObject) ja.get(i);
                            String action = o.optString("_action");
                            if (action.isEmpty()) {
                                insertRowInTable(table, o);
                            }
                            else {
                                try {
                                    Date dt = fmt.parse(o.getString("_dt"));
                                    // A row applies only when its _dt is strictly after
                                    // last_update_dt, so equal timestamps are skipped. _table then
                                    // overrides the file's table, and since table is not reset,
                                    // later plain-insert rows of the same file also go to that
                                    // table.
                                    if (this.last_update_dt == null || dt.after(this.last_update_dt)) {
                                        table = o.getString("_table");
                                        key_name = o.getString("_key_name");
                                        key_val = o.getString("_key_val");

                                        // del removes the matching rows. set updates the row when
                                        // its key exists and inserts it otherwise. Any other
                                        // action value does nothing.
                                        switch (action) {
                                            case "del":
                                                deleteDbRow(table, key_name, key_val);
                                                break;
                                            case "set":
                                                boolean res = findRowInTable(table, key_name, key_val);
                                                if (res) execUpdateRow(table, key_name, key_val, o);
                                                else insertRowInTable(table, o);
                                                break;
                                        }
                                    }
                                    else {
                                        Log.d(CLASS_NAME, "Row skipped: " + o.toString());
                                    }
                                } catch (ParseException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Rows that failed on their own are skipped and the rest are committed; an exception
            // that ends the import rolls the whole transaction back.
            db.setTransactionSuccessful();
        } finally {
            // Runs even when an exception escapes, so the archive is deleted whether or not the
            // import was committed. The finish callback below is reached only on normal
            // completion.
            db.endTransaction();
            archive.delete();
        }

        importFinisCallback();
    }

    /**
     * Reads a data array of objects with type, id and rate, and updates through the constructor's
     * database. For example, type recipe, id 12 and rate 4 become UPDATE "tbl_recipes" SET
     * "myrate"=4 WHERE "recipe_id"=12;. An entry of another type reuses the previous entry's table
     * and key, which are empty strings before any match. A JSONException skips all remaining
     * entries.
     */
    public void importUserRates(String response) {
        Log.d(CLASS_NAME, "call importUserRates response:" + response);

        try {
            String table = "";
            String key = "";
            // The same object is reused and only myrate is put into it, so each update sets just
            // that column.
            JSONObject data = new JSONObject();

            JSONObject jsonResponse = new JSONObject(response);
            JSONArray array= jsonResponse.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json= array.getJSONObject(i);
                Log.d(CLASS_NAME, "json: " + json);
                if (json.optString("type").equals("recipe")) {
                    table = SQL_TABLE_RECIPES;
                    key = "recipe_id";
                }
                if (json.optString("type").equals("comment")) {
                    table = SQL_TABLE_COMMENTS;
                    key = "comment_id";
                }

                String id_val = json.optString("id");
                data.put("myrate", json.optInt("rate"));
                execUpdateRow(table,key,id_val, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProgressText(String text, int procent) {
        if (_callback != null) _callback.callerCallback(text, procent);
    }

    private void importFinisCallback() {
        if (_callback != null) _callback.finishCallback(dt);
    }

    /**
     * Errors are logged and swallowed, so a failed delete does not stop the import.
     */
    private void deleteDbRow(String table, String keys, String values) {
        Log.d(CLASS_NAME, "call deleteDbRow");
        String sql = SQL_DELETE.replace("{table}", quoteIdentifier(table)).replace("{cond}", createCondExpr(keys, values));
        Log.d(CLASS_NAME, sql);
        try {
            db.execSQL(sql);
        }
        catch (Exception e) {
            Log.d(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Keys starting with an underscore are skipped. A value stays unquoted only when it is
     * non-empty and made only of digits, dots and minus signs: 42 and -3.5 go in bare, while 4a
     * and the empty string are quoted. At least one other key is required, because substring(1) of
     * an empty set list throws. A field that fails to read sets the result to false, but the
     * update still runs with the remaining fields.
     */
    private boolean execUpdateRow(String table, String keys, String values, JSONObject row) {
        Log.d(CLASS_NAME, "call execUpdateRow");
        boolean res = true;
        String sql = SQL_UPDATE.replace("{table}", quoteIdentifier(table)).replace("{cond}", createCondExpr(keys, values));
        String set_fields = "";
        Pattern p = Pattern.compile("[^0-9\\.\\-]+");
        Iterator<?> data_keys = row.keys();
        while( data_keys.hasNext() ){
            String key = (String) data_keys.next();
            if (key.substring(0,1).equalsIgnoreCase("_")) continue;
            try {
                String val = row.getString(key);
                Matcher m = p.matcher(val);
                String quote = (m.find() || val.isEmpty())?"'":"";
                val = val.replaceAll("'", "''");
                set_fields = set_fields + "," + quoteIdentifier(key) + "=" + quote + val + quote;
                // Keeps title_lower in step with title for search in the recipes table, with or
                // without its tbl_ prefix.
                if (table.replace("tbl_", "").equalsIgnoreCase("recipes") && key.equalsIgnoreCase("title")) {
                    set_fields = set_fields + "," + quoteIdentifier(key + "_lower") + "=" + quote + Utility.prepareForSearch(val) + quote;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                res = false;
            }
        }

        sql = sql.replace("{set_fields}", set_fields.substring(1));
        Log.d(CLASS_NAME, sql);
        try {
            db.execSQL(sql);
        }
        catch (Exception e) {
            Log.d(CLASS_NAME, e.getMessage());
            res = false;
        }

        return res;
    }

    /**
     * Every tbl_ is stripped from the name and one is added back in the SQL, so recipes and
     * tbl_recipes both target tbl_recipes. The stripped name is what progress reports. Unlike the
     * update, any unreadable field cancels the insert and leaves the row counter unchanged.
     */
    private boolean insertRowInTable(String table, JSONObject row) {
        Log.d(CLASS_NAME, "call insertRowInTable");
        boolean res = true;
        table = table.replace("tbl_", "");
        String fields_list = "";
        String values_list = "";
        Pattern p = Pattern.compile("[^0-9\\.\\-]+");
        Iterator<?> keys = row.keys();
        while( keys.hasNext() ){
            String key = (String) keys.next();
            if (key.substring(0,1).equalsIgnoreCase("_")) continue;
            try {
                String val = row.getString(key);
                Matcher m = p.matcher(val);
                String quote = (m.find() || val.isEmpty())?"'":"";
                fields_list = fields_list + "," + quoteIdentifier(key);
                val = val.replaceAll("'", "''");
                values_list = values_list + "," + quote + val + quote;
                // Adding a title also fills title_lower, built by Utility.prepareForSearch from
                // the title after its quotes are doubled, and quoted the same way.
                if (table.equalsIgnoreCase("recipes") && key.equalsIgnoreCase("title")) {
                    fields_list = fields_list + "," + quoteIdentifier(key + "_lower");
                    values_list = values_list + "," + quote + Utility.prepareForSearch(val) + quote;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                res = false;
            }
        }

        if (res == true) {
            fields_list = fields_list.substring(1);
            values_list = values_list.substring(1);
            String sql = SQL_INSERT.replace("{table}", quoteIdentifier("tbl_" + table)).replace("{fields_list}", fields_list).replace("{values_list}", values_list);
            Log.d(CLASS_NAME, sql);
            try {
                db.execSQL(sql);
            }
            catch (Exception e) {
                res = false;
                Log.d(CLASS_NAME, e.getMessage());
            }

            // Integer percent, for example 5 * 100 / 20 = 25, and 0 while totalRows is unknown (0).
            // Only successful field reads advance the count.
            showProgressText(table, totalRows > 0 ? executedRows * 100 / totalRows : 0);
            // Incremented after the report, so each percent counts only rows finished before this
            // one. A row whose execSQL failed still counts.
            executedRows++;
        }

        return res;
    }

    /**
     * An empty string does nothing. A failing statement sets error instead of throwing.
     */
    private void executeSqlCommands(String sql_cmds) {
        Log.d(CLASS_NAME, "call executeSqlCommands sql_cmds: " + sql_cmds);
        if (sql_cmds.isEmpty()) return;
        try {
            db.execSQL(sql_cmds);
        }
        catch (Exception e) {
            error = true;
            Log.d(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * COUNT(1) always returns one row, so the result is true exactly when at least one row
     * matches. rawQuery is not wrapped, so an SQL error here propagates out of importData.
     */
    private boolean findRowInTable(String table, String keys, String values) {
        String sql = SQL_SELECT_CNT.replace("{table}", quoteIdentifier(table)).replace("{cond}", createCondExpr(keys, values));
        Log.d(CLASS_NAME, sql);

        int count = 0;
        Cursor cur = db.rawQuery(sql, null);
        cur.moveToFirst();
        if (!cur.isAfterLast()) {
            count = cur.getInt(cur.getColumnIndex("cnt"));
        }
        cur.close();

        boolean res = false;
        if (count > 0) res = true;

        return res;
    }

    /**
     * Pairs comma-separated keys and values by position and trims only the keys. For example, keys
     * "recipe_id, lang" with values "7,en" give "recipe_id"=7 AND "lang"='en'. The values must
     * split into at least as many parts as the keys, and a value that contains a comma is split as
     * well.
     */
    private String createCondExpr(String keys, String vals) {
        String res = "";
        String[] arr = keys.split(",");
        String[] arr2 = vals.split(",");
        for (int i = 0; i < arr.length; i++) {
            String quote = "";
            // anything that is not purely numeric is quoted as a string literal
            if (!arr2[i].matches("[0-9\\.\\-]+")) quote = "'";
            res += quoteIdentifier(arr[i].trim()) + "=" + quote + arr2[i].replace("'", "''") + quote;
            if ((i+1) < arr.length) res += " AND ";
        }
        return res;
    }

    /**
     * Wraps a name in double quotes and doubles any inner double quotes, so a"b becomes "a""b" and
     * SQLite reads it as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
