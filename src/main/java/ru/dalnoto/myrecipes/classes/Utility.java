package ru.dalnoto.myrecipes.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * Static helpers shared by the screens. They work on the context last given to setCtx: the
 * application at start, then MainActivity, which the dialogs and MyInputFilter need.
 */
public class Utility extends MyClass {
    private static final String CLASS_NAME = "UTILITY";

    private static final String SQL_SELECT_SEQUENCE = "SELECT seq FROM sqlite_sequence WHERE name = ?";

    private static Context ctx;

    public static void setCtx(Context context) {
        ctx = context;
    }

    public static Context getCtx() {
        return ctx;
    }

    /**
     * A long toast with white text on the given background colour.
     */
    public static void showToast(String text, int color) {
        Log.d(CLASS_NAME, "call showToast text:" + text);
        // 12 dp converted to pixels, e.g. 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(color);
        tv.setPadding(padding, padding, padding, padding);
        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
        // The custom view replaces the standard one, so the text passed to makeText is not what is
        // drawn.
        toast.setView(tv);
        toast.show();
    }

    /**
     * A dialog with the title, the message and an OK button that closes it; cancelable says
     * whether back or a tap outside closes it as well.
     */
    public static void showAlert(String title, String message, boolean cancelable) {
        Log.d(CLASS_NAME, "call showAlert title:" + title);
        // The dialog needs ctx to be an activity; it cannot be shown with the application context.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A long snackbar on the given view, in the given background colour.
     */
    public static void showSnackbar(View view, String text, int color) {
        Log.d(CLASS_NAME, "call showSnackbar text:" + text);
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(color);
        snackbar.show();
    }

    /**
     * The size of the default display in pixels.
     */
    public static Point getDisplaySize() {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        Log.d(CLASS_NAME, "call getDisplaySize " + size.x + "x" + size.y);
        return size;
    }

    /**
     * The form kept in title_lower and matched by search: lower case, ё as е, every character
     * that is not a letter or a digit as a space, runs of spaces as one, no spaces at the ends.
     * For example "Щи, с ЁЖИКОМ!" gives "щи с ежиком".
     */
    public static String prepareForSearch(String text) {
        // Lowercasing comes before the ё replacement, so Ё becomes ё first and then е. Text with
        // no letters or digits, such as "--!", gives "".
        return text.toLowerCase(new Locale("ru"))
                .replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{Nd}]+", " ")
                .trim();
    }

    /**
     * The current row as a JSONObject: each column under its name, integers and floats as
     * numbers, text as strings; NULL columns are left out, so optString gives "" for them.
     */
    public static JSONObject cursorToJSONObject(Cursor cur) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < cur.getColumnCount(); i++) {
            String name = cur.getColumnName(i);
            try {
                // SQLite types each value rather than each column, so one column can be a number
                // in one row and text in another.
                switch (cur.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integers are put as long; getInt and optInt read them back as int.
                        json.put(name, cur.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        json.put(name, cur.getDouble(i));
                        break;
                    default:
                        json.put(name, cur.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Minutes as hours and minutes in Russian: 45 gives "45 мин", 60 gives "1 ч", 90 gives
     * "1 ч 30 мин".
     */
    public static String minutesToSring(int minutes) {
        // For example, 125 gives h = 2 and m = 5.
        int h = minutes / 60;
        int m = minutes % 60;
        String res = "";
        if (h > 0) {
            res = h + " ч";
        }
        // Minutes are shown when non-zero or when there are no hours, so the result is never
        // empty: 0 gives "0 мин", 120 gives "2 ч".
        if (m > 0 || h == 0) {
            res = (res.isEmpty() ? "" : res + " ") + m + " мин";
        }
        return res;
    }

    /**
     * Offers the text to other apps through the system chooser with the given title.
     */
    public static void share(Activity activity, String title, String subject, String body) {
        Log.d(CLASS_NAME, "call share subject:" + subject);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so a ListView inside a
     * ScrollView shows every row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // The list must already have its adapter.
        ListAdapter adapter = listView.getAdapter();
        // Rows are measured at the list's width, so a wrapped row counts all its lines.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built new, with no view to reuse, so measuring does not touch rows on
            // screen.
            View item = adapter.getView(i, null, listView);
            // An unspecified height lets each row take its natural height.
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows. For example, 3 rows of 50 px with 2 px dividers give
        // 154; an empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The table's AUTOINCREMENT counter from sqlite_sequence, -1 when it has no row there.
     */
    public static int getDbAutoincrementVal(SQLiteDatabase db, String table) {
        int res = -1;
        // sqlite_sequence exists only once the database has an AUTOINCREMENT table; before that,
        // this query throws.
        Cursor cur = db.rawQuery(SQL_SELECT_SEQUENCE, new String[]{table});
        if (cur.moveToFirst()) {
            // A table gets its row here only after its first insert.
            res = cur.getInt(0);
        }
        cur.close();
        Log.d(CLASS_NAME, "call getDbAutoincrementVal table:" + table + " val:" + res);
        return res;
    }

    /**
     * Sets the table's AUTOINCREMENT counter in sqlite_sequence, adding its row when missing.
     */
    public static void setDbAutoincrementVal(SQLiteDatabase db, String table, int val) {
        Log.d(CLASS_NAME, "call setDbAutoincrementVal table:" + table + " val:" + val);
        ContentValues values = new ContentValues();
        values.put("seq", val);
        // Update comes first because sqlite_sequence has no unique constraint on name, so a plain
        // insert could add a second row. The next AUTOINCREMENT id is one past the larger of seq
        // and the table's highest rowid.
        if (db.update("sqlite_sequence", values, "name = ?", new String[]{table}) == 0) {
            values.put("name", table);
            db.insert("sqlite_sequence", null, values);
        }
    }
}
