/*
 * Drives a recipe search screen: a slide-in panel holding an expandable tree of filters, next to a
 * list of recipes read from the local database. Tapping a filter's check image or a child row
 * reaches onClick. onClick flips the item, updates the boolean flags, the category and ingredient
 * key maps and the checked-child counts up the tree, and adds or removes a removable filter chip.
 * setRecipesFilter then rebuilds the shared conds WHERE clause from that state and the SearchView
 * text. getDataSet runs the query, the rows go to the recycler adapter, and the row count is
 * shown. The chip and filter methods rely on views that onCreateView sets up once and keeps in
 * rootView.
 */
package ru.dalnoto.myrecipes.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.abstracts.MyRecycleViewItemTouchListener;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.OnSwipeTouchListener;
import ru.dalnoto.myrecipes.classes.Utility;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;
import ru.dalnoto.myrecipes.recipes.RecipesRecyclerAdapter;

public class SearchFragment extends MyFragment
        implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, View.OnClickListener {


    private final String CLASS_NAME = "SEARCH_FRAGMENT";
    /**
     * The %s receives conds, which is either empty or a full "WHERE ..." clause, and rows come
     * back newest first by dt.
     */
    private final String SQL_SELECT_RECIPES_LIST = "SELECT * FROM v_recipes %s ORDER BY dt DESC";


    private List<MyListItem> expListTitle;
    /**
     * Maps each top-level filter group to its child items, and expListTitle holds the same keys in
     * the key set's iteration order.
     */
    private HashMap<MyListItem, List<MyListItem>> expListDetail;
    private SearchListAdapter expListAdapter;

    public final static int RECIPES_FILTER_ALL = 0;
    public final static int RECIPES_FILTER_MY = 1;
    public final static int RECIPES_FILTER_NAME = 2;

    /**
     * Current WHERE clause. It is rebuilt from scratch on every setRecipesFilter call, and an
     * empty string means no filtering.
     */
    private String conds = "";
    private int filter_mode = -1;
    private String textNameFilter = "";
    private boolean isFavorityFilter = false;
    private boolean isMyRecipesFilter = false;
    /**
     * Used as sets: every put stores 1, and only the key set is read when the query is built.
     */
    private HashMap<MyListItem, Integer> catsFilter = new HashMap<>();
    private HashMap<MyListItem, Integer> ingredientsFilter = new HashMap<>();
    /**
     * Maps each filter item to the chip view shown for it. Its size decides whether the clear-all
     * icon is visible.
     */
    private HashMap<MyListItem, RelativeLayout> filterButtons = new HashMap<>();

    private SearchView mSearchView;

    private ExpandableListView elvSearchFilters;
    private View lnSearchPanel;
    private View txtEmptySpace;
    private ImageView imgClearAllFilters;
    private ConstraintLayout clSearchPane;

    private TextView txtSearchResCount;

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<MyListItem> myDataset;

    /**
     * Sets the title, layout and tab index that the fragment base uses, and enables the options
     * menu so onCreateOptionsMenu is called.
     */
    public SearchFragment() {
        title_res_id = R.string.mnu_cart;
        layout_res_id = R.layout.search_panel;
        tab_layout_index = FragmentsManager.TL_NONE;
        setHasOptionsMenu(true);
    }

    /**
     * Delegates with a null activity.
     */
    public static SearchFragment getInstance(){
        return getInstance((MainActivity) null);
    }

    /**
     * Each factory attaches an empty arguments bundle. This one sets the activity, while the
     * overload below sets the parent fragment instead.
     */
    public static SearchFragment getInstance(MainActivity act){
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        fragment.activity = act;
        return fragment;
    }

    public static SearchFragment getInstance(MyFragment mf){
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        fragment.parent = mf;
        return fragment;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.d(CLASS_NAME,"call onCreateOptionsMenu");

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.expandActionView();

        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setFocusable(true);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        // Each keystroke and each submit stores the text and rebuilds the filter, so results
        // follow typing live. Returning false leaves the default handling to the SearchView.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d(CLASS_NAME,"onQueryTextSubmit " + s);
                textNameFilter = s;
                setRecipesFilter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d(CLASS_NAME,"onQueryTextChange " + s);
                textNameFilter = s;
                setRecipesFilter();
                return false;
            }
        });
        mSearchView.clearFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onShow();

        isBackClicked = false;

        // The view tree and all listeners are built only on the first call. Later calls reuse
        // rootView, which keeps filter state and chips across returns to this fragment.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            //* result add recipes count
            txtSearchResCount = rootView.findViewById(R.id.txtSearchResCount);
            //* end result add recipes count

            //**{ clear_all_filters
            imgClearAllFilters = rootView.findViewById(R.id.imgClearAllFilters);
            // Tapping the clear-all icon removes every active filter through each chip's own
            // delete handler.
            imgClearAllFilters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call imgClearAllFilters.onClick");

                    // Iterates a clone because each delete handler removes its entry from
                    // filterButtons, which would otherwise change the map during the loop.
                    HashMap<MyListItem, RelativeLayout> arr = (HashMap<MyListItem, RelativeLayout>) filterButtons.clone();

                    Set<Map.Entry<MyListItem, RelativeLayout>> entrySet = arr.entrySet();
                    for (Iterator<Map.Entry<MyListItem, RelativeLayout>> it = entrySet.iterator(); it.hasNext(); ){
                        Map.Entry<MyListItem, RelativeLayout> me = it.next();
                        MyListItem item = me.getKey();
                        // The button's delete icon runs the normal toggle path, which unchecks the
                        // item and updates the filter maps, or for an item without a check image
                        // unchecks it directly; either way the button goes.
                        me.getValue().findViewById(R.id.imgFilterDelete).callOnClick();
                    }
                }
            });
            //**} end of clear_all_filters

            //**{ base_layout
            clSearchPane = rootView.findViewById(R.id.clSearchPane);

            //**{ layout panel
            lnSearchPanel = rootView.findViewById(R.id.lnSearchPanel);
            // Setting a listener makes the panel clickable, so it takes taps itself. The handler
            // only logs.
            lnSearchPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call lnSearchPanel.onClick");
                }
            });
            lnSearchPanel.setVisibility(View.VISIBLE);

            txtEmptySpace = rootView.findViewById(R.id.txtEmptySpace);
            // A tap on the empty area beside the panel slides the panel away.
            txtEmptySpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call txtEmptySpace.onClick");
                    hidePanel(true);
                }
            });
            txtEmptySpace.setVisibility(View.VISIBLE);

            //**} end_of layout panel

            //**{ expandable_list_view
            elvSearchFilters = rootView.findViewById(R.id.elvSearchFilters);

            // Filter tree data comes from SearchListData. The adapter is given this fragment and
            // the list view so its rows can call back here.
            expListDetail = SearchListData.loadData(getContext());
            expListTitle = new ArrayList<>(expListDetail.keySet());
            expListAdapter = new SearchListAdapter(
                    getActivity(),
                    expListTitle,
                    expListDetail
            );

            expListAdapter.setParentFragment(this);
            expListAdapter.setParentExpandableListView(elvSearchFilters);

            elvSearchFilters.setAdapter(expListAdapter);

            elvSearchFilters.setOnGroupExpandListener(this);
            elvSearchFilters.setOnGroupCollapseListener(this);
            elvSearchFilters.setOnGroupClickListener(this);
            elvSearchFilters.setOnChildClickListener(this);

            // Swiping right on the filter list hides the panel, and swiping left on the results
            // list brings it back.
            elvSearchFilters.setOnTouchListener(new OnSwipeTouchListener(activity) {
                @Override
                public void onSwipeRight() {
                    Log.d(CLASS_NAME, "call onSwipeRight");
                    hidePanel(true);
                }
           });
            //**} end_of expandable_list_view

            //**{ recipe_dynamic
            myDataset = getDataSet();

            // The first query runs with the current conds, which is empty on a fresh fragment, so
            // all recipes are loaded and the count is shown.
            mRecyclerView = rootView.findViewById(R.id.recipeSearchRecyclerView);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mRecyclerView.setOnTouchListener(new OnSwipeTouchListener(activity) {
                @Override
                public void onSwipeLeft() {
                    Log.d(CLASS_NAME, "call onSwipeLeft");
                    hidePanel(false);
                }
            });

            // specify an adapter
            mAdapter = new RecipesRecyclerAdapter(myDataset);
            mRecyclerView.setAdapter(mAdapter);

            // A tap opens the recipe screen for the row's recipe_id. If the JSON lacks that key,
            // the exception is printed and nothing opens.
            mRecyclerView.addOnItemTouchListener(new MyRecycleViewItemTouchListener(
                    getContext(), mRecyclerView, new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
                @Override
                public void onClick(View view, int position) {

                    try {
                        JSONObject item = myDataset.get(position).getJson();

                        Log.d(CLASS_NAME, "call mRecyclerView.onClick " + item.getInt("recipe_id"));

                        RecipeFragment fragment = (RecipeFragment)FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                        fragment.setRecipeID(item.getInt("recipe_id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                    Log.d(CLASS_NAME, "call mRecyclerView.onLongClick " + myDataset.get(position));
                    Snackbar.make(rootView, "onLongClick рецепт " + myDataset.get(position), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }));
            //**} end_of recipe_dynamic

        }

        // On a return to the fragment with the panel hidden, this slides it back in.
        // hidePanel(false) makes it visible first.
        if(lnSearchPanel.getVisibility() != View.VISIBLE) {
            hidePanel(false);
        }

        return rootView;
    }

    /**
     * Does nothing if the count view is not yet bound.
     */
    public void showResultsCount(int cnt){
        Log.d(CLASS_NAME,"call showResultsCount " + cnt);

        if(txtSearchResCount != null){
            txtSearchResCount.setText(""+cnt);
        }
    }

    /**
     * Shows the clear-all icon while at least one chip exists and removes it from the layout when
     * there are none. Chip add and remove both call this.
     */
    private void showClearAllFiltersButton(){
        Log.d(CLASS_NAME,"call showClearAllFiltersButton");

        if(filterButtons.size() > 0){
            imgClearAllFilters.setVisibility(View.VISIBLE);
        } else {
            imgClearAllFilters.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one removable chip for the item, records it in filterButtons and appends it to the
     * chip row. Calling it twice for the same item puts a second view in the row, but the map
     * keeps only the latest one.
     */
    public void addFilterButton(MyListItem item){
        Log.d(CLASS_NAME,"call addFilterButton item:" + item.getTitle());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        LinearLayout lnFiltersButtons = rootView.findViewById(R.id.lnFiltersButtons);
        //** {filter_button

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.search_filter_button, null);
        // The item is stored as the chip's tag so the delete handler can find it from the clicked
        // icon.
        rl.setTag(item);
        filterButtons.put(item, rl);

        String filterTitle = item.getTitle();
        TextView txtButtonTitle = rl.findViewById(R.id.txtButtonTitle);
        txtButtonTitle.setText(filterTitle);

        ImageView imgFilterDelete = rl.findViewById(R.id.imgFilterDelete);

        imgFilterDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Climbs two levels from the delete icon to the chip root that carries the tag.
                // This depends on that nesting in the search_filter_button layout.
                View buttonRoot = (View)view.getParent().getParent();
                TextView tv = ((View)view.getParent()).findViewById(R.id.txtButtonTitle);
                Log.d(CLASS_NAME, "call imgFilterDelete.onClick " + tv.getText());
                MyListItem item = (MyListItem)buttonRoot.getTag();
                ImageView imageView = item.getCheckedImage();
                // An item that has a check image hands the uncheck to that image's click handler
                // after dropping the chip. One without an image is unchecked here: the parent
                // counts are lowered, the favourites or my-recipes flag is cleared for those
                // types, the list is refreshed, and the query is rebuilt.
                if(imageView != null){
                    removeFilterButton(item);
                    imageView.callOnClick();
                } else {
                    item.setChecked(false);
                    setSelectedCountOnParent(item, -1, false);
                    removeFilterButton(item);
                    if (item.getType() == SearchListData.FILTER_FAVORITY) isFavorityFilter = false;
                    if (item.getType() == SearchListData.FILTER_MY_RECIPES) isMyRecipesFilter = false;
                    expListAdapter.notifyDataSetChanged();
                    setRecipesFilter();
                }
            }
        });

        lnFiltersButtons.addView(rl);
        //** }end_of filter_button
        showClearAllFiltersButton();
    }

    /**
     * Safe to call for an item without a chip. The view removal is skipped, and the map removal
     * and icon update still run.
     */
    public void removeFilterButton(MyListItem item){
        Log.d(CLASS_NAME,"call removeFilterButton item:" + item.getTitle());
        RelativeLayout rl = filterButtons.get(item);
        if(rl != null) {
            LinearLayout lnFiltersButtons = rootView.findViewById(R.id.lnFiltersButtons);
            lnFiltersButtons.removeView(rl);
        }

        filterButtons.remove(item);
        showClearAllFiltersButton();
    }


    /**
     * A flag of true slides the search pane from 0 to 0.9 of the parent's width and hides the
     * panel and empty area when the 500 ms animation ends. A flag of false shows them first, then
     * slides from 0.9 back to 0.
     */
    public void hidePanel(boolean flag){
        Log.d(CLASS_NAME, "call hidePanel flag:" + flag);
        if(!flag) {
            lnSearchPanel.setVisibility(View.VISIBLE);
            txtEmptySpace.setVisibility(View.VISIBLE);
        }

        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, flag ? 0.0f : 0.9f, Animation.RELATIVE_TO_PARENT, !flag ? 0.0f : 0.9f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(flag) {
                    lnSearchPanel.setVisibility(View.GONE);
                    txtEmptySpace.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        animation.setDuration(500);
        // Fill-after keeps the pane at the end position of the slide instead of snapping back.
        animation.setFillAfter(true);

        clSearchPane.startAnimation(animation);
    }

    /**
     * Each active filter adds an " OR ..." clause, and the chain is prefixed with "WHERE 0". The
     * false first term means a row matches when any filter matches. For example, favourites plus
     * the text "soup" gives "WHERE 0 OR fav=1 OR title_lower LIKE '%soup%'", assuming
     * prepareForSearch returns that word unchanged.
     */
    public void setRecipesFilter(){
        Log.d(CLASS_NAME,"call setRecipesFilter filter_mode:" + filter_mode);
        conds = "";

        if(isFavorityFilter){
            conds += "OR fav=1";
        }

        // My recipes: those whose author is the logged-in user, as stored in the settings.
        if(isMyRecipesFilter){
            conds += " OR author_id=(SELECT value FROM settings WHERE name='user_author_id')";
        }

        if(!textNameFilter.isEmpty()){
            String[] words = Utility.prepareForSearch(textNameFilter).split(" ");
            // The search text is split on single spaces, and each word becomes its own substring
            // match on title_lower.
            for(int i=0; i<words.length; i++){
                // quotes are doubled so user text stays inside the SQL literal
                conds += " OR title_lower LIKE '%" + words[i].replace("'", "''") + "%'";
            }
        }

        if(catsFilter.size() > 0){
            Set<Map.Entry<MyListItem, Integer>> entrySet = catsFilter.entrySet();
            String cats_cond = "";
            for (Iterator<Map.Entry<MyListItem, Integer>> it = entrySet.iterator(); it.hasNext(); ){
                Map.Entry<MyListItem, Integer> me = it.next();
                MyListItem item = me.getKey();

                // Both the stored list and the id are wrapped in commas, so only whole ids match.
                // For cats "3,15", id 5 tests ",3,15," against "%,5,%" and fails, while id 15
                // matches.
                cats_cond += "','||cats||',' LIKE '%," + item.getId() + ",%'";

                if(it.hasNext()){
                    cats_cond += " OR ";
                }
            }

            conds += " OR (" + cats_cond + ")";
        }

        if(ingredientsFilter.size() > 0){
            Set<Map.Entry<MyListItem, Integer>> entrySet = ingredientsFilter.entrySet();
            String components_cond = "";
            for (Iterator<Map.Entry<MyListItem, Integer>> it = entrySet.iterator(); it.hasNext(); ){
                Map.Entry<MyListItem, Integer> me = it.next();
                MyListItem item = me.getKey();

                components_cond += "','||components||',' LIKE '%," + item.getId() + ",%'";

                if(it.hasNext()){
                    components_cond += " OR ";
                }
            }

            conds += " OR (" + components_cond + ")";
        }

        Log.d(CLASS_NAME,"conds: " + conds);

        // With no active filter conds stays empty, so the query returns every recipe.
        if(!conds.isEmpty()){
            conds = "WHERE 0 " + conds;
        }

        // The fresh rows replace the adapter's dataset, and the adapter is told to redraw.
        myDataset = getDataSet();
        mAdapter.setmDataset(myDataset);
        mAdapter.updateAdapterData();
    }

    /**
     * Runs the list query with the current conds and wraps each row as a MyListItem holding the
     * row's JSON. It also updates the count label, so every filter change refreshes the count.
     */
    public ArrayList<MyListItem> getDataSet(){
        Log.d(CLASS_NAME,"call getDataSet");
        ArrayList<MyListItem> res = new ArrayList<>();

        String sql = String.format(SQL_SELECT_RECIPES_LIST, conds);

        Log.d(CLASS_NAME,"SQL: " + sql);

        // The database handle is reopened through the application's dbo on every query.
        db = ((MyApplication)getContext().getApplicationContext()).dbo.reopenDataBase();

        Cursor cur = db.rawQuery(sql, null);
        int n = cur.getCount();

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the count shown is 0.
        cur.moveToFirst();
        if(!cur.isAfterLast()) {
            do {
                MyListItem item = new MyListItem();
                JSONObject json = Utility.cursorToJSONObject(cur);
                item.setJson(json);
                res.add(item);
            } while (cur.moveToNext());
        }
        cur.close();

        showResultsCount(n);//добавить результат подсчета рецептов

        return res;
    }

    @Override
    public void onShow(){
        super.onShow();
    }

    @Override
    public void onClick(View view) {
        Log.d(CLASS_NAME, "call onClick " + view);
        ImageView img = (ImageView)view;
        MyListItem item = (MyListItem) img.getTag();

        boolean oldChecked = item.getChecked();
        item.setChecked(!oldChecked);
        img.setImageResource(item.getChecked() ? R.drawable.check_circle : R.drawable.checkbox_blank_circle_outline);

        int it = item.getType();
        Log.d(CLASS_NAME, "filter type:" + item.getType());
        BaseExpandableListAdapter sla = null;

        switch(it) {
            case SearchListData.FILTER_FAVORITY:
                isFavorityFilter = item.getChecked();
                if(isFavorityFilter) {
                    addFilterButton(item);
                } else {
                    removeFilterButton(item);
                }
                setRecipesFilter();
                break;
            case SearchListData.FILTER_MY_RECIPES:
                isMyRecipesFilter = item.getChecked();
                if(isMyRecipesFilter) {
                    addFilterButton(item);
                } else {
                    removeFilterButton(item);
                }
                break;
            case SearchListData.FILTER_CATS:
            case SearchListData.FILTER_INGREDIENTS:
            case SearchListData.FILTER_INGREDIENTS_GROUP:

                // A group item checks or unchecks its whole subtree. A top-level group, whose
                // getData is null, takes its children from expListDetail and refreshes the main
                // adapter. A nested group uses its own child list and the second-level adapter
                // stored in getData1.
                if (item.getChildsCount() > 0) {
                    if (item.getData() == null) {
                        sla = (BaseExpandableListAdapter) expListAdapter;
                    } else {
                        sla = (SecondLevelAdapter) item.getData1();
                    }

                    List<MyListItem> list = (item.getData() == null)
                            ? expListDetail.get(item)
                            : (List<MyListItem>) item.getData();

                    if (item.getChecked()) {
                        addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                    }

                    checkListItems(list, item.getChecked());

                    // When the type code is 2 and the categories_levels resource is 1, the group
                    // itself also goes into catsFilter.
                    if (it == 2
                            && ctx.getResources().getInteger(R.integer.categories_levels) == 1) {
                        if (item.getChecked()) {
                            catsFilter.put(item, 1);
                        } else {
                            catsFilter.remove(item);
                        }
                    }

                } else {
                    // For a leaf, the change is pushed up the parent chain with chips enabled, and
                    // the parent's second-level adapter is refreshed.
                    if (oldChecked != item.getChecked()) {
                        setSelectedCountOnParent(item, (item.getChecked()) ? 1 : -1, true);
                        sla = (SecondLevelAdapter) item.getParent().getData1();
                    }
                }
                if (sla != null) {
                    sla.notifyDataSetChanged();
                }
                expListAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

        setRecipesFilter();
    }


    /**
     * Walks up the parents, adding val to each one's checked-child count, which is never lowered
     * below zero, and marks a parent checked while that count is above zero. When a nested parent
     * becomes full, the parent replaces the item, so one chip stands for the whole group. The
     * leaf, or that parent, is then added to or removed from the filter maps and the chips.
     */
    private void setSelectedCountOnParent(MyListItem item, int val, boolean addSearchButton){
        Log.d(CLASS_NAME,"call setSelectedCountOnParent item:" + item);
        boolean addParentButton = false;
        MyListItem parent = item.getParent();

        if(parent != null) {

            if(val > 0 || ((parent.getCheckedChildsCount() > 0) && val < 0)){
                parent.setCheckedChildsCount(parent.getCheckedChildsCount() + val);
            }
            parent.setChecked(parent.getCheckedChildsCount() > 0);

            // Recursion handles the grandparents and above with the same delta before this level
            // decides on its chips.
            setSelectedCountOnParent(parent, val, addSearchButton);

            addParentButton = (parent.getData() == null) ? false : checkForFullParent(item, val);

            if(addSearchButton && parent.getData() != null && addParentButton){ //decompose_parent
                item = parent;
            }
        }

        // Only leaves and just-completed parents reach the filter maps. Ingredient groups get a
        // chip but are never put in ingredientsFilter.
        if(item.getChildsCount() == 0 || addParentButton) {
            int it = item.getType();
            switch (it) {
                case SearchListData.FILTER_CATS:
                    if (item.getChecked()) {
                        catsFilter.put(item, 1);
                        if(addSearchButton)
                            addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                        catsFilter.remove(item);
                    }
                    break;
                case SearchListData.FILTER_INGREDIENTS:
                case SearchListData.FILTER_INGREDIENTS_GROUP:
                    if (item.getChecked()) {
                        if (it == SearchListData.FILTER_INGREDIENTS) {
                            ingredientsFilter.put(item, 1);
                        }
                        if(addSearchButton)
                            addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                        ingredientsFilter.remove(item);
                    }
                    break;
            }
        }
    }

    /**
     * Handles a nested parent crossing the "all children checked" line. Take 3 children: checking
     * the third raises the count to 3, so every child goes into the maps and loses its chip, and
     * true is returned. Unchecking one of them lowers it to 2, so the parent's chip and catsFilter
     * entry go and every child regains a map entry and a chip. The caller then removes the
     * unchecked child's entry and chip.
     */
    public boolean checkForFullParent(MyListItem item, int val){
        boolean res = false;
        MyListItem parent = item.getParent();

        if(val > 0 && (parent.getChildsCount() == parent.getCheckedChildsCount())){
            List<MyListItem> list = (List<MyListItem>) parent.getData();
            for(MyListItem i : list){
                switch (i.getType()){
                    case SearchListData.FILTER_CATS:
                        catsFilter.put(i, 1);
                        break;
                    case SearchListData.FILTER_INGREDIENTS:
                        ingredientsFilter.put(i, 1);
                        break;
                }
                if(filterButtons.get(i) != null) {
                    removeFilterButton(i);
                }
            }
            res = true;
        }

        if(val < 0 && ((parent.getChildsCount() - parent.getCheckedChildsCount()) == 1)){
            removeFilterButton(parent);
            catsFilter.remove(parent);
            List<MyListItem> list = (List<MyListItem>) parent.getData();
            for(MyListItem i : list){
                switch (i.getType()){
                    case SearchListData.FILTER_CATS:
                        catsFilter.put(i, 1);
                        break;
                    case SearchListData.FILTER_INGREDIENTS:
                        ingredientsFilter.put(i, 1);
                        break;
                }
                addFilterButton(i);
            }
        }

        return res;
    }

    /**
     * Sets the checked state on the whole subtree, depth first. Leaves whose state changed update
     * their parents' counts without adding chips, and items whose parent id is -1 are skipped.
     */
    private void checkListItems(List<MyListItem> list, boolean checked){
        if(list != null){
            for(MyListItem i : list){
                boolean oldChecked = i.getChecked();
                i.setChecked(checked);
                List<MyListItem> sublist = (List<MyListItem>) i.getData();
                checkListItems(sublist, checked);

                if(sublist == null && oldChecked != checked && i.getParentId() != -1) {//Категория 0 уровня
                    setSelectedCountOnParent(i, (checked) ? 1 : -1, false);
                }
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Log.d(CLASS_NAME, "call onChildClick groupPosition:" + groupPosition + " childPosition:" + childPosition + " id:" + id);

        onClick(v);

        return false;
    }


    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d(CLASS_NAME,"call onGroupCollapse " + groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d(CLASS_NAME,"call onGroupExpand " + groupPosition);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        Log.d(CLASS_NAME, "call onGroupClick " + groupPosition + " id:" + id);
        return ((parent.isGroupExpanded(groupPosition))
            ? parent.collapseGroup(groupPosition)
            : parent.expandGroup(groupPosition)
        );
    }


    @Override
    public void onStart(){
        Log.d(CLASS_NAME, "call SearchFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }


    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call SearchFragment.onBackPressed");

        FragmentsManager.restoreBackStack(getClass().getSimpleName());

        return true;
    }

}
