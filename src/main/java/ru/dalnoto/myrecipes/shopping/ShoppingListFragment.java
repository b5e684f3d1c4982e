/*
 * Shows the shopping list as an expandable list that is grouped either by ingredient or by recipe.
 * onCreateView loads the ingredient grouping, expands every group, and wires the shared TabLayout.
 * Tab 1 regroups by ingredient, tab 2 by recipe, and tab 0 goes back. changeExpListDataFilter
 * reloads data into the same adapter, so the adapter, the list view and rootView must already
 * exist from onCreateView before a tab or the clear button can call it.
 */
package ru.dalnoto.myrecipes.shopping;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Shopping;
import ru.dalnoto.myrecipes.classes.ShoppingListFilters;

/**
 * The expand, collapse and child-click handlers below only log; they keep no state.
 */
public class ShoppingListFragment extends MyFragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener, View.OnClickListener {
    private final String CLASS_NAME = "SHOPING_LIST_FRAGMENT";
    protected int fragment_idx = FragmentsManager.FRM_SHOPPING;
    /**
     * Set after tab 0 has triggered onBackPressed, so that selecting tab 0 again does not pop the
     * back stack a second time; each onCreateView resets it.
     */
    protected boolean isBackClicked = false;
    ShoppingListAdapter expListAdapter;
    ExpandableListView expListView;
    /**
     * Built from the map's keys, so the group order follows HashMap iteration and is not sorted.
     */
    List<MyListItem> expListTitle;
    HashMap<MyListItem, List<MyListItem>> expListDetail;
    TabLayout.OnTabSelectedListener tabListener;

    /**
     * tab_layout_index picks which shared TabLayout onCreateView asks FragmentsManager for.
     */
    public ShoppingListFragment() {
        super();
        title_res_id = R.string.mnu_cart;
        layout_res_id = R.layout.shopping_list;
        tab_layout_index = FragmentsManager.TL_SHOPPING;
    }

