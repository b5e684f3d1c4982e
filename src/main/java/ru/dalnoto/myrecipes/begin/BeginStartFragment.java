/*
 * Home tab: shows one recipe card plus a random fact. The recipe id comes from the settings record
 * settings_popular_recipe; when that is zero or less, a random recipe is used. Tapping the card
 * opens the recipe fragment through FragmentsManager with that id. The chevron fetches another
 * fact, passing the comma-separated ids already shown to Fact.getRandomFact. A back press restores
 * the back stack by this class's simple name and consumes the event.
 */
package ru.dalnoto.myrecipes.begin;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.Fact;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Recipe;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.classes.Utility;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;

public class BeginStartFragment extends MyFragment {
    private final String CLASS_NAME = "BEGIN_START_FRAGMENT";

    /**
     * Registered with FragmentsManager as the current fragment in onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_BEGIN;
    private Fact fact;

    /**
     * Comma-separated ids of facts already shown, such as "3,8,12"; cleared when getRandomFact
     * returns a negative id.
     */
    private String showed_fact_ids = "";

    /**
     * Stays 0 until onCreateView reads the settings; the card click handler reads this field at
     * click time.
     */
    private int recipe_id = 0;

    public static BeginStartFragment getInstance() {
        // The cast picks the MainActivity overload; a bare null would match both single-argument
        // overloads and not compile.
        return getInstance((MainActivity) null );
    }

    public static BeginStartFragment getInstance( MainActivity activity ) {
        Bundle args = new Bundle();
        BeginStartFragment fragment  = new BeginStartFragment();
        fragment.setArguments(args);
        fragment.activity = activity;

        return fragment;
    }


    public static BeginStartFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        BeginStartFragment fragment  = new BeginStartFragment();
        fragment.setArguments(args);
        fragment.parent = parent;

        return fragment;
    }


    {
        // Set in an instance initializer, so title, layout and tab layout index are in place
        // before any lifecycle callback.
        title_res_id = R.string.tab_home;
        layout_res_id = R.layout.tab_begin_start;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    /**
     * Kept as a field so getNextRandomFact can update the text after onCreateView returns.
     */
    TextView txtFactDescription;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onShow();

        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            // Must be created before the chevron can be clicked and before the getNextRandomFact
            // call below, both of which use fact.
            fact = new Fact(activity);

            ImageView imgRecipeImage = (ImageView) rootView.findViewById(R.id.imgRecipeImage);

            TextView txtRecipeComentCount = (TextView) rootView.findViewById(R.id.txtRecipeComentCount);
            TextView txtPopularRicipeTitle = (TextView) rootView.findViewById(R.id.txtPopularRicipeTitle);
            TextView txtRecipeTime = (TextView) rootView.findViewById(R.id.txtRecipeTime);
            TextView txtRecipeIngredients = (TextView) rootView.findViewById(R.id.txtRecipeIngredients);
            TextView txtRecipeCaloric = (TextView) rootView.findViewById(R.id.txtRecipeCaloric);

            txtFactDescription = (TextView) rootView.findViewById(R.id.txtFactDescription);

            ImageView imgChevronRight = (ImageView) rootView.findViewById(R.id.imgChevronRight);
            imgChevronRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call imgChevronRight.onClick");
                    getNextRandomFact();
                }
            });

            Settings settings = new Settings(activity);
            // The record must hold an integer string; a value of zero or less, such as 0, means no
            // popular recipe is set.
            recipe_id = Integer.parseInt( settings.getRecord("settings_popular_recipe") );
            if ( recipe_id <= 0 ) {
                recipe_id = new Recipe(activity).getRandomRecipeId();
            }

            Recipe recipe = new Recipe(activity, recipe_id);

            // Any exception while filling the card is printed, and the fields not yet set keep
            // their layout values.
            try {

                String imgurl = recipe.getJson().optString("imgUrl");
                // Picasso shows the placeholder while loading and the error drawable if the load
                // fails; fit and centerCrop scale the image to the view.
                Picasso.with(getActivity())
                        .load( imgurl )
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.alert)
                        .error(R.drawable.recipe)
                        .into(imgRecipeImage);

                txtRecipeComentCount.setText( Integer.toString( recipe.getCommentsCount(Recipe.COMMENTS_SORT_BY_DATE, 0)  ) );

                // The recipe's duration in minutes is turned into display text by Utility.
                String text_dur = Utility.minutesToSring(recipe.getJson().optInt("duration")) ;


                txtPopularRicipeTitle.setText( recipe.getJson().optString("title") );
                txtRecipeTime.setText( text_dur );

                // The ingredient count is the size of the recipe's composition.
                txtRecipeIngredients.setText( Integer.toString( recipe.getComposition().size() ) );
                txtRecipeCaloric.setText( recipe.getJson().optString("caloric") + " " + getString(R.string.textKkal) );

            } catch (Exception e) {
                e.printStackTrace();
            }

            ConstraintLayout incPopularRecipe = (ConstraintLayout) rootView.findViewById(R.id.incPopularRecipe);
            incPopularRecipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // FRM_RECIPE is passed to FragmentsManager; the result is null-checked before
                    // the recipe id is set.
                    RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                    if ( fragment != null ) {
                        fragment.setRecipeID( recipe_id );
                    }
                }
            });


            // Shows the first fact once the text view and fact exist; later facts come only from
            // the chevron.
            getNextRandomFact();

        }


        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call BeginStartFragment.onStart");
        super.onStart();
        // Marks this fragment as current on every start, then reapplies menu and tab selection.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();

        // Requires activity to be non-null, since its navigation view is read here.
        activity.navigationView.getMenu().findItem(R.id.nav_begin).setChecked(true);
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_BEGIN).select();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call BeginStartFragment.onBackPressed");

        // Returning true tells the caller the back press was handled here.
        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());

        return true;
    }


    private void getNextRandomFact(){
        Log.d(CLASS_NAME, "call getNextRandomFact");
        int fact_id = -1;

        // when all facts have been shown, reset the list and retry
        for( int max_retr = 10; max_retr >= 0; max_retr--) {
            fact_id = fact.getRandomFact( showed_fact_ids );
            if ( fact_id < 0 ) {
                showed_fact_ids = "";
            } else {
                showed_fact_ids += (showed_fact_ids.isEmpty() ? "" : ",") + fact_id;
            }

            if ( fact_id >= 0 ) {
                break;
            }
        }

        // Shows whatever description fact holds after the loop, even if every attempt returned a
        // negative id.
        txtFactDescription.setText( fact.getDescr() );

    }

}
