/*
 * Shows the recipes of one category or one menu in a RecyclerView. setDataSet stores the list type
 * and id and loads the matching rows of v_recipes through getDataSet, and onCreateView builds the
 * list on that data. A tap opens the recipe screen through FragmentsManager and counts toward an
 * interstitial ad kept separately per list type. onShow brings the drawer item, the main tab and
 * the action bar title in line with the list shown. getDataSet reads the database through
 * activity, so activity must be set before data is loaded.
 */
package ru.dalnoto.myrecipes.recipes;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.abstracts.MyRecycleViewItemTouchListener;
import ru.dalnoto.myrecipes.classes.Category;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Menu;
import ru.dalnoto.myrecipes.classes.Utility;

public class RecipesListFragment extends MyFragment {

    private final String CLASS_NAME = "RECIPES_LIST_FRAGMENT";
    protected int fragment_idx = FragmentsManager.FRM_RECIPES;


    /**
     * The column holds comma-separated ids; wrapping it in commas makes LIKE match whole ids only:
     * cats "3,12" becomes ",3,12,", which matches "%,12,%" but not "%,2,%".
     */
    private final String SQL_SELECT_CAT_RECIPES = "SELECT * FROM v_recipes WHERE ','||cats||',' LIKE '%,{category_id},%'";

    private final String SQL_SELECT_MENU_RECIPES = "SELECT * FROM v_recipes WHERE ','||menus||',' LIKE '%,{menu_id},%'";
    /**
     * Holds a category id or a menu id depending on list_type; -1 means nothing has been loaded.
     */
    private int cat_id = -1;

    public static final int CATS_LIST = 0;
    public static final int MENU_LIST = 1;
    /**
     * Stays -1 until setDataSet gets a non-negative id; onShow treats any value other than
     * CATS_LIST as a menu list.
     */
    private int list_type = -1;


    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<MyListItem> myDataset = new ArrayList<>();
    /**
     * One tap counter per list type, indexed by CATS_LIST and MENU_LIST.
     */
    private int[] ads_counter = new int[2];

