package ru.dalnoto.myrecipes;

import android.support.design.widget.TabLayout;

import java.lang.reflect.Field;
import java.util.HashMap;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.shopping.ShoppingListData;
import ru.dalnoto.myrecipes.stubs.ApiServer;

/**
 * The application under test. Robolectric keeps static fields for the whole run, so the singletons
 * a previous test left behind are cleared first; then the settings records point at the API server
 * replacement, started once on port 8080 of this machine (a free port when that is taken).
 */
public class TestApp extends MyApplication {

    public static ApiServer server;

    @Override
    public void onCreate() {
        // Cleared before super.onCreate, so nothing a previous test built is reused by this start.
        setStatic(ExternalDbOpenHelper.class, "sInstance", null);
        setStatic(ShoppingListData.class, "shopping", null);
        setStatic(FragmentsManager.class, "fragments", new HashMap<Integer, MyFragment>());
        setStatic(FragmentsManager.class, "tablayouts", new HashMap<Integer, TabLayout>());
        setStatic(FragmentsManager.class, "curFragment", -1);
        setStatic(FragmentsManager.class, "prevFragment", -1);
        setStatic(FragmentsManager.class, "lastTabLayout", -1);
        super.onCreate();
        // Static, so one server serves the whole run and keeps its accounts across tests.
        if (server == null) server = ApiServer.start();
        // Runs on every onCreate, so a restart undoes an earlier pointAt to another address.
        pointAt(server.baseUrl());
    }

    /** Points the API, ads and update addresses at the given server address. */
    public void pointAt(String base) {
        Settings settings = new Settings(this);
        settings.setRecord("setting_api_url", base + "/api");
        settings.setRecord("setting_ads_cfg_url", base + "/ads.json");
        settings.setRecord("setting_update_url", base + "/update");
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the start loudly instead of leaving old state
            // behind.
            throw new RuntimeException(e);
        }
    }
}
