/*
 * Shows the category tree in an expandable list and sends every tap on a category to the recipes
 * screen, filtered by that category's id. onCreateView builds the list, loads the data and wires
 * the adapter once, then reuses rootView on later calls. Child clicks, open-icon clicks, and
 * expanding or collapsing a childless group all lead to openCategoryRecipes. That method switches
 * content through FragmentsManager and passes the id on. onStart and onShow register this fragment
 * as current and check the matching navigation item and tab.
 */
package ru.dalnoto.myrecipes.categories;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.recipes.RecipesListFragment;

public class CategoriesListFragment extends MyFragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener, View.OnClickListener {

    private final String CLASS_NAME = "CATS_LIST_FRAGMENT";
    /**
     * Index this fragment reports to FragmentsManager as the current fragment in onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_CATEGORIES;

    CategoriesListAdapter expListAdapter;
    ExpandableListView expListView;
    List<MyListItem> expListTitle;
    HashMap<MyListItem, List<MyListItem>> expListDetail;

    /**
     * Leaves activity null; onShow dereferences activity, so it has to be set before the fragment
     * is shown.
     */
    public static CategoriesListFragment getInstance() {
        return getInstance((MainActivity) null);
    }

    public static CategoriesListFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        CategoriesListFragment fragment = new CategoriesListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Sets the parent fragment instead of the activity.
     */
    public static CategoriesListFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        CategoriesListFragment fragment = new CategoriesListFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    public CategoriesListFragment() {
        this.title_res_id = R.string.tab_categories;
        this.layout_res_id = R.layout.tab_cats_list;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView rootView:" + rootView);
        // Runs before the rootView check, so the menu and tab are synced even when the cached view
        // is returned.
        onShow();
        // Built once; later calls return the retained view without querying the database again.
        if(rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            expListView = rootView.findViewById(R.id.expListView);
            expListDetail = CategoriesListData.loadData(getContext());
            // Group order follows the LinkedHashMap order, and the list holds the same key objects
            // the adapter uses for lookups.
            expListTitle = new ArrayList<>(expListDetail.keySet());
            expListAdapter = new CategoriesListAdapter(getActivity(), expListTitle, expListDetail);
            // Set before setAdapter so that every group row built gets this fragment as its
            // open-icon listener.
            expListAdapter.setParentFragment(this);
            expListView.setAdapter(expListAdapter);
            expListView.setOnGroupExpandListener(this);
            expListView.setOnGroupCollapseListener(this);
            expListView.setOnChildClickListener(this);

        }
        return rootView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Log.d(CLASS_NAME, "call onChildClick groupPosition:" + groupPosition + " childPosition:" + childPosition);
        // Same group-then-child lookup the adapter uses in getChild.
        MyListItem item = expListDetail.get(expListTitle.get(groupPosition)).get(childPosition);
        openCategoryRecipes(item.getId());
        // Returning false leaves the click unmarked as handled.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d(CLASS_NAME, "call onGroupCollapse " + groupPosition);
        MyListItem i = expListTitle.get(groupPosition);
        // a group without subcategories opens its recipes directly
        if(i.getChildsCount() <= 0) openCategoryRecipes(i.getId());
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d(CLASS_NAME, "call onGroupExpand " + groupPosition);
        MyListItem i = expListTitle.get(groupPosition);
        // A childless group alternates between expanded and collapsed on each tap, so one of the
        // two handlers fires and opens its recipes.
        if(i.getChildsCount() <= 0) openCategoryRecipes(i.getId());
    }

    @Override
    public void onClick(View view) {
        Log.d(CLASS_NAME, "call onClick " + view);
        // The tag holds the MyListItem set by the adapter in getGroupView.
        MyListItem item = (MyListItem) view.getTag();
        openCategoryRecipes(item.getId());
    }

    private void openCategoryRecipes(int cat_id) {
        Log.d(CLASS_NAME, "call openCategoryRecipes " + cat_id);
        try {
            // FRM_RECIPES is cast to RecipesListFragment. If the cast or setDataSet throws, the stack
            // trace is printed and nothing else happens.
            RecipesListFragment fragment = (RecipesListFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPES);
            fragment.setDataSet(RecipesListFragment.CATS_LIST, cat_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call CategoriesListFragment.onStart");
        super.onStart();
        // Registers this fragment as current before onShow updates the menu and tabs.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Checks the categories entry in the navigation drawer.
        MenuItem mi = activity.navigationView.getMenu().findItem(R.id.nav_categories);
        mi.setChecked(true);
        TabLayout tl = FragmentsManager.getFragmentTablayout(tab_layout_index);
        // Selects the categories tab of the main tab strip.
        tl.getTabAt(FragmentsManager.TL_MAIN_CATS).select();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call CategoriesListFragment.onBackPressed");
        // Restores the back stack by this class's simple name; returning true reports the back
        // press as consumed.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }
}
