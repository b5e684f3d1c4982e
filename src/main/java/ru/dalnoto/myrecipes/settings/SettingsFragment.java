/*
 * Settings screen with two checkboxes that save the update-check and send-statistics choices as
 * "1" or "0" records through Settings. The views, the Settings object and the listeners are
 * created once, on the first onCreateView, and reused while rootView is kept. onStart loads the
 * stored values into the boxes and passes the statistics choice to the activity. onShow marks the
 * settings entry in the activity's navigation menu, so activity must be non-null by the time the
 * view is created.
 */
package ru.dalnoto.myrecipes.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;

public class SettingsFragment extends MyFragment {
    private final String CLASS_NAME = "SETTINGS_FRAGMENT";
    protected Settings settings;
    protected CheckBox chkCheckUpdates;
    protected CheckBox chkSendStatistics;
    /**
     * Passed to FragmentsManager.setCurFragment in onStart to mark this screen as current.
     */
    protected int fragment_idx = FragmentsManager.FRM_SETTINGS;

    /**
     * Creates the fragment with a null activity.
     */
    public static SettingsFragment getInstance() {
        return getInstance((MainActivity) null);
    }

    public static SettingsFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        SettingsFragment instance = new SettingsFragment();
        instance.setArguments(args);
        instance.activity = activity;
        return instance;
    }

    /**
     * Sets the parent fragment instead of the activity.
     */
    public static SettingsFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        SettingsFragment instance = new SettingsFragment();
        instance.setArguments(args);
        instance.parent = parent;
        return instance;
    }

    /**
     * Fills in the base-class title, layout and tab layout values that the base onCreateView and
     * tab handling use.
     */
    public SettingsFragment() {
        title_res_id = R.string.tab_settings;
        layout_res_id = R.layout.tab_settings;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Called before the rootView check, so the menu entry is marked on every view creation,
        // including when the view is reused.
        onShow();
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            // Made inside the null check, so one Settings object lives as long as the cached
            // rootView.
            settings = new Settings(activity);
            this.chkCheckUpdates = (CheckBox) rootView.findViewById(R.id.chkCheckUpdates);
            this.chkSendStatistics = (CheckBox) rootView.findViewById(R.id.chkSendStatistics);
            this.chkCheckUpdates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is saved at once, with no separate save step.
                    settings.setRecord("settings_check_updates", isChecked ? "1" : "0");
                }
            });
            this.chkSendStatistics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setRecord("settings_send_stats", isChecked ? "1" : "0");
                    // The activity gets the new choice straight away as well as having it stored.
                    activity.setSendStatistics(isChecked);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onStart()
    {
        Log.d(CLASS_NAME, "call BeginStartFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
        boolean send_stat = settings.getRecord("settings_send_stats").equals("1");
        // setChecked fires the change listeners only when the state actually changes, and then
        // they write the same value back.
        chkCheckUpdates.setChecked(settings.getRecord("settings_check_updates").equals("1"));
        chkSendStatistics.setChecked(send_stat);
        activity.setSendStatistics(send_stat);
    }

    @Override
    public void onShow()
    {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
    }

    @Override
    public boolean onBackPressed()
    {
        Log.d(CLASS_NAME, "call BeginStartFragment.onBackPressed");
        String fragment_name = getClass().getSimpleName();
        // Restores the back stack using this class's simple name, then returns true to mark the
        // back press as handled.
        FragmentsManager.restoreBackStack(fragment_name);
        return true;
    }
}
