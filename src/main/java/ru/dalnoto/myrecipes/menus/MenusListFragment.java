/*
 * Reads the menus from the v_menus view of a freshly reopened database, shows their names in a
 * ListView and, on a tap, opens RecipesListFragment set to that menu's recipes. The list of
 * MyListItem and the adapter's titles are built in the same order, so a tapped position indexes
 * both. onStart marks this fragment as current and runs onShow to check the drawer item and the
 * menus tab. Back is handled here by restoring the back stack under this class's simple name.
 */
package ru.dalnoto.myrecipes.menus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.recipes.RecipesListFragment;

/**
 * The menus of v_menus; a tap opens the menu's recipes in RecipesListFragment.
 */
public class MenusListFragment extends MyFragment implements AdapterView.OnItemClickListener {

    private final String CLASS_NAME = "MENUS_LIST_FRAGMENT";
    /**
     * The index reported to FragmentsManager on every onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_MENUS;

    /**
     * loadData looks the columns up by the names menu_id and name, so renaming them in the query
     * breaks the read.
     */
    private final String SQL_SELECT_MENUS = "SELECT menu_id, name FROM v_menus";

    private ListView lvMenus;
    /**
     * Filled once by loadData; its order matches the adapter's titles, which onItemClick relies
     * on.
     */
    private List<MyListItem> menus = new ArrayList<>();

    public MenusListFragment() {
        this.title_res_id = R.string.tab_menu;
        this.layout_res_id = R.layout.tab_menus_list;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static MenusListFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        MenusListFragment fragment = new MenusListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView rootView:" + rootView);
        // The menus are read once, when the view is first built.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            menus = loadData();
            List<String> titles = new ArrayList<>();
            for (MyListItem item : menus) titles.add(item.getTitle());

            lvMenus = (ListView) rootView.findViewById(R.id.lvMenus);
            lvMenus.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.tab_menus_list_item, R.id.txtMenuName, titles));
            lvMenus.setOnItemClickListener(this);
        }
        return rootView;
    }

    private List<MyListItem> loadData() {
        Log.d(CLASS_NAME, "call loadData");
        List<MyListItem> res = new ArrayList<>();
        // Takes a newly reopened handle from the application and keeps it in the inherited db
        // field, so the query does not run on a handle held from before.
        db = ((MyApplication) activity.getApplicationContext()).dbo.reopenDataBase();
        Cursor cur = db.rawQuery(SQL_SELECT_MENUS, null);
        // On an empty result the cursor is at once after the last row, so the loop is skipped and
        // an empty list comes back.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            res.add(new MyListItem(cur.getInt(cur.getColumnIndex("menu_id")), cur.getString(cur.getColumnIndex("name"))));
            cur.moveToNext();
        }
        cur.close();
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(CLASS_NAME, "call onItemClick position:" + position);
        // The adapter was filled from menus in order, so the row at position 2 is menus.get(2) and
        // its id is the menu to open.
        openMenuRecipes(menus.get(position).getId());
    }

    private void openMenuRecipes(int menu_id) {
        Log.d(CLASS_NAME, "call openMenuRecipes " + menu_id);
        try {
            // Any exception from the switch, the cast or setDataSet is caught and only printed,
            // and the tap then does nothing more.
            RecipesListFragment fragment = (RecipesListFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPES);
            // Called after the switch, on the instance FragmentsManager returned, to choose the
            // menu mode and the menu.
            fragment.setDataSet(RecipesListFragment.MENU_LIST, menu_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_menu).setChecked(true);
        // The main strip's menus tab maps to this fragment; selecting it while this fragment is
        // current switches nothing.
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_MENUS).select();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed");
        // Returning true tells the caller that back was handled here.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }
}
