/*
 * Keeps the app's single content container and its three tab bars in static, process-wide state.
 * Init must run first, because every other method reads the stored activity and container id. Each
 * fragment is created on first use through its class's getInstance and cached by its FRM_ key.
 * changeContentFragment swaps the container with a fade transaction and records the current and
 * previous keys. changeFragmentTablayout keeps at most one of tabs0 to tabs2 visible, and
 * restoreBackStack pops named back-stack entries or ends the app when none remain.
 */
package ru.dalnoto.myrecipes.classes;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.HashMap;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.begin.BeginStartFragment;
import ru.dalnoto.myrecipes.categories.CategoriesListFragment;
import ru.dalnoto.myrecipes.favority.FavorityListFragment;
import ru.dalnoto.myrecipes.feedback.FeedbackFragment;
import ru.dalnoto.myrecipes.init.InitFragment;
import ru.dalnoto.myrecipes.menus.MenusListFragment;
import ru.dalnoto.myrecipes.profile.LoginFragment;
import ru.dalnoto.myrecipes.profile.ProfileFragment;
import ru.dalnoto.myrecipes.profile.RegisterFragment;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;
import ru.dalnoto.myrecipes.recipes.RecipesListFragment;
import ru.dalnoto.myrecipes.search.SearchFragment;
import ru.dalnoto.myrecipes.settings.SettingsFragment;
import ru.dalnoto.myrecipes.shopping.ShoppingListFragment;

public class FragmentsManager extends MyClass {
    private static final String CLASS_NAME = "FRAGMENTS_MANAGER";
    /**
     * Set only by Init, and used by all view lookups and transactions, so calls made before Init
     * fail on a null activity.
     */
    protected static MainActivity activity;
    protected static int containerLayoutId;
    protected static HashMap<Integer, MyFragment> fragments = new HashMap<Integer, MyFragment>();
    protected static HashMap<Integer, TabLayout> tablayouts = new HashMap<Integer, TabLayout>();
    /**
     * Both start at FRM_NONE, so the first switch to any real screen is never treated as a repeat.
     */
    protected static int curFragment = FragmentsManager.FRM_NONE;
    protected static int prevFragment = FragmentsManager.FRM_NONE;
    /**
     * Index of the tab bar now shown. It is TL_NONE before the first changeFragmentTablayout,
     * which then has nothing to hide.
     */
    protected static int lastTabLayout = FragmentsManager.TL_NONE;

    public static final int FRM_NONE = -1;
    public static final int FRM_BEGIN = 0;
    public static final int FRM_CATEGORIES = 1;
    public static final int FRM_FAVORITY = 2;
    public static final int FRM_SEARCH = 3;
    public static final int FRM_RECIPES = 4;
    public static final int FRM_RECIPE = 5;
    public static final int FRM_SHOPPING = 6;
    public static final int FRM_SETTINGS = 7;
    public static final int FRM_PROFILE = 8;
    public static final int FRM_ADD_RECIPE = 9;
    public static final int FRM_INIT = 10;
    public static final int FRM_LOGIN = 11;
    public static final int FRM_REGISTER = 12;
    public static final int FRM_FEEDBACK = 13;
    public static final int FRM_MENUS = 14;

    /**
     * The TL_MAIN_* values overlap TL_RECIPE and TL_SHOPPING: TL_RECIPE equals TL_MAIN_CATS and
     * TL_SHOPPING equals TL_MAIN_MENUS. getFragmentTablayout recognises only TL_MAIN, TL_RECIPE
     * and TL_SHOPPING.
     */
    public static final int TL_MAIN_NONE = -1;
    public static final int TL_MAIN_BEGIN = 0;
    public static final int TL_MAIN_CATS = 1;
    public static final int TL_MAIN_MENUS = 2;
    public static final int TL_MAIN_FAVORITY = 3;
    public static final int TL_RECIPE = 1;
    public static final int TL_SHOPPING = 2;

    public static final int TL_NONE = -1;
    public static final int TL_MAIN = 0;

    public static int getCurFragment() {
        return curFragment;
    }

    public static void setCurFragment(int curFragment) {
        Log.d(CLASS_NAME, "call setCurFragment:" + curFragment);
        FragmentsManager.curFragment = curFragment;
    }

    /**
     * Hides all three tab bars, so none shows until changeFragmentTablayout picks one.
     */
    public static void Init(MainActivity activity, int containerLayoutId) {
        FragmentsManager.activity = activity;
        FragmentsManager.containerLayoutId = containerLayoutId;
        int[] ids = new int[]{R.id.tabs0, R.id.tabs1, R.id.tabs2};
        for (int i : ids) activity.findViewById(i).setVisibility(View.GONE);
    }