    public static ShoppingListFragment getInstance() {
        // The cast picks the MainActivity overload, so the new fragment gets a null activity.
        return getInstance((MainActivity) null);
    }
     /**
      * Stores the given activity, which onShow dereferences for the navigation menu, and attaches
      * an empty arguments Bundle.
      */
     public static ShoppingListFragment getInstance(MainActivity act) {
         Bundle args = new Bundle();
         ShoppingListFragment frag = new ShoppingListFragment();
         frag.setArguments(args);
         frag.activity = act;
         return frag;
     }
     /**
      * Stores a parent fragment instead of an activity; activity is left unset here.
      */
     public static ShoppingListFragment getInstance(MyFragment prnt) {
         Bundle args = new Bundle();
         ShoppingListFragment frag = new ShoppingListFragment();
         frag.setArguments(args);
         frag.parent = prnt;
         return frag;
     }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onShow runs before the view exists, so it relies only on the activity's navigation menu;
        // on the getInstance paths without an activity, onCreate has taken the hosting one.
        onShow();
        isBackClicked = false;

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        TabLayout tl = FragmentsManager.getFragmentTablayout(tab_layout_index);
        // Tab 1 matches the FILTER_BY_INGREDIENTS data loaded below, so the selected tab and the
        // shown grouping agree on entry.
        TabLayout.Tab tab = tl.getTabAt(1);
        tab.select();
        // The shared TabLayout keeps only the listener of the latest onCreateView.
        tl.removeOnTabSelectedListener(tabListener);
        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("TAB", "onTabSelected tab:" + tab.getText());
                // Only the first selection of tab 0 navigates back; after that isBackClicked
                // blocks repeats until the view is rebuilt.
                if (tab.getPosition() == 0 && !isBackClicked) {
                    onBackPressed();
                    isBackClicked = true;
                }
                if (tab.getPosition() == 1 ) {
                    changeExpListDataFilter(ShoppingListFilters.FILTER_BY_INGREDIENTS);
                }
                if (tab.getPosition() == 2 ) {
                    changeExpListDataFilter(ShoppingListFilters.FILTER_BY_RECIPES);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tl.addOnTabSelectedListener(tabListener);

        expListView = (ExpandableListView) rootView.findViewById(R.id.shoppingExpListView);
        expListDetail = ShoppingListData.loadData(getContext(), ShoppingListFilters.FILTER_BY_INGREDIENTS);
        // Copies the keys into an indexable list, because the adapter addresses groups by
        // position.
        expListTitle = new ArrayList<MyListItem>(expListDetail.keySet());
        expListAdapter = new ShoppingListAdapter(getActivity(), expListTitle, expListDetail);
        expListAdapter.setParentFragment(this);

        // rootView is assigned above, which this call needs to find the empty message and the
        // clear button.
        showShoppingListIsEmptyMessage(expListDetail.isEmpty());

        expListView.setAdapter(expListAdapter);

        // Every group starts expanded, so all items are visible without tapping.
        for (int i = 0; i < expListAdapter.getGroupCount(); i++) {
            expListView.expandGroup(i);
        }

        expListView.setOnGroupExpandListener(this);
        expListView.setOnGroupCollapseListener(this);
        expListView.setOnChildClickListener(this);

        Button btnClearShoppingList = (Button) rootView.findViewById(R.id.btnClearShoppingList);
        btnClearShoppingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Shopping shop = new Shopping(getContext());
                shop.clearShoppingList();
                // Reloads after clearing so the adapter shows the now empty data; the empty
                // message is forced on because the list was just cleared.
                changeExpListDataFilter(ShoppingListFilters.FILTER_BY_INGREDIENTS);
                boolean flag = true;
                showShoppingListIsEmptyMessage(flag);
                // Returns to the ingredient tab to match the filter reloaded above.
                tl.getTabAt(1).select();
                Snackbar.make(view, getString(R.string.shoppingCleared), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        return rootView;
    }

    //Show message if shopping list is empty
    public void showShoppingListIsEmptyMessage(boolean flag) {
        Log.d(CLASS_NAME, "call showShoppingListIsEmptyMessage visible:" + flag);
        TextView txtShoppingListIsEmpty = (TextView) rootView.findViewById(R.id.txtShoppingListIsEmpty);
        // The message and the clear button are mutually exclusive: true shows the message and
        // hides the button, false does the opposite.
        txtShoppingListIsEmpty.setVisibility(flag ? View.VISIBLE : View.GONE);
        Button btnClearShoppingList = (Button) rootView.findViewById(R.id.btnClearShoppingList);
        btnClearShoppingList.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes a ShoppingListFilters value. It reuses the existing adapter: it clears the old data,
     * loads new data, notifies the view and re-expands every group, because the view does not keep
     * expansion across a data change. It does not update the empty message.
     */
    public void changeExpListDataFilter(int idx) {
        expListAdapter.clearListData();

        expListDetail = ShoppingListData.loadData(getContext(), idx);
        expListTitle = new ArrayList<MyListItem>(expListDetail.keySet());
        expListAdapter.setListData(expListTitle, expListDetail);
        expListAdapter.notifyDataSetChanged();
        for (int i = 0; i < expListAdapter.getGroupCount(); i++) {
            expListView.expandGroup(i);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        Log.d("TAB2", "call onChildClick groupPosition:" + groupPosition + " childPosition:" + childPosition);
        // Returning false leaves the click unconsumed, so the list's default handling still runs.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d("TAB2", "call onGroupCollapse " + groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d("TAB2", "call onGroupExpand " + groupPosition);
    }

    @Override
    public void onClick(View view) {
        Log.d("TAB2", "call onClick " + view);
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call ShoppingListFragment.onStart");
        super.onStart();
        // Registers this screen as current with FragmentsManager under FRM_SHOPPING.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Needs a non-null activity, otherwise this throws.
        activity.navigationView.getMenu().findItem(R.id.nav_cart).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call ShoppingListFragment.onBackPressed");

        // Restores the back stack by this class's simple name; returning true reports the back
        // press as handled.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }
}
