/*
 * InputFilter that rejects a whole insertion when any inserted character is missing from
 * valid_chars. When warnings are enabled it also shows a toast.
 */
package ru.dalnoto.myrecipes.abstracts;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.classes.Utility;

public class MyInputFilter implements InputFilter {

    protected String valid_chars = "";
    protected boolean enableWarning = true;

    public MyInputFilter(String valid_chars, boolean showWarning) {
        this.valid_chars = valid_chars;
        this.enableWarning = showWarning;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) {
        Activity ctx = (Activity) Utility.getCtx();
        String s = null;
        boolean flag = true;
        // Only the inserted range from start to end is checked. A deletion has start equal to end,
        // so it passes. Example: with valid_chars "abc", pasting "ad" fails at 'd' and nothing is
        // inserted.
        for (int i = start; i < end; i ++) {
            if (!valid_chars.contains("" + source.charAt(i))) {
                flag = false;
                break;
            }
        }
        if (flag) {
            // Returning null tells Android to keep the source unchanged, while the empty string
            // below drops all of it.
            s = null; //keep original
        } else {
            if (enableWarning) {
                Utility.showToast(ctx.getResources().getString(R.string.profile_invalid_char), ctx.getResources().getColor(R.color.colorAccent));
            }
            s = "";
        }
        return s;
    }
}
