/*
 * Lists recipes from the local database view v_recipes, newest first, in a RecyclerView, either
 * all of them or only those whose author_id matches the current user's author id. setRecipesFilter
 * stores the mode, builds the WHERE fragment and sets the title. Once the view exists it also
 * reloads the rows into the adapter. onCreateView builds the list only on its first call and
 * reuses rootView afterwards. A tap passes the row's recipe_id to the parent fragment, while a
 * long press only shows a snackbar.
 */
package ru.dalnoto.myrecipes.begin;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import ru.dalnoto.myrecipes.classes.User;
import ru.dalnoto.myrecipes.classes.Utility;
import ru.dalnoto.myrecipes.recipes.RecipesRecyclerAdapter;

public class BeginListFragment extends MyFragment {
    private final String CLASS_NAME = "BEGIN_LIST_FRAGMENT";

    /**
     * Mode values, compared both when building the filter clause and when choosing the tab title.
     */
    public static final int RECIPES_FILTER_ALL = 0;
    public static final int RECIPES_FILTER_MY = 1;
    private RecipesRecyclerAdapter mAdapter;

    public RecipesRecyclerAdapter getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(RecipesRecyclerAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    private ArrayList<MyListItem> myDataset;
    /**
     * The %s receives conds: empty gives "SELECT * FROM v_recipes  ORDER BY dt DESC", and with
     * author id 7 it gives "... WHERE author_id=7 ORDER BY dt DESC".
     */
    private final String SQL_SELECT_RECIPES_LIST = "SELECT * FROM v_recipes %s ORDER BY dt DESC";

    private String conds = "";
    /**
     * -1 means no filter has been chosen yet; the title ternary treats any value other than
     * RECIPES_FILTER_ALL, including -1, as "my recipes", while conds stays empty and all recipes
     * are listed.
     */
    private int  filter_mode = -1;

    {
        layout_res_id = R.layout.tab_begin_recipes;
    }

    /**
     * The parent is kept because the item click handler sends the selected recipe id to it.
     */
    public static BeginListFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        BeginListFragment fragment  = new BeginListFragment();
        fragment.setArguments(args);
        fragment.parent = parent;

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        // The title and tab layout are refreshed on every call, even when the cached rootView is
        // returned unchanged.
        tabTitle = activity.getString( filter_mode == RECIPES_FILTER_ALL
                        ? R.string.begin_list_title : R.string.mnu_my_recipes
                );
        changeActionBar( tabTitle );
        onShow();

        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            ctx = getContext();
            activity.changeTablayout(MainActivity.TABLAYOUT_MAIN);

            // Loads with whatever conds holds now, so a filter set before the view was created
            // already applies here.
            myDataset = getDataSet();

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipeSearchRecyclerView);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mLayoutManager  = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            // specify an adapter
            mAdapter = new RecipesRecyclerAdapter(myDataset);
            mRecyclerView.setAdapter(mAdapter);


            mRecyclerView.addOnItemTouchListener (

                new MyRecycleViewItemTouchListener(getContext(), mRecyclerView ,new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
                    /* обработчик Click по пункту списка */
                    @Override public void onClick(View view, int position) {
                        JSONObject item;

                        try {
                            // position indexes myDataset, which is the same list given to the
                            // adapter (and replaced in both places by setRecipesFilter), so
                            // positions line up with rows.
                            item = myDataset.get(position).getJson();
                            Log.d(CLASS_NAME, "call onClick " + item.getInt("recipe_id"));
                            Snackbar.make(rootView, "onClick рецепт " + item.getInt("recipe_id"), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                            // If the row JSON lacks recipe_id, getInt throws, the exception is
                            // printed and the parent is not told.
                            parent.setSelectedRecipe( item.getInt("recipe_id") );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    /* обработчик LongClick по пункту списка */
                    @Override public void onLongClick(View view, int position) {
                        Log.d(CLASS_NAME, "call onLongClick " + myDataset.get(position));
                        Snackbar.make(rootView, "onLongClick рецепт " + myDataset.get(position), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                })
            );

        }

        return rootView;
    }

    public void setRecipesFilter(int filter_mode){
        this.filter_mode = filter_mode;
        // Any other mode value leaves conds unchanged.
        if ( filter_mode == BeginListFragment.RECIPES_FILTER_ALL) {

            conds = "";

        } else if (filter_mode == BeginListFragment.RECIPES_FILTER_MY) {

            User user = ((MyApplication) getContext().getApplicationContext()).user;

            try {
                // If getInt throws, conds keeps its previous value, so the old filter stays in
                // effect.
                conds = "WHERE author_id=" + user.getData().getInt("user_author_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        tabTitle = activity.getString( filter_mode == RECIPES_FILTER_ALL
                        ? R.string.begin_list_title : R.string.mnu_my_recipes
                );
        changeActionBar( tabTitle );

        // myDataset is null until onCreateView has run; before that only conds and the title
        // change, and the first load picks up the filter.
        if ( myDataset != null ) {
            myDataset = getDataSet();
            mAdapter.setmDataset(myDataset);
            mAdapter.updateAdapterData();
        }

    }

    /**
     * Формирование списка рецептов по текущему фильтру
     */
    public ArrayList<MyListItem> getDataSet() {
        ArrayList<MyListItem> res = new ArrayList<MyListItem>();

        String sql = String.format(SQL_SELECT_RECIPES_LIST, conds);

        // The reopened database is stored in the inherited db field and queried right away.
        db = ((MyApplication) getContext().getApplicationContext())
                .dbo
                .reopenDataBase();

        Cursor cur = db.rawQuery(sql, null);

        cur.getCount();

        // On an empty result moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check yields an empty list instead of reading a missing row.
        cur.moveToFirst();
        if (!cur.isAfterLast()) {
            do {
                MyListItem item = new MyListItem();
                // Each row becomes a JSON object; the click handler later reads recipe_id from it.
                JSONObject json = Utility.cursorToJSONObject(cur);
                item.setJson(json);

                res.add(item);
            } while (cur.moveToNext());
        }
        cur.close();
        return res;
    }

    public void activateSearchPane( boolean activate ){
        if ( rootView != null ) {
            // The pane is looked up on each call; before the view exists the call does nothing.
            View search_pane = rootView.findViewById(R.id.sliding_pane_layout);

            search_pane.setVisibility(activate?View.VISIBLE:View.GONE);
        }
    }


    /**
     * Called from onCreateView on every call, so returning to this fragment restores the main tab
     * layout and its title.
     */
    @Override
    public void onShow() {
        ((MainActivity)getContext()).changeTablayout(MainActivity.TABLAYOUT_MAIN);
        changeActionBar( tabTitle );
    }

}