    /**
     * Returns the cached fragment, or builds one through that screen's getInstance and caches it.
     * Keys without a case, such as FRM_ADD_RECIPE or FRM_NONE, give null. That null is stored too,
     * but get still returns null, so the switch runs again on every call.
     */
    public static MyFragment getFragment(int fragmentKey) {
        MyFragment res = fragments.get(fragmentKey);
        if (res == null) {
            switch (fragmentKey) {
                case FRM_BEGIN:
                    res = BeginStartFragment.getInstance(activity); break;
                case FRM_CATEGORIES:
                    res = CategoriesListFragment.getInstance(activity); break;
                case FRM_FAVORITY:
                    res = FavorityListFragment.getInstance(activity); break;
                case FRM_SEARCH:
                    res = SearchFragment.getInstance(activity); break;
                case FRM_RECIPES:
                    res = RecipesListFragment.getInstance(activity); break;
                case FRM_RECIPE:
                    res = RecipeFragment.getInstance(activity); break;
                case FRM_SHOPPING:
                    res = ShoppingListFragment.getInstance(activity); break;
                case FRM_SETTINGS:
                    res = SettingsFragment.getInstance(activity); break;
                case FRM_PROFILE:
                    res = ProfileFragment.getInstance(activity); break;
                case FRM_INIT:
                    res = InitFragment.getInstance(activity); break;
                case FRM_LOGIN:
                    res = LoginFragment.getInstance(activity); break;
                case FRM_REGISTER:
                    res = RegisterFragment.getInstance(activity); break;
                case FRM_FEEDBACK:
                    res = FeedbackFragment.getInstance(activity); break;
                case FRM_MENUS:
                    res = MenusListFragment.getInstance(activity); break;
                default:
                    break;
            }
            fragments.put(fragmentKey, res);
        }

        return res;
    }

    /**
     * Checks the map first and falls back to findViewById, and the view found is not stored in the
     * map here. Any other index, including TL_NONE, yields null.
     */
    public static TabLayout getFragmentTablayout(int index) {
        TabLayout res = tablayouts.get(index);
        if (res == null) {
            switch (index) {
                case TL_MAIN:
                    res = (TabLayout) activity.findViewById(R.id.tabs0); break;
                case TL_RECIPE:
                    res = (TabLayout) activity.findViewById(R.id.tabs1); break;
                case TL_SHOPPING:
                    res = (TabLayout) activity.findViewById(R.id.tabs2); break;
            }
        }

        return res;
    }


    /**
     * Hides the bar shown last, then shows the requested one and remembers it. Passing TL_NONE
     * hides the current bar and shows none. Passing the same index twice leaves that bar visible.
     */
    public static TabLayout changeFragmentTablayout(int index) {

        TabLayout res = getFragmentTablayout(lastTabLayout);
        if (res != null) res.setVisibility(View.GONE);

        res = getFragmentTablayout(index);
        if (res != null) res.setVisibility(View.VISIBLE);

        lastTabLayout = index;
        return res;
    }

    /**
     * Returns to the recorded previous screen without adding a back-stack entry. prevFragment then
     * becomes the screen just left, so two calls in a row toggle between the same pair.
     */
    public static MyFragment changeToPreviousFragment() { return changeContentFragment(prevFragment, false); }

    public static MyFragment changeContentFragment(int index) { return changeContentFragment(index, true); }

    /**
     * Returns null and changes nothing when index is already current or has no fragment. On a
     * switch from shopping to recipe, the recipe keeps its earlier previous-screen value.
     * curFragment and prevFragment are updated before the transaction, so they change even if the
     * commit throws, and that exception is only logged. onShow runs right after commit, which
     * schedules the replace rather than performing it at once.
     */
    public static MyFragment changeContentFragment(int index, boolean enableBackStack) {
        Log.d(CLASS_NAME, "call changeContentFragment index:" + index + " enableBackStack:" + enableBackStack);
        MyFragment fragment = null;
        if (index == curFragment) {
            Log.d(CLASS_NAME, "WARNING! curFragment = index");
        }
        else {
            fragment = getFragment(index);
            if (fragment != null) {
                if (!(index == FRM_RECIPE && curFragment == FRM_SHOPPING)) {
                    fragment.setPreviousFragment(curFragment);
                }
                prevFragment = curFragment;
                curFragment = index;
                try {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(containerLayoutId, fragment);
                    // Back-stack entries are named by the fragment's simple class name, so a pop
                    // by name must use that string.
                    if (enableBackStack) ft.addToBackStack(fragment.getClass().getSimpleName());
                    ft.commit();
                    fragment.onShow();
                } catch (Exception e) {
                    Log.d(CLASS_NAME, e.getMessage());
                }
            }
        }

        return fragment;
    }

    /**
     * Pops back to the most recent entry with this name, including that entry. When the back stack
     * is empty, it finishes the activity and calls System.exit(0), which ends the whole process.
     */
    public static void restoreBackStack(String name) {
        Log.d(CLASS_NAME, "call resterBackStack name:" + name);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int cnt = fragmentManager.getBackStackEntryCount();
        if (cnt > 0) fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else {
            Log.d(CLASS_NAME, "Application quit!");
            activity.finish();
            System.exit(0);
        }
    }

}
