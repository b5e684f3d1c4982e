package ru.dalnoto.myrecipes.abstracts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.util.Log;

import ru.dalnoto.myrecipes.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.classes.User;
import ru.dalnoto.myrecipes.classes.Utility;

/**
 * Owns the app-wide state: settings, the database helper, the open database and the current user.
 */
public class MyApplication extends Application {

    private static final String CLASS_NAME = "MY_APPLICATION";

    public static final String APP_PREFERENCES = "recipe_settings";
    public static final String APP_PREFERENCES_INSTALLED = "IS_INSTALLED";
    public static final String APP_PREFERENCES_RATES_LOADED = "RATES_LOADED";

    /**
     * MultiDex must be installed here, before onCreate, so classes in secondary dex files can
     * load.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public MyApplication() {
        super();
        // Runs before any component starts, so logging through MyClass.Log is on from the first
        // call.
        MyClass.setEnableLogging(true);
    }


    // Объект для доступа к настройкам
    public SharedPreferences mSettings;

    public SQLiteDatabase database;

    public SharedPreferences getPreferences() { return mSettings; }

    public ExternalDbOpenHelper dbo;

    public User user;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called by the system when the device configuration changes while your component is running. Overriding this method is totally optional!
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because later steps, including User, may reach the context through Utility.
        Utility.setCtx(this);

        // Загрузим настройки
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        boolean delete_db_flag=false;

        // The database is wiped on every start in test mode, or whenever the installed flag is
        // still 0. Nothing here sets that flag, so it stays 0 until other code writes it.
        if ((getString(R.string.sys_test_mode).compareTo("1") == 0) || (mSettings.getInt(APP_PREFERENCES_INSTALLED, 0) == 0)) {
            delete_db_flag = true;
        }

        boolean useSdCard = getString(R.string.sys_useSdcard).compareTo("1") == 0;

        // Throws NumberFormatException, and the app fails to start, if sys_dbversion is not an
        // integer string.
        int dbversion = Integer.parseInt(getString(R.string.sys_dbversion));

        dbo = ExternalDbOpenHelper.getInstance(this, getString(R.string.sys_dbname), dbversion, useSdCard);

        // Deletion must happen before openDataBase; the helper's cached handle is cleared so it
        // does not return the deleted file.
        if (delete_db_flag) {
            boolean res = this.deleteDatabase(dbo.getDatabaseFullPath());
            dbo.close();
            Log.d("DB", "Recipes database deleted: " + res);
        }

        // Opened after the optional delete, so activities and fragments reading this field get the
        // fresh database.
        database = dbo.openDataBase();

        // Built last so it can rely on database and settings being ready.
        user = new User(this);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This is called when the overall system is running low on memory, and would like actively running processes to tighten their belts. Overriding this method is totally optional!
    }


    @Override
    public void onTerminate() {
        // This method is for use in emulated process environments. It will never be called on a production Android device, where processes are removed by simply killing them; no user code (including this callback) is executed when doing so.
        database.close();
        super.onTerminate();
    }

}
