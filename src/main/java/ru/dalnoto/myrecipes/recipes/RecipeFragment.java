/*
 * Shows one recipe as a scrolling detail screen. The screen covers the photo, author, nutrition
 * info, ingredients scaled by portions, cooking steps, the user's own notes and comment, rating
 * buttons and a paged list of other users' comments. Call setRecipeID before the fragment is
 * shown. onCreateView then builds a Recipe for that id with the shared client, fills or reuses the
 * cached rootView, and wires every click listener. The listeners share the fields recipe,
 * portions, curCommentsPage and curCommentsPagesCount, and they change the recipe and the server
 * through Recipe methods. onStart reports the view once per recipe id and runs a one-shot
 * onStartRunnable. The login flow uses that runnable to replay a rate given before login.
 */
package ru.dalnoto.myrecipes.recipes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall;
import com.squareup.picasso.Picasso;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Recipe;
import ru.dalnoto.myrecipes.classes.Shopping;
import ru.dalnoto.myrecipes.classes.Utility;
import ru.dalnoto.myrecipes.profile.LoginFragment;
import ru.dalnoto.myrecipes.utils.Network;

public class RecipeFragment extends MyFragment {
    /**
     * Log tag passed to every Log.d call in this class.
     */
    private final String CLASS_NAME = "RECIPE_FRAGMENT";
    /**
     * Length in milliseconds of each half of the comments fade, so one hide-and-show cycle in
     * hideAndShowCommentsBlock takes about 300 ms.
     */
    private final int FADE_ANIM_DURATION = 150;
    /**
     * Id of the recipe to show; onCreateView builds the Recipe from it and onStart sends it with
     * the view statistics.
     */
    private int recipe_id;
    /**
     * Index handed to FragmentsManager.setCurFragment in onStart, marking this screen as the
     * current one.
     */
    protected int fragment_idx = FragmentsManager.FRM_RECIPE;
    /**
     * Replaced by a new Recipe on every onCreateView; every handler below reads and updates the
     * recipe through this field, not through a captured local.
     */
    public Recipe recipe;

    private ScrollView scrollView;

    private ImageView iconBigLike, iconBigDislike;
    private CheckBox chkAllChecker;
    private TextView txtPortionsCount;
    private TextView txtPortions;
    private TextView txtNotesText;
    private TextView txtMyComment;
    private Button addCommentButton;
    private ImageView imgMyCommentDelete;
    private ImageView imgMyCommentEdit;
    private TextView txtLike;
    private TextView txtDislike;
    private Button addNotesButton;
    private ImageView iconFavority;
    /**
     * Portion count now on screen; it starts from the recipe's "portions" value (1 if absent), the
     * minus button never takes it below 1 and the plus button never above 10.
     */
    private int portions;
    private Spinner spinnerUseful;
    private TabLayout tl;
    private TabLayout.OnTabSelectedListener tabListener;
    /**
     * Zero-based index of the comments page shown; txtPaqeNumber displays it plus one.
     */
    private int curCommentsPage = 0;
    /**
     * Number of comment pages for the current sort, refreshed by each createCommentsBlock call and
     * used as the upper bound of the Next button.
     */
    private int curCommentsPagesCount = 0;
    /**
     * Set once the view of the current recipe_id has been reported; setRecipeID clears it so each
     * newly chosen recipe is reported once.
     */
    private boolean isOpenStatSended = false;
    /**
     * One-shot action run at the end of onStart and then cleared; the after-login flow in
     * setRecipeMyRate stores the pending rate here.
     */
    private Runnable onStartRunnable;
    private NativeAdLoader mNativeAdLoader;
    /**
     * Banner view that bindNativeAd fills and makes visible.
     */
    private NativeBannerView mNativeBannerView;

    public Runnable getOnStartRunnable() {
        return onStartRunnable;
    }

    /**
     * The login replay in setRecipeMyRate uses this to queue the rate on the freshly opened recipe
     * fragment.
     */
    public void setOnStartRunnable(Runnable onStartRunnable) {
        this.onStartRunnable = onStartRunnable;
    }

    /**
     * Factory that leaves the activity field null; it delegates to the MainActivity overload with
     * a typed null so the call is not ambiguous between the two overloads.
     */
    public static RecipeFragment getInstance() {
        return getInstance((MainActivity) null);
    }
    /**
     * Stores the activity directly on the new fragment with empty arguments; nothing is passed
     * through the Bundle, so the recipe id must still be set with setRecipeID.
     */
    public static RecipeFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        RecipeFragment fragment = new RecipeFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Owning fragment, set only by the MyFragment factory below.
     */
    private MyFragment parent;
    public static RecipeFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        RecipeFragment fragment = new RecipeFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    /**
     * Lets anonymous listeners and runnables pass this fragment as a dialog parent, where a plain
     * this would be the anonymous object.
     */
    public RecipeFragment getThis() {return this ;}

    /**
     * Must run before onCreateView, which reads recipe_id to load the recipe; it also re-arms the
     * one-time view statistics.
     */
    public void setRecipeID(int recipe_id) {
        this.recipe_id = recipe_id;
        this.isOpenStatSended = false;
    }

    /**
     * Sets the title string, the layout and the shared TabLayout index that onCreateView later
     * uses to fetch the tab strip.
     */
    public RecipeFragment() {
        super();
        title_res_id = R.string.recipeTitle;
        layout_res_id = R.layout.recipe;
        tab_layout_index = FragmentsManager.TL_RECIPE;
    }


