package ru.dalnoto.myrecipes;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Importer;
import ru.dalnoto.myrecipes.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The start-up screen's jobs: the update import, the user's rates, the installed flag and a start
 * without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * An archive made here, imported as the start-up screen does: plain rows are inserted, "set"
     * updates an existing key and inserts a new one, "del" removes, and action rows not newer than
     * the last import are skipped.
     */
    @Test
    public void importAppliesArchiveRowsNewerThanLastImport() throws Exception {
        MainActivity activity = Host.start();
        File archive = new File(activity.getCacheDir(), "update.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            // rows counts every row of the archive: one recipe plus five actions make 6. dt
            // matches the date finishCallback must report below.
            entry(z, "_stat_.json", "{'rows': 6, 'dt': '2020-01-02 00:00:00'}");
            entry(z, "recipes.json", "[{'_dt': '2020-01-01 10:00:00', 'recipe_id': 50, 'title': 'Суп с фрикадельками'}]");
            entry(z, "updates.json", "["
                    + act("2020-01-01 12:00:00", "set", "tbl_recipes", "recipe_id", "2",
                        "'title': 'Окрошка на квасе', 'title_lower': 'окрошка на квасе'") + ","
                    + act("2020-01-01 12:00:00", "set", "tbl_comments", "comment_id", "40",
                        "'comment_id': 40, 'recipe_id': 2, 'user_name': 'Зоя', 'comment': 'На квасе лучше'") + ","
                    + act("2020-01-02 00:00:00", "del", "tbl_comments", "comment_id", "9", null) + ","
                    + act("2019-06-01 00:00:00", "set", "tbl_recipes", "recipe_id", "3", "'title': 'Старое'") + ","
                    + act("2019-12-31 00:00:00", "del", "tbl_comments", "comment_id", "8", null) + "]");
        }
        final List<String> progress = new ArrayList<>();
        final String[] finished = {null};
        Importer importer = new Importer(activity, activity.db, archive);
        importer.registerCallback(new Importer.ImporterInterface() {
            @Override
            public void callerCallback(String message, int procent) {
                progress.add(message + " " + procent);
            }

            @Override
            public void finishCallback(String dt) {
                finished[0] = dt;
            }
        });
        // The last import date. The 2019-06-01 action and the 2019-12-31 one, which equals it, are
        // skipped, so recipe 3 keeps its title and comment 8 survives.
        importer.importData("2019-12-31 00:00:00");

        assertEquals("2020-01-02 00:00:00", finished[0]);
        // Percents are whole numbers: 16 is one of the six rows counted in _stat_.json, 100 / 6 =
        // 16.
        assertEquals("[recipes 0, comments 16]", progress.toString());
        // The archive is deleted once imported.
        assertFalse(archive.exists());
        assertEquals("2|Окрошка на квасе|окрошка на квасе, 3|Куриный суп с лапшой|куриный суп с лапшой, "
                        + "50|Суп с фрикадельками|суп с фрикадельками",
                q("SELECT recipe_id, title, title_lower FROM tbl_recipes WHERE recipe_id IN (2, 3, 50)"));
        // Comment 9 goes by the newer del; comment 40 comes in by set as a key that did not exist.
        assertEquals("8|2|Светлана, 40|2|Зоя", q("SELECT comment_id, recipe_id, user_name FROM tbl_comments WHERE comment_id IN (8, 9, 40)"));
    }

    /**
     * An archive without _stat_.json is imported all the same; a long Russian text, read from the
     * archive in several pieces, stays whole.
     */
    @Test
    public void importWithoutStatsKeepsLongRussianText() throws Exception {
        MainActivity activity = Host.start();
        File archive = new File(activity.getCacheDir(), "update.zip");
        StringBuilder descr = new StringBuilder();
        Random random = new Random(1);
        // 40000 letters from а to я (32 letters), two UTF-8 bytes each, about 80000 bytes, enough
        // to be read in pieces. Seed 1 makes the text the same on every run.
        for (int i = 0; i < 40000; i++) descr.append((char) ('а' + random.nextInt(32)));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            entry(z, "recipes.json", "[{'recipe_id': 50, 'title': 'Суп', 'descr': '" + descr + "'}]");
        }
        new Importer(activity, activity.db, archive).importData("");
        assertEquals("50|" + descr, q("SELECT recipe_id, descr FROM tbl_recipes WHERE recipe_id = 50"));
    }

    /**
     * An import that fails midway (an action on a table this version lacks) rolls back, leaves the
     * database free and deletes the archive.
     */
    @Test
    public void failedImportRollsBackAndReleasesDatabase() throws Exception {
        MainActivity activity = Host.start();
        File archive = new File(activity.getCacheDir(), "update.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            entry(z, "_stat_.json", "{'rows': 2, 'dt': '2020-01-02 00:00:00'}");
            entry(z, "recipes.json", "[{'recipe_id': 50, 'title': 'Суп'}]");
            // The database has no tbl_diets, so this action throws; recipe 50, written in the same
            // import, must then be rolled back.
            entry(z, "updates.json", "[" + act("2020-01-01 12:00:00", "set", "tbl_diets", "diet_id", "1", "'diet_id': 1") + "]");
        }
        try {
            new Importer(activity, activity.db, archive).importData("");
            fail();
        } catch (SQLiteException expected) {
        }
        // Reopening shows whether the connection was left inside a transaction.
        assertFalse(app().dbo.reopenDataBase().inTransaction());
        assertEquals("", q("SELECT recipe_id FROM tbl_recipes WHERE recipe_id = 50"));
        assertFalse(archive.exists());
    }

    /** With the external-storage flag the helper opens the asset database it copied there. */
    @Test
    public void sdCardDatabaseIsTheCopiedAsset() {
        // true is the external-storage flag; the version is 1.
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app(), app().getString(R.string.sys_dbname), 1, true);
        // The open database is the copy at the helper's full path.
        assertEquals(helper.getDatabaseFullPath(), helper.getDb().getPath());
        Cursor c = helper.getDb().rawQuery("SELECT title FROM tbl_recipes WHERE recipe_id = 3", null);
        assertTrue(c.moveToFirst());
        assertEquals("Куриный суп с лапшой", c.getString(0));
        c.close();
        helper.close();
    }

    /**
     * With updates on, the start imports the server's archive and stores its date; the next start
     * sends that date and gets nothing older back (a row deleted here stays deleted).
     */
    @Test
    public void startWithUpdatesImportsServerArchiveOnce() throws Exception {
        // Set before the start, which reads it to decide on the update check.
        new Settings(app()).setRecord("settings_check_updates", "1");
        MainActivity activity = Host.start();
        assertEquals(FragmentsManager.FRM_BEGIN, FragmentsManager.getCurFragment());
        Settings settings = new Settings(app());
        // This date comes from the archive of the server replacement.
        assertEquals("2019-03-04 18:45:00", settings.getRecord("setting_last_import_dt"));
        assertEquals("Картофельное пюре со сливочным маслом, Жареная картошка с луком, Тушеная капуста",
                q("SELECT title FROM v_recipes WHERE ',' || cats || ',' LIKE '%,9,%' ORDER BY recipe_id"));
        assertEquals("1|6, 6|1", q("SELECT recipe_id, commentCount FROM v_recipes WHERE recipe_id IN (1, 6)"));
        assertEquals("", q("SELECT comment_id FROM tbl_comments WHERE comment_id = 5"));

        // Deleted behind the app's back. The second start sends the stored date and gets nothing
        // older, so recipe 10 must not come back.
        app().dbo.reopenDataBase().execSQL("DELETE FROM tbl_recipes WHERE recipe_id = 10");
        restartApp(activity);
        Host.start();
        assertEquals(FragmentsManager.FRM_BEGIN, FragmentsManager.getCurFragment());
        assertEquals("2019-03-04 18:45:00", settings.getRecord("setting_last_import_dt"));
        assertEquals("", q("SELECT recipe_id FROM tbl_recipes WHERE recipe_id = 10"));
    }

    /** An update answer that is no archive still opens home and keeps the date of the last import. */
    @Test
    public void brokenUpdateArchiveKeepsLastImportDate() throws Exception {
        Settings settings = new Settings(app());
        settings.setRecord("settings_check_updates", "1");
        settings.setRecord("setting_last_import_dt", "2019-03-04 18:45:00");
        // Pointing updates at a JSON file makes the answer something other than a zip.
        settings.setRecord("setting_update_url", TestApp.server.baseUrl() + "/ads.json");
        Host.start();
        assertEquals(FragmentsManager.FRM_BEGIN, FragmentsManager.getCurFragment());
        assertEquals("2019-03-04 18:45:00", settings.getRecord("setting_last_import_dt"));
    }

    /** A user logged in before the restart gets the rates the server holds for them, once. */
    @Test
    public void loggedInUserGetsServerRatesIntoMyrate() throws Exception {
        // The server lives for the whole run, so a unique login keeps this account apart from
        // other tests' accounts.
        String u = "rates" + System.nanoTime();
        int id = TestApp.server.addAccount(u + "@mail.ru", u, u, "secret1");
        // The login's Set-Cookie header carries the session for the rate posts below.
        String cookie = post(null, "cmd", "login", "login", u, "passwd", "secret1");
        post(cookie, "cmd", "recipe_rate", "recipe_id", "4", "rate", "1");
        post(cookie, "cmd", "recipe_rate", "recipe_id", "7", "rate", "-1");
        post(cookie, "cmd", "comment_rate", "comment_id", "10", "rate", "1");
        Settings s = new Settings(app());
        s.setRecord("user_author_id", String.valueOf(id));
        s.setRecord("user_login", u);
        s.setRecord("user_nick", u);
        s.setRecord("user_email", u + "@mail.ru");
        // The server's own token makes the stored session valid at the start.
        s.setRecord("user_token", TestApp.server.getToken(id));
        final SharedPreferences prefs = app().getPreferences();
        assertEquals(0, prefs.getInt(MyApplication.APP_PREFERENCES_RATES_LOADED, 0));

        Host.start();
        // The rates arrive asynchronously; the flag turns 1 once they are stored.
        assertTrue(Host.idleUntil(() -> prefs.getInt(MyApplication.APP_PREFERENCES_RATES_LOADED, 0) == 1, 10000));
        assertEquals("4|1, 7|-1", q("SELECT recipe_id, myrate FROM tbl_recipes WHERE myrate <> 0"));
        assertEquals("10|1", q("SELECT comment_id, myrate FROM tbl_comments WHERE myrate <> 0"));
    }

    /**
     * The start sets the installed flag, so a favourite outlives a restart of the application; a
     * start without the flag wipes the database.
     */
    @Test
    public void installedFlagKeepsDatabaseAcrossRestart() throws Exception {
        SharedPreferences prefs = app().getPreferences();
        assertEquals(0, prefs.getInt(MyApplication.APP_PREFERENCES_INSTALLED, 0));
        // The home screen's popular recipe is recipe 3, the one checked as favourite below.
        new Settings(app()).setRecord("settings_popular_recipe", "3");
        MainActivity activity = Host.start();
        assertEquals(1, prefs.getInt(MyApplication.APP_PREFERENCES_INSTALLED, 0));
        FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        // The fragment switch is posted, so wait until the recipe view exists before clicking in
        // it.
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_RECIPE
                && FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE).getView() != null, 5000));
        FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE).getView().findViewById(R.id.iconFavority).performClick();
        assertEquals("3|1", q("SELECT recipe_id, fav FROM v_recipes WHERE fav = 1"));

        restartApp(activity);
        activity = Host.start();
        assertEquals("3|1", q("SELECT recipe_id, fav FROM v_recipes WHERE fav = 1"));

        // Clearing the flag makes the next onCreate act as a first start.
        prefs.edit().putInt(MyApplication.APP_PREFERENCES_INSTALLED, 0).commit();
        restartApp(activity);
        // No Host.start here: onCreate alone wipes the favourites.
        assertEquals("", q("SELECT recipe_id FROM tbl_favorites"));
    }

    /** With the server down the start still opens home, the stored session stays logged out. */
    @Test
    public void startReachesHomeWithServerDown() throws Exception {
        // Binding port 0 yields a free port; closing it leaves nothing listening there, so every
        // request is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        app().pointAt("http://127.0.0.1:" + port);
        Settings settings = new Settings(app());
        settings.setRecord("settings_check_updates", "1");
        // A token no server knows; the client must end up logged out, with user id -1.
        settings.setRecord("user_token", "token-of-nobody");

        MainActivity activity = Host.start();
        assertEquals(FragmentsManager.FRM_BEGIN, FragmentsManager.getCurFragment());
        assertTrue(FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).isResumed());
        // No import ran, so no date was stored.
        assertEquals("", settings.getRecord("setting_last_import_dt"));
        assertEquals(-1, activity.client.getUserID());
    }

    // ---- helpers ----

    private static TestApp app() {
        return (TestApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Ends the app as a restart does (the activity finishes, the database closes) and creates the
     * application again as Robolectric would; TestApp clears the singletons first.
     */
    private static void restartApp(MainActivity activity) {
        activity.finish();
        // Closed before onCreate, whose TestApp part drops the helper singleton, so the next start
        // opens the database again.
        app().dbo.close();
        app().onCreate();
    }

    /** The rows of the query, columns joined by "|", rows by ", ". */
    private static String q(String sql) {
        StringBuilder sb = new StringBuilder();
        Cursor c = app().dbo.reopenDataBase().rawQuery(sql, null);
        while (c.moveToNext()) {
            if (sb.length() > 0) sb.append(", ");
            // A NULL column prints as "null", since getString gives null for it; a query with no
            // rows gives "".
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
        }
        c.close();
        return sb.toString();
    }

    /** An action row of the update archive; fields (JSON members) may be null. */
    private static String act(String dt, String action, String table, String key, String val, String fields) {
        // _key_val is always written as a JSON string, even for numeric keys.
        return "{'_dt': '" + dt + "', '_action': '" + action + "', '_table': '" + table + "', '_key_name': '"
                + key + "', '_key_val': '" + val + "'" + (fields == null ? "" : ", " + fields) + "}";
    }

    /** Adds a JSON entry, written with single quotes here, to the zip. */
    private static void entry(ZipOutputStream z, String name, String json) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        // Every single quote becomes a double quote, so texts here cannot contain an apostrophe.
        // UTF-8 keeps the Cyrillic intact.
        z.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    /** Posts a form to the server's API as another device would; returns the Set-Cookie header. */
    private static String post(String cookie, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + "/api").openConnection();
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        StringBuilder body = new StringBuilder();
        // kv holds name, value pairs; an odd count throws. Only the values are URL-encoded.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // With \A as delimiter the whole reply is read at once. An HTTP error status makes
        // getInputStream throw.
        String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(reply, reply.contains("\"success\""));
        // null when the server sets no cookie.
        return c.getHeaderField("Set-Cookie");
    }
}
