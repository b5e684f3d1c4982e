package ru.dalnoto.myrecipes.classes;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.abstracts.MyClass;

/**
 * The account of this device's user as stored in Settings, held as a JSONObject.
 */
public class User extends MyClass {
    private static final String CLASS_NAME = "USER";

    private Context ctx;
    private JSONObject data;

    public User(Context ctx) {
        this.ctx = ctx;
        loadUserData();
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Reads the account records again. user_author_id is a number, -1 when nobody is logged in.
     */
    public void loadUserData() {
        Log.d(CLASS_NAME, "call loadUserData");
        // A new Settings is made on each load, so the records are read from the database again.
        Settings settings = new Settings(ctx);
        // A new object replaces the old one, so a JSONObject taken earlier from getData keeps the
        // old values.
        data = new JSONObject();
        try {
            String author_id = settings.getRecord("user_author_id");
            // An empty record, meaning nobody is logged in, is stored as the number -1, not as "".
            data.put("user_author_id", author_id.isEmpty() ? -1 : Integer.parseInt(author_id));
            data.put("user_login", settings.getRecord("user_login"));
            data.put("user_nick", settings.getRecord("user_nick"));
            data.put("user_email", settings.getRecord("user_email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
