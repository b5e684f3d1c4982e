/*
 * Loads a single fact row from the v_facts view of the app's shared database into fact_id and
 * descr, either by id or at random while leaving out ids already used. Before each query it
 * reopens the database through the helper held by MyApplication. Both queries read the same two
 * columns into the same fields, so the object always holds the last row loaded.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;

public class Fact extends MyClass {
    private final String CLASS_NAME = "FACT";
    private final String SQL_SELECT_FACT = "SELECT * FROM v_facts WHERE fact_id=%s";
    /**
     * %s takes the caller's comma-separated id list as given, so "3,8" gives NOT IN (3,8).
     */
    private final String SQL_SELECT_RANDOM_ID = "SELECT * FROM v_facts WHERE fact_id NOT IN (%s) ORDER BY RANDOM() LIMIT 1";

    private int fact_id;
    private String descr;

    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;

    public Fact(Context ctx) {
        init(ctx);
    }

    public Fact(Context ctx, int fact_id) {
        init(ctx);
        loadFromDB(fact_id);
    }

    public int getFact_id() {
        return fact_id;
    }

    public void setFact_id(int fact_id) {
        this.fact_id = fact_id;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
        db = dbo.reopenDataBase();
    }

    /**
     * Returns true whether or not a row exists. When the id matches nothing, fact_id and descr
     * keep their previous values.
     */
    public boolean loadFromDB(int fact_id) {
        Log.d(CLASS_NAME, "call loadFromDB fact_id:" + fact_id);
        boolean res = true;
        String sql = String.format(SQL_SELECT_FACT, fact_id);
        db = dbo.reopenDataBase();
        Cursor cur = db.rawQuery(sql, null);
        int n = cur.getCount();
        if (n > 0) {
            cur.moveToFirst();
            this.fact_id = cur.getInt(cur.getColumnIndex("fact_id"));
            this.descr = cur.getString(cur.getColumnIndex("descr"));
        }
        cur.close();
        return res;
    }

    /**
     * Returns the picked id, or -1 when every fact is excluded or the view is empty. On -1 the
     * fields are left as they were.
     */
    public int getRandomFact(String exclude_fact_ids) {
        Log.d(CLASS_NAME, "call getRandomFact exclude_fact_ids: " + exclude_fact_ids);
        int res = -1;

        // An empty exclusion list becomes "0", so the NOT IN list always has at least one item.
        String s = exclude_fact_ids.isEmpty()?"0":exclude_fact_ids;
        db = dbo.reopenDataBase();
        String sql = String.format(SQL_SELECT_RANDOM_ID, s);
        Cursor cur = db.rawQuery(sql, null);
        int n = cur.getCount();
        if (n > 0) {
            cur.moveToFirst();
            this.fact_id = cur.getInt(cur.getColumnIndex("fact_id"));
            this.descr = cur.getString(cur.getColumnIndex("descr"));
            res = fact_id;
        }
        cur.close();

        return res;
    }

}
