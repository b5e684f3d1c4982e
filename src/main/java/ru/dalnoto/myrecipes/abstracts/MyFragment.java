/*
 * Base fragment for screens hosted by MainActivity. In onCreate it takes the shared database from
 * the application and the API client from the host activity. onCreateView inflates layout_res_id
 * once and reuses that view on every later call. onShow sets the action-bar title from
 * title_res_id and switches the tab layout through FragmentsManager. The lifecycle overrides only
 * log the fragment index before they delegate, and the back-press and selection hooks are defaults
 * that subclasses override.
 */
package ru.dalnoto.myrecipes.abstracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.classes.APIClient;
import ru.dalnoto.myrecipes.classes.FragmentsManager;

public class MyFragment extends Fragment {

    private final String CLASS_NAME = "MY_FRAGMENT";

    /**
     * Must be set before onCreateView runs, because that method inflates this id.
     */
    protected int layout_res_id;
    protected int title_res_id;
    protected String tabTitle;
    /**
     * Assigned by the owner, or in onCreate from the hosting activity when the owner gave none;
     * onCreate reads activity.client and onShow uses it without a null check.
     */
    public MainActivity activity;
    public MyFragment parent;
    protected Context ctx;
    protected View rootView;
    protected APIClient client;

    /**
     * FRM_NONE means no index has been assigned yet; the value is only used in log messages here.
     */
    protected int fragment_idx = FragmentsManager.FRM_NONE;
    /**
     * Passed to FragmentsManager.changeFragmentTablayout each time onShow runs.
     */
    protected int tab_layout_index = FragmentsManager.TL_NONE;
    protected int previousFragment = FragmentsManager.FRM_NONE;
    protected boolean isBackClicked = false;

    public int getFragmentIdx() { return fragment_idx; }
    public void setFragmentIdx(int val) { fragment_idx = val; }

    public int getPreviousFragment() { return previousFragment; }
    public void setPreviousFragment(int val) { previousFragment = val; }

    /**
     * Casts the activity's application context, so activity must already be set by the owner or by
     * onCreate; while it is null this throws a NullPointerException.
     */
    public MyApplication getApplication() {
        return (MyApplication)(activity).getApplicationContext();
    }

    protected SQLiteDatabase db;

    public int getTitleResourceID() { return title_res_id; }

    public void setTabTitle(String val) { tabTitle = val; };
    public String getTabTitle() { return tabTitle; }

    public int getLayoutResID() { return layout_res_id; }
    public void setLayoutResID(int val) { layout_res_id = val; }

    public int getTabLayoutIndex() { return tab_layout_index; }
    public void setTabLayoutIndex(int val) { tab_layout_index = val; }

    public static class Log {
        public static int d(String tag, String text) {
            return MyClass.Log.d(tag, text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreate " + fragment_idx);
        super.onCreate(savedInstanceState);
        // Read through getActivity() because activity may still be null at this point, so the
        // fragment must already be attached.
        db = ((MyApplication)getActivity().getApplicationContext()).database;
        if (activity == null) activity = (MainActivity) getActivity();
        client = activity.client;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d(CLASS_NAME, "call onCreateView " + fragment_idx);
        // The inflated view is cached in rootView and never cleared here, so a fragment whose view
        // is recreated gets the same view tree back. The layout id is read only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(this.layout_res_id, container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onActivityCreated " + fragment_idx);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call onStart " + fragment_idx);
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(CLASS_NAME, "call onResume " + fragment_idx);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(CLASS_NAME, "call onPause " + fragment_idx);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(CLASS_NAME, "call onStop " + fragment_idx);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(CLASS_NAME, "call onDestroyView " + fragment_idx);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(CLASS_NAME, "call onDestroy " + fragment_idx);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(CLASS_NAME, "call onDetach " + fragment_idx);
        super.onDetach();
    }

    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed " + fragment_idx);
        return false;
    }

    /**
     * When title is null it falls back to the string for title_res_id. It does nothing if there is
     * no activity or the activity has no support action bar.
     */
    public void changeActionBar(String title)
    {
        if (activity != null && activity.getSupportActionBar() != null) {
            String s = title == null ? getString(title_res_id) : title;
            activity.getSupportActionBar().setTitle(s);
        }
    }

    @Override
    public Context getContext() {
        if (ctx == null) ctx = getActivity();
        if ((ctx == null) && (parent != null)) ctx = parent.getActivity();
        return ctx;
    }

    /**
     * Overwrites tabTitle from title_res_id on each call, which replaces any value given through
     * setTabTitle; activity must be non-null.
     */
    public void onShow() {
            Log.d(CLASS_NAME, "call onShow " + fragment_idx);
            this.tabTitle = activity.getString(title_res_id);
            changeActionBar(this.tabTitle);
            FragmentsManager.changeFragmentTablayout(tab_layout_index);
    }

    // Услуги по поддержке списка категорий
    public int getSelectedCat() { return -1; };
    /**
     * By default the category and recipe hooks report no selection: the getters return -1 and the
     * setters ignore their argument.
     */
    public void setSelectedCat(int catID) { };

    // Услуги по поддержке списка рецептов
    public int getSelectedRecipe() { return -1; };
    public void setSelectedRecipe(int selectedRecipe) { };
}
