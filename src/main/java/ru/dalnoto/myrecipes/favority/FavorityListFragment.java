/*
 * Lists the favourite recipes in a RecyclerView backed by myDataset. Each onStart marks this
 * fragment as current, refills myDataset from v_recipes through loadDataSet, then runs onShow to
 * check the drawer item and the main tab. A tap maps the adapter position back into myDataset and
 * hands that row's recipe_id to the recipe fragment obtained from FragmentsManager. The view is
 * built once and reused.
 */
package ru.dalnoto.myrecipes.favority;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Utility;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;
import ru.dalnoto.myrecipes.recipes.RecipesRecyclerAdapter;

/**
 * Favourite recipes (fav=1) in a RecyclerView; the list is read again on every start, so a recipe
 * made favourite a moment ago is there. A tap opens the recipe.
 */
public class FavorityListFragment extends MyFragment {

    private final String CLASS_NAME = "FAVORITY_LIST_FRAGMENT";
    /**
     * Passed to FragmentsManager.setCurFragment on every start.
     */
    protected int fragment_idx = FragmentsManager.FRM_FAVORITY;

    private final String SQL_SELECT_FAVORITY_RECIPES = "SELECT * FROM v_recipes WHERE fav=1 ORDER BY title";

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The same list instance is kept in the adapter; it is refilled, never replaced.
     */
    private ArrayList<MyListItem> myDataset = new ArrayList<>();

    public FavorityListFragment() {
        this.title_res_id = R.string.mnu_favority;
        this.layout_res_id = R.layout.tab_favority_list;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static FavorityListFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        FavorityListFragment fragment = new FavorityListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView rootView:" + rootView);
        // The cached rootView means the adapter and touch listener are attached once; building
        // again would add a second listener and report each tap twice.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.favorityRecyclerView);
            // The list's own size does not follow its contents, so adapter updates skip a full
            // relayout.
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter gets myDataset itself, so loadDataSet's clear-and-add is what it shows
            // after updateAdapterData.
            mAdapter = new RecipesRecyclerAdapter(myDataset);
            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.addOnItemTouchListener(new MyRecycleViewItemTouchListener(getActivity(), mRecyclerView, new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    Log.d(CLASS_NAME, "call mRecyclerView.onClick position:" + position);
                    try {
                        // Position indexes myDataset directly, which holds while the adapter shows
                        // the list in the same order; a row without recipe_id makes getInt throw,
                        // and the exception is only printed.
                        JSONObject item = myDataset.get(position).getJson();
                        RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                        // null when the recipe screen is already the current one
                        if (fragment != null) {
                            fragment.setRecipeID(item.getInt("recipe_id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                    // A long press only logs the item.
                    Log.d(CLASS_NAME, "call onLongClick " + myDataset.get(position));
                }
            }));
        }
        return rootView;
    }

    /**
     * Refills the list from v_recipes and redraws it.
     */
    public void loadDataSet() {
        Log.d(CLASS_NAME, "call loadDataSet");
        // Clearing first keeps a recipe no longer favourite from staying in the list.
        myDataset.clear();

        // activity must already be set through getInstance, since the database comes from its
        // application object.
        db = ((MyApplication) activity.getApplicationContext()).dbo.reopenDataBase();
        Cursor cur = db.rawQuery(SQL_SELECT_FAVORITY_RECIPES, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and the list stays empty.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            MyListItem item = new MyListItem();
            item.setJson(Utility.cursorToJSONObject(cur));
            myDataset.add(item);
            cur.moveToNext();
        }
        cur.close();

        // If this runs before onCreateView, mAdapter is still null; the data is kept anyway and
        // the adapter created later reads the same list.
        if (mAdapter != null) mAdapter.updateAdapterData();
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call onStart");
        super.onStart();
        // The fragment is made current before onShow, whose tab select then switches nothing.
        FragmentsManager.setCurFragment(fragment_idx);
        loadDataSet();
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_favority).setChecked(true);
        // The main strip's favourites tab maps to this fragment; selecting it while this fragment is
        // current switches nothing.
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_FAVORITY).select();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed");
        // The back press goes to restoreBackStack keyed by this class's simple name, and true is
        // returned in every case.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }
}
