package ru.dalnoto.myrecipes.init;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.APIClient;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Importer;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.utils.FileDownloader;
import ru.dalnoto.myrecipes.utils.FileLoadingListener;

/**
 * Start-up screen, opened first without a back-stack entry. It starts the ads, marks the database
 * as installed, restores the stored session, imports the update archive when updates are on, and
 * then hands over to the home screen, which it never comes back to.
 */
public class InitFragment extends MyFragment
        implements APIClient.APIClientLoginInterface, Importer.ImporterInterface, FileLoadingListener {
    /**
     * Log tag for every message of this screen.
     */
    private final String CLASS_NAME = "INIT_FRAGMENT";
    private static final String ADS_PAGENAME = "Init";
    private static final String UPDATE_FILENAME = "update.zip";

    /**
     * Marked as the current screen in FragmentsManager on every onStart, even when the start-up
     * has already run.
     */
    protected int fragment_idx = FragmentsManager.FRM_INIT;
    protected Settings settings;
    protected TextView txtInitProgress;
    protected File archive;
    /**
     * True from the start-up until the hand-over, so an onStart in between (the app sent to the
     * background during the update) does not start a second download.
     */
    private boolean isStarted = false;

    /**
     * The activity goes straight into the field; the arguments bundle stays empty.
     */
    public static InitFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        InitFragment fragment = new InitFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * The start-up screen takes the app name as its title and sits in no tab strip.
     */
    public InitFragment() {
        title_res_id = R.string.app_name;
        layout_res_id = R.layout.init;
        tab_layout_index = FragmentsManager.TL_NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        txtInitProgress = (TextView) rootView.findViewById(R.id.txtInitProgress);
        return rootView;
    }

    /**
     * Runs the start-up here and not in onShow, which FragmentsManager calls before the view
     * exists.
     */
    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call InitFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        // Guards against a second start-up while this one has not handed over yet.
        if (!isStarted) {
            isStarted = true;
            startUp();
        }
    }

    private void startUp() {
        Log.d(CLASS_NAME, "call startUp");
        settings = new Settings(activity);

        // The record may list several config addresses separated by ","; Ads tries them in turn.
        activity.initAdvertising(ADS_PAGENAME, settings.getRecord("setting_ads_cfg_url"));

        // MyApplication deletes the database on start while this flag is 0.
        getApplication().getPreferences().edit()
                .putInt(MyApplication.APP_PREFERENCES_INSTALLED, 1)
                .commit();

        // Without a request, login() sends the token stored by the last login. The reply comes
        // later on the main thread and does not hold up the hand-over.
        if (!settings.getRecord("user_token").isEmpty()) {
            client.registerCallback(this);
            client.login((StringRequest) null);
        }

        if (settings.getRecord("settings_check_updates").equals("1")) {
            downloadUpdate();
        } else {
            openBeginFragment();
        }
    }

    /**
     * The date of the last import goes with the request, so the server may leave out older
     * changes.
     */
    private void downloadUpdate() {
        // Example: a stored date containing a space is sent with a "+" in its place.
        String url = settings.getRecord("setting_update_url");
        // UTF-8 is supported on every Java platform, so the catch is not expected to run; if it
        // did, the URL would go out without the dt parameter.
        try {
            url += "?dt=" + URLEncoder.encode(settings.getRecord("setting_last_import_dt"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(CLASS_NAME, "call downloadUpdate url:" + url);
        // The same cache file is used for every download and is overwritten each time.
        archive = new File(activity.getCacheDir(), UPDATE_FILENAME);
        new FileDownloader(url, archive, this).start();
    }

    /**
     * importData closes and reopens the shared database, so it runs on its own thread and reports
     * back through callerCallback and finishCallback. A failed import ends there too, with no date,
     * so the database is reopened and the date of the last import kept.
     */
    private void importUpdate() {
        Log.d(CLASS_NAME, "call importUpdate");
        // Read on the main thread before the import thread starts, so the import gets the date as
        // it was at this moment.
        final String last_dt = settings.getRecord("setting_last_import_dt");
        final Importer importer = new Importer(activity, db, archive);
        importer.registerCallback(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    importer.importData(last_dt);
                } catch (Exception e) {
                    Log.d(CLASS_NAME, "import failed: " + e);
                    // An empty date keeps the stored one; finishCallback moves to the UI thread
                    // itself.
                    finishCallback("");
                }
            }
        }).start();
    }

    private void openBeginFragment() {
        Log.d(CLASS_NAME, "call openBeginFragment");
        // Cleared so that a later onStart of this fragment runs the start-up again.
        isStarted = false;
        // No back-stack entry: back on the home screen must not bring this screen back.
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_BEGIN, false);
    }

    /* ---------------- APIClient.APIClientLoginInterface ---------------- */

    /**
     * Any reply other than "success" (a dead server included) leaves the user logged out and
     * changes nothing.
     */
    @Override
    public void LoginFinishedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call LoginFinishedCallback json:" + json);
        if (json.optString("status").equalsIgnoreCase("success")) {
            activity.getUserInfo();

            final SharedPreferences prefs = getApplication().getPreferences();
            // The user's rates are imported once per install. The flag is set only after
            // importUserRates returns, so an error reply leaves it at 0 and the next start tries
            // again.
            if (prefs.getInt(MyApplication.APP_PREFERENCES_RATES_LOADED, 0) == 0) {
                client.getAllMyRates(
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call getAllMyRates.onResponse");
                                // Reopened here: an update import may have replaced the handle.
                                new Importer(activity, getApplication().dbo.reopenDataBase())
                                        .importUserRates(response);
                                prefs.edit()
                                        .putInt(MyApplication.APP_PREFERENCES_RATES_LOADED, 1)
                                        .commit();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(CLASS_NAME, "call getAllMyRates.onErrorResponse" + error.getMessage());
                            }
                        }
                );
            }
        }
    }

    /* ---------------- Importer.ImporterInterface (called on the import thread) ---------------- */

    @Override
    public void callerCallback(final String message, final int procent) {
        // Called from the import thread, and views may be touched only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // procent is passed into the format string as a number.
                txtInitProgress.setText(activity.getString(R.string.init_import, message, procent));
            }
        });
    }

    /**
     * dt is the archive's date from its _stat_.json, empty when it has none; it is sent with the next
     * update request.
     */
    @Override
    public void finishCallback(final String dt) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(CLASS_NAME, "call finishCallback dt:" + dt);
                // importData closed the handle that the application and activity hold.
                MyApplication app = getApplication();
                // The new handle reaches the application, the activity and this fragment before
                // the home screen opens.
                app.database = app.dbo.reopenDataBase();
                activity.db = app.database;
                db = app.database;

                // An archive without a date (no _stat_.json) keeps the stored one.
                if (!dt.isEmpty()) settings.setRecord("setting_last_import_dt", dt);
                openBeginFragment();
            }
        });
    }

    /* ---------------- FileLoadingListener (called on the main thread) ---------------- */

    @Override
    public void onBegin() {
        Log.d(CLASS_NAME, "call onBegin");
        // The progress text starts at 0 before the first chunk arrives.
        txtInitProgress.setText(activity.getString(R.string.init_download, 0));
    }

    @Override
    public void onEnd() {
        // Nothing to do here: onSuccess and onFailure have already decided the next step, and
        // onEnd always comes after them.
        Log.d(CLASS_NAME, "call onEnd");
    }

    @Override
    public void onSuccess() {
        Log.d(CLASS_NAME, "call onSuccess");
        // The archive is complete on disk at this point.
        importUpdate();
    }

    @Override
    public void onCancelled() {
        Log.d(CLASS_NAME, "call onCancelled");
        // A cancelled download hands over just as a failed one does.
        openBeginFragment();
    }

    @Override
    public void onProgress(int bytesRead, int contentLength, int status) {
        // contentLength is -1 when the server sends no length; the text then stays at 0. The long
        // multiplication keeps large files from overflowing: 30,000,000 bytes times 100 is larger
        // than an int can hold. Example: 2048 of 4096 bytes shows 50.
        if (contentLength > 0) {
            txtInitProgress.setText(activity.getString(R.string.init_download,
                    (int) (bytesRead * 100L / contentLength)));
        }
    }

    /**
     * A failed download or a dead server does not stop the start: the home screen opens all the
     * same.
     */
    @Override
    public void onFailure(Throwable e, int status) {
        Log.d(CLASS_NAME, "call onFailure status:" + status + " error:" + e.getMessage());
        // onEnd still follows this call.
        openBeginFragment();
    }
}