    /**
     * Builds the whole screen: it reuses rootView if it exists, loads a fresh Recipe, fills each
     * block, and attaches listeners that read the recipe field and portions at click time. Because
     * the view can be reused, every visibility here is set in both branches, and the blocks built
     * into containers clear them first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView");
        // Re-arms the tab 0 handler so that selecting the first tab can trigger onBackPressed once
        // per showing.
        isBackClicked = false;
        onShow();
        // The inflated view is cached, so a second call only rebinds data and listeners to the
        // existing views.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
        ImageView imgAuthor = (ImageView) rootView.findViewById(R.id.imgAuthor);
        TextView txtAuthor = (TextView) rootView.findViewById(R.id.txtAuthor);
        TextView txtRecipeName = (TextView) rootView.findViewById(R.id.recipe_name);
        TextView txtMessagesCount = (TextView) rootView.findViewById(R.id.txtMessagesCount);
        this.txtLike = (TextView) rootView.findViewById(R.id.txtLike);
        this.txtDislike = (TextView) rootView.findViewById(R.id.txtDislike);
        TextView txtRecipeDuration = (TextView) rootView.findViewById(R.id.txtRecipeDur);
        iconFavority = (ImageView) rootView.findViewById(R.id.iconFavority);
        ImageView iconShare = (ImageView) rootView.findViewById(R.id.iconShare);
        TextView txtMenu = (TextView) rootView.findViewById(R.id.txtMenu);

        TextView txtRecipeAppliance = (TextView) rootView.findViewById(R.id.txtRecipeAppliance);
        TextView txtRecipeDescription = (TextView) rootView.findViewById(R.id.txtRecipeDescription);


        // The tab listener below replaces the one an earlier onCreateView added to this shared
        // TabLayout.
        tl = FragmentsManager.getFragmentTablayout(this.tab_layout_index);

        scrollView = (ScrollView)rootView.findViewById(R.id.recipeScrollView);

        // The recipe is built from the id and the client is attached before any JSON, comment,
        // composition or cooking data is read from it.
        recipe = new Recipe(getActivity(),this.recipe_id);
        recipe.setClient(client);
        JSONObject json = recipe.getJson();
        // optString yields an empty string when there is no comment, and
        // showRecipeMyCommentControls treats that as no comment and shows the add button.
        String comment = recipe.getMycomment().optString("comment");
        // A missing "myrate" counts as 0, so neither like nor dislike icon is shown filled.
        int rate = recipe.getJson().optInt("myrate",0);
        this.portions = json.optInt("portions", 1);
        String description = recipe.getJson().optString("descr");


        ImageView iconMessage = (ImageView) rootView.findViewById(R.id.iconMessage);
        iconMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks the views up again at click time instead of capturing locals, so the click
                // works on whatever rootView holds.
                ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.recipeScrollView);
                View target = rootView.findViewById(R.id.clCommentsBlock);

                scrollToView(scrollView, target);
            }
        });

        try {
            // getString throws JSONException when "imgUrl" is absent; the catch only logs, so the
            // photo view keeps whatever it last showed.
            String imgurl = json.getString("imgUrl");
            Picasso picasso = Picasso.with(getActivity());
            picasso.load(imgurl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.no_connection)
                    .error(R.drawable.no_connection)
                    .into(imgPhoto);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            // The avatar is cropped to a circle; a failed load shows a fallback drawable instead
            // of the placeholder.
            String avatarUrl= json.getString("avatar");
            Picasso.with(getActivity())
                    .load(avatarUrl)
                    .fit()
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.alert)
                    .error(R.drawable.avatar3)
                    .into(imgAuthor);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Spinner spinnerDoze = (Spinner) rootView.findViewById(R.id.spinnerDoze);
        // Position 0 shows values per portion and any other position shows them per 100 g, as
        // computed in showCaloricInfo.
        spinnerDoze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showCaloricInfo(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Fills the nutrition lines at once from the spinner's current position, so the text is
        // present before the user touches the spinner.
        showCaloricInfo(spinnerDoze.getSelectedItemPosition());


        iconBigLike = (ImageView) rootView.findViewById(R.id.iconBigLike);
        iconBigDislike = (ImageView) rootView.findViewById(R.id.iconBigDislike);
        // Sets the like/dislike icons from the user's stored rate: 1, -1 or 0.
        setRateIconsValue(rate);
        // All these lookups share one try, so a missing key such as "rlike" skips every later
        // setter in the block, including the favourite icon, menu types and appliance.
        try {
            txtAuthor.setText(json.getString("author"));
            txtRecipeName.setText(json.getString("title"));
            txtMessagesCount.setText(json.getString("commentCount"));
            txtLike.setText(json.getString("rlike"));
            txtDislike.setText(json.getString("rdislike"));
            // Duration is stored in minutes and turned into display text by
            // Utility.minutesToSring.
            String text_dur = Utility.minutesToSring(json.getInt("duration")) ;
            txtRecipeDuration.setText(text_dur);
            updateFavorityView();
            txtMenu.setText(recipe.loadMenuTypes());
            String appl = recipe.loadAppliance();
            // The appliance text and its icon are shown or hidden together.
            if (!appl.isEmpty()) {
                txtRecipeAppliance.setText(appl);
                txtRecipeAppliance.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.iconRecipeAppliance).setVisibility(View.VISIBLE);
            } else {
                ImageView iconRecipeAppliance = (ImageView) rootView.findViewById(R.id.iconRecipeAppliance);
                iconRecipeAppliance.setVisibility(View.GONE);
                txtRecipeAppliance.setVisibility(View.GONE);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (!description.isEmpty()) {
            txtRecipeDescription.setText(description);
            txtRecipeDescription.setVisibility(View.VISIBLE);
        } else {
            txtRecipeDescription.setVisibility(View.GONE);
        }

        iconFavority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // flag is true when "fav" is 0, so a click adds a non-favourite and removes a
                    // favourite; the icon is then redrawn from recipe.getJson() and the snackbar
                    // colour follows the same flag.
                    boolean flag = json.getInt("fav") == 0;
                    recipe.updateFavority(flag);
                    updateFavorityView();
                    Utility.showSnackbar(view, flag ? getString(R.string.recipeAddToFavority) : getString(R.string.recipeDelFromFavority),
                            getResources().getColor(flag ? R.color.colorGreen1 : R.color.colorAccent));
                } catch (JSONException e1) {
                            e1.printStackTrace();
                }
            }
        });

        iconShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The multiplier matches the one used on screen, so the shared text lists the
                // scaled amounts; for example 6 portions on screen of a 4-portion recipe gives
                // 1.5.
                int orig_portions = recipe.getJson().optInt("portions");
                float mult = (float) portions / orig_portions;  // Множитель ингредиентов
                String title    = getString(R.string.recipeShareViaTitle);
                String subject  = String.format(getString(R.string.recipeShareSubject), json.optString("title"));
                String shareBody= recipe.createShareBodyText(mult);
                // The body is built as HTML and reduced to plain text before it is handed to the
                // share intent.
                shareBody       = Html.fromHtml(shareBody).toString();
                Utility.share(activity, title, subject, shareBody);
            }
        });


        iconBigLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A like is sent as rate 1 and a dislike as -1; setRecipeMyRate ignores a click
                // that repeats the current rate.
                setRecipeMyRate(1);
            }
        });

        iconBigDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRecipeMyRate(-1);
            }
        });

        final ListView lv = (ListView) rootView.findViewById(R.id.listIngredients);
        // A row checkbox click updates both the adapter's item at that position and the recipe's
        // composition item at the same index, keeping the two lists in step.
        RecipeIngredientsAdapter ria =  new RecipeIngredientsAdapter(getActivity(), new RecipeIngredientsAdapterListener() {
            @Override
            public void onClick(View view, int position) {
                CheckBox checkBox = (CheckBox) view;
                RecipeIngredientsAdapter ria = (RecipeIngredientsAdapter)lv.getAdapter();
                ArrayList<MyListItem> data = ria.getData();
                data.get(position).setChecked(checkBox.isChecked());
                recipe.checkCompositionItem(position, checkBox.isChecked());
            }
        });
        // clone gives the adapter its own list object, but it is a shallow copy, so the MyListItem
        // objects are the same ones the recipe holds.
        ria.setData((ArrayList)recipe.getComposition().clone());
        lv.setAdapter(ria);
        // Gives the ListView the full height of its rows so it sits inside the ScrollView without
        // scrolling on its own.
        Utility.setListViewHeightBasedOnChildren(lv);

        chkAllChecker = (CheckBox) rootView.findViewById(R.id.chkAllChecker);
        chkAllChecker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the master checkbox state to each row's checkbox that the ListView holds
                // as a child, and to the recipe composition item with the same index.
                for (int i = 0; i < lv.getChildCount(); i++) {
                    CheckBox checkBox = (CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox);
                    checkBox.setChecked(((CheckBox) view).isChecked());
                    recipe.checkCompositionItem(i, ((CheckBox) view).isChecked());
                }
            }
        });
        // The master checkbox starts unchecked on every build, including when rootView is reused.
        chkAllChecker.setChecked(false);

        Button addToCartButton = (Button) rootView.findViewById(R.id.addToCartButton);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIngredientsToShoppingList(lv);
            }
        });


        txtPortionsCount = (TextView) rootView.findViewById(R.id.txtPortionsCount);
        txtPortionsCount.setText(Integer.toString(portions));

        txtPortions = (TextView) rootView.findViewById(R.id.txtPortions);
        // getQuantityString picks the plural form of the word for this count and formats the count
        // into it.
        String quantity = getResources().getQuantityString(R.plurals.portion_plurals, this.portions, this.portions);
        txtPortions.setText(quantity);


        ImageView iconDecPortion = (ImageView) rootView.findViewById(R.id.iconDecPortion);
        ImageView iconIncPortion = (ImageView) rootView.findViewById(R.id.iconIncPortion);
        iconDecPortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.recipeDecPortion), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // At 1 portion the count stays 1, but the label and ingredient amounts are still
                // recomputed.
                if (portions-1 > 0) {portions--;}
                txtPortionsCount.setText(Integer.toString(portions));
                // Rescales every ingredient by portions divided by the recipe's original portions.
                recalcIngredients(portions, lv);
                String quantity = getResources().getQuantityString(R.plurals.portion_plurals, portions, portions);
                txtPortions.setText(quantity);

            }
        });
        iconIncPortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.recipeIncPortion), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // At 10 portions the count stays 10; a recipe that starts above 10 can only be
                // lowered.
                if (portions+1 <= 10) {portions++;}
                txtPortionsCount.setText(Integer.toString(portions));
                recalcIngredients(portions, lv);

                String quantity = getResources().getQuantityString(R.plurals.portion_plurals, portions, portions);
                txtPortions.setText(quantity);
            }
        });

        // Rebuilds the cooking steps into lnCooking from recipe.getCooking().
        createCookingBlock();

        Button startCookingButton = (Button) rootView.findViewById(R.id.startCookingButton);
        startCookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start cooking button only shows a fixed snackbar.
                Snackbar.make(view, "Клик по startCookingButton", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        ImageView iconEditNotes = (ImageView) rootView.findViewById(R.id.imageEditNotes);
        iconEditNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });
        this.addNotesButton = (Button) rootView.findViewById(R.id.addNotesButton);
        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });
        this.txtNotesText = (TextView) rootView.findViewById(R.id.txtNotesText);
        try {
            // optString gives an empty string when there are no notes, and then the add button is
            // shown.
            String notes = json.optString("notes");
            // The reused rootView may still show the notes of the recipe opened before.
            addNotesButton.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
            txtNotesText.setText(notes);
        }catch (Exception e) {
            e.printStackTrace();
        }

        txtNotesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });

        this.imgMyCommentDelete = (ImageView) rootView.findViewById(R.id.imgMyCommentDelete);
        imgMyCommentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecipeMyComment();
            }
        });
        this.imgMyCommentEdit = (ImageView) rootView.findViewById(R.id.imgMyCommentEdit);
        imgMyCommentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        this.addCommentButton = (Button) rootView.findViewById(R.id.addCommentButton);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        this.txtMyComment = (TextView) rootView.findViewById(R.id.txtMyComment);
        txtMyComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        // Sets the comment text and the add, edit and delete controls from the stored comment.
        showRecipeMyCommentControls(comment);

        spinnerUseful = (Spinner) rootView.findViewById(R.id.spinnerUseful);
        spinnerUseful.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the sort order goes back to the first page before the comments are
                // rebuilt with a fade.
                curCommentsPage = 0;
                hideAndShowCommentsBlock();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Runs after spinnerUseful is assigned, because createCommentsBlock reads its position to
        // pick the sort order.
        createCommentsBlock();

        Button btnCommentNavPrev = (Button) rootView.findViewById(R.id.btnCommentNavPrev);
        btnCommentNavPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous stops at page 0; on page 0 the click does nothing.
                int topage = curCommentsPage - 1;
                if (topage >= 0) {
                    curCommentsPage = topage;
                    hideAndShowCommentsBlock();
                }

            }
        });
        Button btnCommentNavNext = (Button) rootView.findViewById(R.id.btnCommentNavNext);
        btnCommentNavNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next stops at the last page, curCommentsPagesCount minus one.
                int topage = curCommentsPage + 1;
                if (topage < curCommentsPagesCount) {
                    curCommentsPage = topage;
                    hideAndShowCommentsBlock();
                }
            }
        });

        tl.removeOnTabSelectedListener(tabListener);
        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabSelected tab:" + tab.getText() + " position:" + tab.getPosition());
                // Tab 0 acts as Back: isBackClicked makes it fire once, and the scroll is reset so
                // a reused view opens at the top.
                if (tab.getPosition() == 0 && !isBackClicked) {
                    onBackPressed();
                    isBackClicked = true;
                    scrollView.scrollTo(0, 0);
                } else if (tab.getPosition() == 1) {
                    View target = rootView.findViewById(R.id.clPhotoBlock);
                    scrollToView(scrollView, target);
                } else if (tab.getPosition() == 2) {
                    View target = rootView.findViewById(R.id.clIngredientsBlock);
                    scrollToView(scrollView, target);
                } else if (tab.getPosition() == 3) {
                    View target = rootView.findViewById(R.id.clCookingBlock);
                    scrollToView(scrollView, target);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab already selected repeats its action, so the user can scroll back
                // to the same block.
                onTabSelected(tab);
            }
        };
        tl.addOnTabSelectedListener(tabListener);

        Log.d(CLASS_NAME, "NATIVE BLOCK");
        // The activity's ad helper fills the native ad views in the layout under the "RecipeTop"
        // placement.
        activity.adm.showNativeAd("RecipeTop", rootView.findViewById(R.id.native_template),
                                                        rootView.findViewById(R.id.native_ad_view_app_wall),
                                                        rootView.findViewById(R.id.appodeal_media_view_content));
        return rootView;
    }

    /**
     * Attaches a listener that only logs open, close and leave-app events, then puts the ad into
     * mNativeBannerView and makes the banner visible.
     */
    private void bindNativeAd(NativeGenericAd nativeAd) {
        nativeAd.setAdEventListener(new NativeAdEventListener() {
            @Override
            public void onAdClosed() {
                Log.d(CLASS_NAME, "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(CLASS_NAME, "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.d(CLASS_NAME, "onAdOpened");
            }
        });
        mNativeBannerView.setAd(nativeAd);
        mNativeBannerView.setVisibility(View.VISIBLE);
    }

    private int mNativeCounter = 0;
    /**
     * Takes the first native ad from Appodeal.getNativeAds(1) and shows a debug snackbar with a
     * running counter and the ad title.
     */
    public void showNativeAd(){
        NativeAd nativeAd = Appodeal.getNativeAds(1).get(0);
        Utility.showSnackbar(rootView,   mNativeCounter++ + " " + nativeAd.getTitle(), Color.BLUE);
        if (nativeAd != null) {
            // The app-wall and media views are looked up in the activity rather than in rootView.
            NativeAdViewAppWall nav_aw = (NativeAdViewAppWall) activity.findViewById(R.id.native_ad_view_app_wall);
            nav_aw.setNativeAd(nativeAd);
            NativeMediaView nativeMediaView = (NativeMediaView) activity.findViewById(R.id.appodeal_media_view_content);
            // A video ad is bound to the media view; otherwise the media view is hidden so it
            // takes no space.
            if (nativeAd.containsVideo()) {
                nativeAd.setNativeMediaView(nativeMediaView);
            } else {
                nativeMediaView.setVisibility(View.GONE);
            }
            // Registers the app-wall view for clicks and impressions before it is made visible.
            nativeAd.registerViewForInteraction(nav_aw);
            nav_aw.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Добавление / изменение оценки рецепта
     * @param rate
     */
    public void setRecipeMyRate(final int rate) {
        Log.d(CLASS_NAME, "call setRecipeMyRate rate:" + rate);
        // Offline, only a toast is shown; nothing is sent and the icons do not change.
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(getString(R.string.needInetConnection), getResources().getColor(R.color.colorAccent));
        }
        else {

            // The confirming snackbar appears only for a logged-in user and a non-zero rate, and
            // it shows even when the rate is unchanged.
            if (client.getUserID() > 0 && rate != 0) {
                Utility.showSnackbar(rootView, getString(rate > 0 ? R.string.recipeMyCommentSetLike : R.string.recipeMyCommentSetDisLike),
                        getResources().getColor(rate > 0 ? R.color.colorGreen1 : R.color.colorAccent));
            }
            // Repeating the current rate does nothing further, so pressing like twice sends one
            // request.
            if (recipe.getJson().optInt("myrate") != rate) {
                // A user id below 0 means not logged in. The rate is kept in the anonymous
                // Runnable by init(), and after login that Runnable reopens FRM_RECIPE and replays
                // the rate through onStartRunnable in onStart.
                if (client.getUserID() < 0) {
                    // The cancel action is null, so Cancel only closes the dialog and the rate is
                    // dropped.
                    showNeedLogin(R.string.needLoginMessage, new Runnable() {
                        @Override
                        public void run() {
                            LoginFragment fragment_login = (LoginFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN, false);
                            Runnable afterLoginRun = new Runnable() {
                                int val;

                                @Override
                                public void run() {
                                    final RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                                    fragment.setOnStartRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs from the new fragment's onStart, after login,
                                            // with the rate captured through init.
                                            fragment.setRecipeMyRate(val);
                                        }
                                    });
                                }
                                public Runnable init(int val){
                                    this.val = val;
                                    return this;
                                }
                            }.init(rate);
                            fragment_login.setAfterLoginRun(afterLoginRun);
                        }
                    }, null);
                } else {
                    // For a logged-in user the rate is sent at once, and the icons are switched
                    // before the server answers.
                    recipe.setRecipeMyRate(rate, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.d(CLASS_NAME, "call recipe.setRecipeMyRate.onResponse:" + s);
                            try {
                                JSONObject data = new JSONObject(s);
                                // The server returns the new like and dislike totals; optInt gives
                                // 0 for a missing field, so a partial answer shows 0.
                                recipe.updateRecipeRates(data.optInt("new_rlike"), data.optInt("new_rdislike"));
                                txtLike.setText(Integer.toString(data.optInt("new_rlike")));
                                txtDislike.setText(Integer.toString(data.optInt("new_rdislike")));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    setRateIconsValue(rate);
                }
            }
        }
    }

    /**
     * Показ предупреждения о необходимости залогиниться
     * @param message_res_id
     * @param runOkButton
     * @param cancelButton
     */
    private void showNeedLogin (int message_res_id, final Runnable runOkButton, final Runnable cancelButton) {
        // Shows a dialog that cannot be dismissed by tapping outside; each button closes it and
        // then runs its runnable if one was given.
        Log.d(CLASS_NAME, "call showNeedLogin");
        AlertDialog.Builder   builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warningAlerTitle))
                .setMessage(activity.getString(message_res_id))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.needLoginCancelButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (cancelButton != null) {cancelButton.run();}
                            }
                        })
                .setPositiveButton(getString(R.string.needLoginOkButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(CLASS_NAME, "Cancel btn");
                                dialog.cancel();
                                if (runOkButton != null) {runOkButton.run();}
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Добавление выбранных ингредиентов в список продуктов для покупок
     * @param lv
     */
    public void addIngredientsToShoppingList (final ListView lv) {
        // Walks the adapter's items and adds each checked one to the shopping list with the recipe
        // id and the current portion count.
        Log.d(CLASS_NAME, "call addIngredientsToShoppingList");
        int count = 0;
        Shopping shopping = new Shopping(activity);
        RecipeIngredientsAdapter ria = (RecipeIngredientsAdapter)lv.getAdapter();
        for (MyListItem item : ria.getData()) {
            if (item.getChecked()) {
                Log.d(CLASS_NAME, "ADD "+item.getTitle());
                shopping.addIngredient(recipe.getRecipeID(), this.portions, item);
                count++;
            }
        }
        ria.getMult();
        // With no item checked, an error toast is shown instead of the confirmation snackbar.
        if (count == 0) {
            Utility.showToast(getString(R.string.recipeErrorNoSelectedIngredients), getResources().getColor(R.color.colorAccent));
        } else {
            Utility.showSnackbar(rootView, getString(R.string.recipeIngredientsAdded), getResources().getColor(R.color.colorGreen1));
        }
    }

    /**
     * Пересчет ингридиентов на введенное число порция
     * @param portions
     * @param lv
     */
    private void recalcIngredients (int portions, final ListView lv) {
        // The factor is the chosen portions over the original portions, for example 2 of 4 gives
        // 0.5; if "portions" is missing, getInt throws and the amounts stay as they were.
        Log.d(CLASS_NAME, "call recalcIngredients portions:" + portions);
        try {
            int orig_portions = recipe.getJson().getInt("portions");
            RecipeIngredientsAdapter ria = (RecipeIngredientsAdapter)lv.getAdapter();
            ria.recalcIngredients((float)portions/orig_portions);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Показ окна редактирования заметки
     */
    public void editNotes() {
        // Opens the notes dialog with this fragment set as its parent.
        Log.d(CLASS_NAME, "call editNotes");
        RecipeNotesDialogFragment dialog = new RecipeNotesDialogFragment();
        dialog.setParent(getThis());
        dialog.show(getActivity().getSupportFragmentManager(), "NotesDialog");
    }

    /**
     * Добавление/изменение собственного комментария к рецепту
     */
    public void editMyComment() {
        Log.d(CLASS_NAME, "call editMyComment");
        // Offline, only a toast is shown and no dialog opens.
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(getString(R.string.needInetConnection), getResources().getColor(R.color.colorAccent));
        } else {
            // A user id below 0 means not logged in: confirming the dialog opens the login screen,
            // and after login the recipe screen is reopened and the comment dialog is shown.
            if (client.getUserID() < 0) {
                showNeedLogin(R.string.needLoginMessage, new Runnable() {
                    @Override
                    public void run() {
                        LoginFragment fragment_login = (LoginFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN,false);
                        Runnable afterLoginRun = new Runnable() {
                            @Override
                            public void run() {
                                RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                                RecipeMyCommentDialogFragment dialog = new RecipeMyCommentDialogFragment();
                                dialog.setParent(getThis());
                                dialog.show(getActivity().getSupportFragmentManager(), "MyCommenDialog");
                            }
                        };
                        fragment_login.setAfterLoginRun(afterLoginRun);
                    }
                }, null);
            } else {
                // A logged-in user gets the comment dialog directly.
                RecipeMyCommentDialogFragment dialog = new RecipeMyCommentDialogFragment();
                dialog.setParent(getThis());
                dialog.show(getActivity().getSupportFragmentManager(), "MyCommenDialog");
            }
        }
    }

    /**
     * Показ веса, калорийности и БЖУ рецепта (на порцию или на 100 г)
     * @param pos
     */
    public void showCaloricInfo(int pos) {
        // Key names are used exactly as in the recipe JSON, including "weigth"; optDouble yields
        // NaN for a missing key.
        String[] fields = {"weigth", "caloric", "protein", "fat", "carbohydrate"};
        HashMap<String, Double> map = new HashMap<String, Double>();
        Double val;
        try {
            for (int i=0; i<fields.length; i++) {
                val = recipe.getJson().optDouble(fields[i]);
                map.put(fields[i], val);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Per portion the stored values are divided by 1. Per 100 g they are divided by weight
        // over 100: with weight 250 and caloric 500, k is 2.5, so the line shows 100 g and 200
        // kcal.
        Double k = (pos == 0 ? 1.0 : map.get("weigth")/100);
        String s="";
        String s1="";
        String gr_unit = getActivity().getString(R.string.recipeInfoGramm);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // One decimal place, so 12.34 is shown as 12.3.
        DecimalFormat formatter = new DecimalFormat("###.0",symbols);
        for (int i=0; i<fields.length; i++) {
            try {
                // If a key never reached the map, unboxing null throws and the value falls back to
                // 0.
                val = map.get(fields[i])/k;
            } catch (Exception e1) {
                val = 0.00;
                e1.printStackTrace();
            }
            switch (fields[i]) {
                case "weigth":
                    // Weight and calories are cut to whole numbers by intValue, so 199.9 shows as
                    // 199.
                    s += (val.intValue()+ " " + getActivity().getString(R.string.recipeGramm) + " / ");
                    break;
                case "caloric":
                    s += val.intValue() + " " + getActivity().getString(R.string.textKkal);
                    break;
                case "protein":
                    // Protein, fat and carbohydrate go to the second line, separated by commas,
                    // with the gram unit after each value.
                    s1 += getActivity().getString(R.string.recipeProtein) + " " + formatter.format(val) + gr_unit + ", ";
                    break;
                case "fat":
                    s1 += getActivity().getString(R.string.recipeFat) + " " + formatter.format(val) + gr_unit + ", ";
                    break;
                case "carbohydrate":
                    s1 += getActivity().getString(R.string.recipeCarbohydrate) + " " + formatter.format(val) + gr_unit;
                    break;
                default:
                    break;
            }
        }
        // The first line holds weight and calories, the second the three nutrients.
        TextView txtRecipeCalInfo = (TextView) rootView.findViewById(R.id.txtRecipeCalInfo);
        txtRecipeCalInfo.setText(s);

        TextView txtRecipeCalInfo1 = (TextView) rootView.findViewById(R.id.txtRecipeCalInfo1);
        txtRecipeCalInfo1.setText(s1);

    }

    /**
     * Изменение введенной пользователем заметки к рецепту
     * @param notes
     */
    public void changeRecipeNotes(String notes) {
        // Saves the notes through the recipe, shows them, hides the add-notes button and confirms
        // with a snackbar.
        Log.d(CLASS_NAME, "call changeRecipeNotes notes: " + notes);
        recipe.updateNotes(notes);
        this.txtNotesText.setText(notes);
        this.addNotesButton.setVisibility(View.GONE);
        Utility.showSnackbar(rootView, getString(R.string.recipeNotesSaved), getResources().getColor(R.color.colorGreen1));
    }

    /**
     * Изменение собственного комментария к рецепту
     * @param comment
     */
    public void changeRecipeMyComment(String comment) {
        Log.d(CLASS_NAME, "call changeRecipeMyComment comment:" + comment);
        // A request is sent only when the text differs from the stored comment; the controls are
        // refreshed in both cases.
        if ( ! recipe.getMycomment().optString("comment").equals(comment)) {
            recipe.updateMyComment(comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Log.d(CLASS_NAME, "call recipe.updateMyComment.onResponse:" + s);
                    try {
                        JSONObject data = new JSONObject(s);
                        // A "success" status shows a confirmation, any other status shows nothing,
                        // and a reply that is not valid JSON shows an error toast.
                        if (data.optString("status").equals("success")) {
                            Utility.showToast(getString(R.string.recipeCommentSended), getResources().getColor(R.color.colorGreen1));
                        }
                    } catch (Exception e1) {
                        Utility.showToast(getString(R.string.recipeCommentSendError), getResources().getColor(R.color.colorAccent));
                        e1.printStackTrace();
                    }
                }
            });
        }
        showRecipeMyCommentControls(comment);
    }

    /**
     * Показ кнопок редактирования и удаления комментария / обновление комментария
     * @param comment
     */
    public void showRecipeMyCommentControls (String comment) {
        // An empty comment shows placeholder text and the add button; otherwise the edit and
        // delete icons take the button's place.
        Log.d(CLASS_NAME, "call showRecipeMyCommentControls comment:"+comment);
        String ftxt = comment;
        ftxt = ftxt.isEmpty() ? getString(R.string.recipeMyCommentEmpty) : ftxt;
        this.txtMyComment.setText(ftxt);
        if (!comment.isEmpty()) {
            addCommentButton.setVisibility(View.GONE);
            imgMyCommentEdit.setVisibility(View.VISIBLE);
            imgMyCommentDelete.setVisibility(View.VISIBLE);
        } else {
            addCommentButton.setVisibility(View.VISIBLE);
            imgMyCommentEdit.setVisibility(View.GONE);
            imgMyCommentDelete.setVisibility(View.GONE);

        }
    }
    /**
     * Rate 1 fills the like icon, -1 fills the dislike icon and 0 clears both; any other value
     * leaves the icons as they are.
     */
    public void setRateIconsValue(int rate) {
        if (rate==1) {
            iconBigLike.setImageResource(R.drawable.big_likef);
            iconBigDislike.setImageResource(R.drawable.big_dislike);
        }
        if (rate==-1) {
            iconBigLike.setImageResource(R.drawable.big_like);
            iconBigDislike.setImageResource(R.drawable.big_dislikef);
        }
        if (rate==0) {
            iconBigLike.setImageResource(R.drawable.big_like);
            iconBigDislike.setImageResource(R.drawable.big_dislike);
        }
    }
    /**
     * Asks for confirmation; on Yes it sends the delete for the stored comment_id (-1 if none) and
     * clears the controls at once, without waiting for the reply.
     */
    private void deleteRecipeMyComment() {
        Log.d(CLASS_NAME, "call deleteRecipeMyComment");
        AlertDialog.Builder   builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warningAlerTitle))
                .setMessage(getString(R.string.recipeConfirmDelete))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.recipeConfirmDeleteNo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(CLASS_NAME, "No btn");
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.recipeConfirmDeleteYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(CLASS_NAME, "Yes btn");
                        dialog.cancel();
                        recipe.deleteMyComment(recipe.getMycomment().optInt("comment_id",-1), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                Log.d(CLASS_NAME, "call recipe.deleteMyComment.onResponse:" + s);
                                try {
                                    JSONObject data = new JSONObject(s);
                                    if (data.optString("status").equals("success")) {
                                        Utility.showToast(getString(R.string.recipeCommentDeleted), getResources().getColor(R.color.colorGreen1));
                                    } else {
                                        // A reply with any status other than success is shown raw
                                        // in an alert.
                                        Utility.showAlert("Warning!", s, false);
                                    }
                                } catch (Exception e1) {
                                    Utility.showToast(getString(R.string.recipeCommentSendError), getResources().getColor(R.color.colorAccent));
                                    e1.printStackTrace();
                                }
                            }
                        });
                        showRecipeMyCommentControls("");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Формирование "вкладки " с приготовлением
     */
    private void createCookingBlock() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lnCooking = (LinearLayout)rootView.findViewById(R.id.lnCooking);
        // The container is cleared first so that a reused rootView does not list the steps twice.
        lnCooking.removeAllViews();
        for (MyListItem item: recipe.getCooking()) {
            View view  = inflater.inflate(R.layout.recipe_cooking_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.imgStepPhoto);
            int image_id = item.getJson().optInt("image_id" , -1);
            // A missing image_id reads as -1, so steps without a photo have the image view removed
            // rather than hidden.
            if (image_id <= 0) {
                ViewGroup layout = (ViewGroup) view;
                layout.removeView(img);
            } else {
                Picasso.with(getActivity())
                        .load(item.getJson().optString("url"))
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.alert)
                        .error(R.drawable.avatar)
                        .into(img);
            }
            TextView titleStep = (TextView) view.findViewById(R.id.titleStep);
            // The step number comes from the item's quantity, cast to int for the title format.
            titleStep.setText(String.format(getActivity().getString(R.string.recipeCookingStepTitle), (int)item.getQty()));
            TextView txtStepInfo = (TextView) view.findViewById(R.id.txtStepInfo);
            txtStepInfo.setText(item.getTitle());
            lnCooking.addView(view);
        }
    }

    /**
     * Формирование блока комментариев рецепта
     */
    public void createCommentsBlock() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lnComments = (LinearLayout)rootView.findViewById(R.id.lnComments);
        // The container is cleared so that each page or sort change replaces the comments instead
        // of adding to them.
        lnComments.removeAllViews();
        TextView txtPaqeNumber = (TextView) rootView.findViewById(R.id.txtPaqeNumber);
        txtPaqeNumber.setText(Integer.toString(curCommentsPage + 1));

        // Spinner position 0 sorts by date; every other position by usefulness.
        int sort = (spinnerUseful.getSelectedItemPosition() == 0
                ? Recipe.COMMENTS_SORT_BY_DATE : Recipe.COMMENTS_SORT_BY_RATE);

        // Comment dates arrive as year-month-day and are shown as day.month.two-digit year.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dt1 = new SimpleDateFormat("dd.MM.yy");
        // The page count is fetched before the page itself, so the Next button's bound matches the
        // sort used for this page.
        curCommentsPagesCount = recipe.getCommentsPagesCount(sort);
        // Navigation is hidden when there are fewer than 2 pages and shown again when there are more.
        ConstraintLayout clNavigation = (ConstraintLayout) rootView.findViewById(R.id.clNavigation);
        clNavigation.setVisibility(curCommentsPagesCount < 2 ? View.GONE : View.VISIBLE);
        ArrayList<MyListItem> comments = recipe.loadComments(curCommentsPage, sort);
        for (MyListItem item : comments) {
            View view  = inflater.inflate(R.layout.recipe_comment, null);
            try {
                // Links the item to its row view; setOtherCommentRateIcons finds the row again
                // through getData.
                item.setData(view);
                // A bad date or a missing field skips the rest of this row's setup, but the row is
                // still added below.
                Date date = dt.parse(item.getJson().getString("dt"));
                TextView txtCommentDate = (TextView) view.findViewById(R.id.txtCommentDate);
                txtCommentDate.setText(dt1.format(date));
                TextView txtCommentAuthor = (TextView) view.findViewById(R.id.txtCommentAuthor);
                txtCommentAuthor.setText(item.getJson().getString("user_name"));
                TextView txtCommentText = (TextView) view.findViewById(R.id.txtCommentText);

                txtCommentText.setText(item.getTitle());

                ImageView iv = (ImageView) view.findViewById(R.id.imgCommentLike);
                // The tag carries the comment item so the click handler can read and update it
                // from the clicked view.
                iv.setTag(item);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOtherCommentRate(v, 1);
                    }
                });
                ImageView iv1 = (ImageView) view.findViewById(R.id.imgCommentDisLike);
                iv1.setTag(item);
                iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOtherCommentRate(v, -1);
                    }
                });

                setOtherCommentRateIcons(item);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            lnComments.addView(view);

        }
    }

    /**
     * Обновление рейтинга комментария рецепта
     * @param v
     * @param rate
     */
    private void setOtherCommentRate(View v, final int rate) {
        // Updates one comment's rate on the server and in its local JSON, then redraws its icons;
        // clicking the current rate again sends nothing but still shows the snackbar.
        MyListItem item = (MyListItem)v.getTag();
        Log.d(CLASS_NAME, "call sendOtherCommentRate comment_id:"+item.getId()+" rate:"+rate);
        int cur_rate = item.getJson().optInt("myrate");
        if (cur_rate != rate) {
            recipe.setRecipeCommentRate(item.getId(), rate, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Log.d(CLASS_NAME, "call otherCommentRate.onResponse:" + s);
                }
            });
            try {
                // The old vote is removed and the new one added: total 5 with a previous -1
                // changed to 1 gives 5 + 1 + 1 = 7.
                int new_rate = item.getJson().optInt("rate") - cur_rate + rate;
                item.getJson().put("myrate", rate);
                item.getJson().put("rate", new_rate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setOtherCommentRateIcons(item);
            // Under the usefulness sort (position 1) the order may change, so the page is rebuilt
            // with the fade.
            if (spinnerUseful.getSelectedItemPosition() == 1) {
                hideAndShowCommentsBlock();
            }
        }
        Utility.showSnackbar(rootView, rate > 0 ?
                getString(R.string.recipeCommentLike) : getString(R.string.recipeMyCommentDisLike),
                getResources().getColor(rate > 0 ? R.color.colorGreen1 : R.color.colorAccent));
    }

    /**
     * Обновление иконок лайков для комментария
     * @param comment
     */
    public void setOtherCommentRateIcons(MyListItem comment) {
        Log.d(CLASS_NAME, "call setOtherCommentRateIcons comment:"+comment);
        // The row view was stored in the item by createCommentsBlock.
        View view = (View) comment.getData();
        ImageView iconBigLike = (ImageView) view.findViewById(R.id.imgCommentLike);
        ImageView iconBigDislike = (ImageView) view.findViewById(R.id.imgCommentDisLike);
        int rate = comment.getJson().optInt("myrate", 0);
        TextView txtCommentRate = (TextView) view.findViewById(R.id.txtCommentRate);
        // The total is always refreshed, while the icons change only for a rate of 1 or -1; for 0
        // they stay as inflated.
        txtCommentRate.setText(Integer.toString(comment.getJson().optInt("rate")));
        if (rate==1) {
            iconBigLike.setImageResource(R.drawable.big_likef);
            iconBigDislike.setImageResource(R.drawable.big_dislike);
        }
        if (rate==-1) {
            iconBigLike.setImageResource(R.drawable.big_like);
            iconBigDislike.setImageResource(R.drawable.big_dislikef);
        }
    }

    /**
     * Обновление иконки "В избранное"
     */
    private void updateFavorityView () {
        try {
            // A "fav" of 1 shows the favourite icon and anything else the empty one; if the key is
            // missing the icon is left unchanged.
            iconFavority.setImageResource(recipe.getJson().getInt("fav") == 1 ?
                    R.drawable.favority1 : R.drawable.favority);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Прокрутка ScrollView до вложенной в него view-шки
     * @param scrollViewParent
     * @param view
     */
    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        // Get deepChild Offset
        Point childOffset = new Point();
        // The offset is counted from the target up through its parents to the ScrollView, so the
        // target must sit inside that ScrollView.
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);
        // Scroll to child.
        scrollViewParent.smoothScrollTo(0, childOffset.y);
    }

    /**
     * Рекурсивный подсчет смещения вложенной view-шки относительно mainParent
     * @param mainParent
     * @param parent
     * @param child
     * @param accumulatedOffset
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        // Each level adds the child's left and top within its parent. For example, a target at 40
        // inside a block at 300, whose parent is the ScrollView, gives y = 340.
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        // Recursion stops when the parent is the ScrollView; the ScrollView's own scroll position
        // is not added.
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }
    private AlphaAnimation fadeAnimation(float startAlpha, float endAlpha, long duration) {
        Log.d(CLASS_NAME, "call fadeAnimation startAlpha:"+startAlpha+" endAlpha:"+endAlpha+" duration:"+duration);
        AlphaAnimation fadeAnimation = new AlphaAnimation(startAlpha, endAlpha);
        fadeAnimation.setDuration(duration);
        // The final alpha is kept after the animation ends, so the faded-out list stays hidden
        // until the fade-in starts.
        fadeAnimation.setFillAfter(true);
        return fadeAnimation;
    }
    /**
     * Fades the comments out, rebuilds them for the current page and sort once the fade-out ends,
     * then fades them back in.
     */
    private void hideAndShowCommentsBlock() {
        AlphaAnimation hideAnimation = fadeAnimation(1,0,FADE_ANIM_DURATION);
        rootView.findViewById(R.id.lnComments).startAnimation(hideAnimation);
        hideAnimation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        createCommentsBlock();
                        AlphaAnimation showAnimation = fadeAnimation(0, 1, FADE_ANIM_DURATION);
                        rootView.findViewById(R.id.lnComments).startAnimation(showAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
        );

    }

    /**
     * Вызывается после того как onCreateView отработал
     */
    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call RecipeFragment.onStart");
        super.onStart();
        // Marks this fragment as current, collapses search and returns to the top before anything
        // else runs.
        FragmentsManager.setCurFragment(this.fragment_idx);
        onShow();
        scrollView.scrollTo(0, 0);
        if (!isOpenStatSended) {
            // The view is reported only when the activity allows statistics; otherwise the flag
            // stays false and a later onStart can report it.
            if (activity.getSendStatistics()) {
                client.sendRecipeViewToServer(recipe_id);
                isOpenStatSended = true;
            }
        }
        if (onStartRunnable != null) {
            // The runnable is cleared after it runs so that a later onStart does not repeat it,
            // for example a replayed rate.
            onStartRunnable.run();
            onStartRunnable = null;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Collapses the search menu whenever the recipe screen is shown.
        activity.collapseSearchMenu();
    }

    /**
     * Обработка кнопки Back
     * @return
     */
    @Override
    public boolean onBackPressed() {
        // Scrolls back to the top, restores the previous cached fragment keyed by this class's
        // simple name, and always returns true.
        Log.d(CLASS_NAME, "call RecipeFragment.onBackPressed");
        // Возвращаем прокрутку фрагмента в начало
        scrollView.scrollTo(0, 0);
        // восстанавливаем предыдущий закешированный фрагмент
        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
        return true;
    }
}
