package ru.dalnoto.myrecipes.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * Units of measure from tbl_units, each with its three Russian word forms.
 */
public class Units extends MyClass {
    private static final String CLASS_NAME = "UNITS";
    private final String SQL_SELECT_UNIT = "SELECT * FROM tbl_units WHERE unit_id=?";

    private Context ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase db;

    public Units(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
        db = dbo.reopenDataBase();
    }

    /**
     * The unit's form for count: form1 for 1, 21, 31..., form2 for 2-4, 22-24..., form5 for 0,
     * 5-20, 25-30...; e.g. 1 штука, 3 штуки, 11 штук. Returns unit when unit_id is unknown.
     */
    public String findUnitPlural(int unit_id, int count, String unit) {
        String res = unit;
        // Only the last two digits matter: 111 is treated like 11 (form5), and 121 like 21
        // (form1).
        int n = count % 100;
        // Negative counts stay at form5, because -1 % 10 is -1 in Java.
        String field = "form5";
        // 11 to 14 always take form5, whatever their last digit.
        if (n < 11 || n > 14) {
            if (n % 10 == 1) field = "form1";
            else if (n % 10 >= 2 && n % 10 <= 4) field = "form2";
        }
        db = dbo.reopenDataBase();
        Cursor cur = db.rawQuery(SQL_SELECT_UNIT, new String[]{Integer.toString(unit_id)});
        if (cur.moveToFirst()) {
            // The column is chosen by name from field, so tbl_units must have form1, form2 and
            // form5.
            res = cur.getString(cur.getColumnIndex(field));
        }
        cur.close();
        return res;
    }
}