    public RecipesListFragment() {
        this.title_res_id = R.string.begin_list_title;
        this.layout_res_id = R.layout.tab_cats_recipes;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public RecipesRecyclerAdapter getmAdapter() {
        return mAdapter;
    }

    public RecipesRecyclerAdapter setmAdapter(RecipesRecyclerAdapter mAdapter) {
        this.mAdapter = mAdapter;
        return mAdapter;
    }

    public static RecipesListFragment getInstance(){
        // The cast picks the MainActivity overload, so activity stays null.
        return RecipesListFragment.getInstance((MainActivity) null);
    }

    public static RecipesListFragment getInstance(MainActivity activity){
        Bundle args = new Bundle();
        RecipesListFragment fragment = new RecipesListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    public static RecipesListFragment getInstance(MyFragment parent){
        Bundle args = new Bundle();
        RecipesListFragment fragment = new RecipesListFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        Log.d(CLASS_NAME, "call onCreateView rootView:"+rootView);
        // Reset so that taps open a recipe again when the list is shown after returning.
        isBackClicked = false;

        onShow();

        // The view is inflated once and reused when the fragment is shown again.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        // Reloads from the stored type and id; with cat_id still -1 setDataSet changes nothing.
        setDataSet(list_type, cat_id);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipesRecyclerView);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new RecipesRecyclerAdapter(myDataset);
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.addOnItemTouchListener(new MyRecycleViewItemTouchListener(getActivity(), mRecyclerView, new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                Log.d(CLASS_NAME, "call mRecyclerView.onClick position:"+position);
                // After one tap opens a recipe, further taps do nothing until onCreateView resets
                // the flag.
                if (!isBackClicked) {
                    try {
                        JSONObject item = myDataset.get(position).getJson();
                        Log.d(CLASS_NAME, "call onClick " + item.getInt("recipe_id"));

                        // changeContentFragment shows the recipe screen and returns it, and only
                        // then is it given the recipe id.
                        RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                        fragment.setRecipeID(item.getInt("recipe_id"));

                        isBackClicked = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String adm_key;
                    if (list_type == CATS_LIST){
                        adm_key = "CatRecipesList";
                    } else {
                        adm_key = "MenuRecipesList";
                    }

                    // The pre-increment counts this tap first: if getPageAdsCounter returns 3, the
                    // third tap shows the interstitial and the counter goes back to 0. The tap is
                    // counted even when the JSON lookup above failed.
                    if (++ads_counter[list_type] >= activity.adm.getPageAdsCounter(adm_key)){
                        activity.adm.showInterstitial(adm_key, null);
                        ads_counter[list_type] = 0;
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                Log.d(CLASS_NAME, "call onLongClick "+String.valueOf(myDataset.get(position)));
            }
        }));



        return rootView;
    }

    public void setDataSet(int list_type, int item_id){
        Log.d(CLASS_NAME, "call setDataSet list_type:"+list_type+" item_id:"+item_id);
        // A negative id is ignored and the previous list and type stay.
        if (item_id >= 0) {
            this.list_type = list_type;
            this.cat_id = item_id;

            if(myDataset != null) myDataset.clear();

            myDataset = getDataSet(list_type, item_id);
        }
    }

    private ArrayList<MyListItem> getDataSet(int list_type, int item_id){
        Log.d(CLASS_NAME, "call getDataSet list_type:"+list_type+" item_id:"+item_id);

        ArrayList<MyListItem> res = new ArrayList<MyListItem>();
        String sql = "";
        if (list_type == CATS_LIST){
            // The id is an int, so only digits and a minus sign go into the pattern.
            sql = SQL_SELECT_CAT_RECIPES.replace("{category_id}", ""+item_id);
        }
        if (list_type == MENU_LIST){
            sql = SQL_SELECT_MENU_RECIPES.replace("{menu_id}", ""+item_id);
        }
        // The database is reopened through the application object and kept in the db field.
        db = ((MyApplication)activity.getApplicationContext()).dbo.reopenDataBase();
        // SQL-запрос к базе данных
        Cursor cur = db.rawQuery(sql, null);

        cur.getCount();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            MyListItem item = new MyListItem();
            // Each row becomes one JSONObject built from the cursor's current row.
            JSONObject json = Utility.cursorToJSONObject(cur);
            item.setJson(json);

            res.add(item);
            cur.moveToNext();
        }
        cur.close();

        return res;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call onStart");
        super.onStart();

        // Marks this fragment as current in FragmentsManager before the drawer, tab and title are
        // updated.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        Log.d(CLASS_NAME, "call onShow");
        super.onShow();

        // The categories drawer item is checked for both list types.
        MenuItem mi = activity.navigationView.getMenu().findItem(R.id.nav_categories);
        mi.setChecked(true);

        // The categories tab holds category lists and the menus tab menu lists; the tag is set
        // before select so the tab's listener can tell this selection from a user tap.
        TabLayout tl = FragmentsManager.getFragmentTablayout(tab_layout_index);
        int target_tab;
        if (list_type == CATS_LIST){
            target_tab = FragmentsManager.TL_MAIN_CATS;
        } else {
            target_tab = FragmentsManager.TL_MAIN_MENUS;
        }
        if(tl.getSelectedTabPosition() != target_tab){
            tl.getTabAt(target_tab).setTag("NO_CLICK");
            tl.getTabAt(target_tab).select();
        }


        // *** заголовок и т.п.
        if (cat_id > 0) {
            // The tab_menu string is the title only when list_type is neither type; with cat_id 0
            // or -1 the action bar is not changed.
            String title = getString(R.string.tab_menu);
            if (list_type == CATS_LIST) {
                Category category = new Category(activity, cat_id);
                title = category.getJson().optString("name");
            }
            if (list_type == MENU_LIST) {
                Menu menu = new Menu(activity, cat_id);
                title = menu.getJson().optString("name");
            }
            changeActionBar(title);
        }

    }

    @Override
    public boolean onBackPressed(){
        Log.d(CLASS_NAME, "call onBackPressed");
        // Restores the back stack entry kept under this class's simple name, and true is returned.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }


}
