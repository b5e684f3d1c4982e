/*
 * Uses the categories tree, the recipe lists it opens, the shopping list and the settings screen
 * through taps and menu actions on a MainActivity started by Host.start. Data comes from the app
 * database and TestApp.server. The helpers open screens by tab or drawer item, and open is
 * borrowed from NavigationSearchTest. Each fragment's views are reached through FragmentsManager.
 * One test resets FragmentsManager's static maps and ids by reflection, so a second start builds
 * the fragments afresh while the stored settings remain.
 */
package ru.dalnoto.myrecipes;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.Ads;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Recipe;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.classes.Shopping;
import ru.dalnoto.myrecipes.classes.ShoppingListFilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnoto.myrecipes.NavigationSearchTest.open;
import static ru.dalnoto.myrecipes.NavigationSearchTest.text;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.*;

/** The categories tree with its recipe lists, the shopping list and the settings, used as the user does. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesShoppingSettingsTest {

    @Test
    public void categoryTreeChildShowsItsRecipesWhoseRowOpensTheRecipe() throws Exception {
        MainActivity a = Host.start();
        ((MyApplication) a.getApplication()).database.execSQL("INSERT INTO tbl_favorites VALUES (8)");
        ExpandableListView tree = openCategories(a);
        List<String> shown = new ArrayList<>();
        Host.texts(tree, shown);
        // Groups with children carry a count in brackets, while "Салаты" has none and opens its
        // recipes directly, as the next test shows.
        assertEquals(Arrays.asList("Супы (2)", "Вторые блюда (3)", "Выпечка и десерты (2)", "Салаты"), shown);
        // The group has to be expanded first, or its child row would not exist to be tapped.
        tap(tree, "Выпечка и десерты (2)");
        tap(tree, "Пироги");
        RecyclerView list = (RecyclerView) open(FRM_RECIPES).findViewById(R.id.recipesRecyclerView);
        Host.idleUntil(() -> list.getChildCount() > 0, 3000);
        View row = list.getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        // The expected values line up by index with ids.
        String[] expected = {"Шарлотка с яблоками", "1", "230", "48", "2", "Ольга Пирогова", "1 ч 15 мин"};
        int[] ids = {R.id.recipe_name, R.id.txtMessagesCount, R.id.txtColories, R.id.txtLike,
                R.id.txtDislike, R.id.txtAuthor, R.id.txtRecipeDur};
        for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(row, ids[i]));
        ImageView star = (ImageView) row.findViewById(R.id.iconFavority);
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());
        Host.tapRow(list, 0);
        assertEquals("Шарлотка с яблоками", text(open(FRM_RECIPE), R.id.recipe_name));
    }

    @Test
    public void leafGroupAndOpenIconShowTheirRecipesAndEverySecondOpeningAsksForAnInterstitial() throws Exception {
        MainActivity a = Host.start();
        List<String> asked = new ArrayList<>();
        // An anonymous subclass records only the requests for the category list page and still
        // hands each one to the real Ads.
        a.adm = new Ads(a, TestApp.server.baseUrl() + "/ads.json") {
            @Override
            public void showInterstitial(String page, Runnable run) {
                if (page.equals("CatRecipesList")) asked.add(page);
                super.showInterstitial(page, run);
            }
        };
        a.adm.setAdContainer((FrameLayout) a.findViewById(R.id.adContainer));
        // Waits until the config is read; with a counter of 2 the ad is asked for on every second
        // opening.
        assertTrue(Host.idleUntil(() -> a.adm.getPageAdsCounter("CatRecipesList") == 2, 5000));
        ExpandableListView tree = openCategories(a);
        tap(tree, "Салаты");
        RecyclerView list = (RecyclerView) open(FRM_RECIPES).findViewById(R.id.recipesRecyclerView);
        assertEquals("Салаты", a.getSupportActionBar().getTitle());
        assertEquals(1, list.getAdapter().getItemCount());
        a.onBackPressed();
        open(FRM_CATEGORIES);
        ((View) Host.find(tree, "Супы (2)").getParent()).findViewById(R.id.listOpenIcon).performClick();
        open(FRM_RECIPES);
        assertEquals("Супы", a.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getItemCount());
        // With a counter of 2, the first opening asks for nothing, the second asks once, the third
        // adds nothing and the fourth asks again: 0, 1, 1, 2.
        int[] askedAfter = {0, 1, 1, 2};
        for (int n : askedAfter) {
            Host.tapRow(list, 1);
            open(FRM_RECIPE);
            assertEquals(n, asked.size());
            a.onBackPressed();
            open(FRM_RECIPES);
        }
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void shoppingListGroupsByIngredientsOrRecipesKeepsChecksAndClears() throws Exception {
        MainActivity a = Host.start();
        // a visit while the list is empty leaves no state that closes the groups later
        a.toolbar.getMenu().performIdentifierAction(R.id.action_shopping, 0);
        open(FRM_SHOPPING);
        a.onBackPressed();
        open(FRM_BEGIN);
        // For recipes 4 and 7, every ingredient of the composition is added with the argument 4.
        Shopping shop = new Shopping(a);
        for (int id : new int[]{4, 7}) {
            for (MyListItem i : new Recipe(a, id).getComposition()) shop.addIngredient(id, 4, i);
        }
        a.toolbar.getMenu().performIdentifierAction(R.id.action_shopping, 0);
        View v = open(FRM_SHOPPING);
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs2);
        // The list opens on tab 1, grouped by ingredient, where the milk of both recipes forms one
        // row of 600 мл.
        assertEquals(1, tabs.getSelectedTabPosition());
        View milk = row(v, "Молоко");
        assertEquals("600 мл", text(milk, R.id.txtQty));
        check(milk, true);

        tabs.getTabAt(2).select();
        Host.idleUntil(() -> false, 100);
        List<String> shown = new ArrayList<>();
        Host.texts(v.findViewById(R.id.shoppingExpListView), shown);
        assertEquals("Котлеты по-домашнему", shown.get(0));
        assertTrue(shown.contains("Блины на молоке"));
        milk = row(v, "Молоко");
        // Grouped by recipe, the first milk row found shows 100 мл, and the check made in the
        // other grouping is carried over as a strike-through.
        assertEquals("100 мл", text(milk, R.id.txtQty));
        assertStruck(milk, true);
        check(milk, false);

        tabs.getTabAt(1).select();
        Host.idleUntil(() -> false, 100);
        // After one recipe's milk is unchecked, the combined row stays checked but gets a gray
        // tint and no strike-through.
        CheckBox box = (CheckBox) row(v, "Молоко").findViewById(R.id.checkBox);
        assertTrue(box.isChecked());
        assertEquals(Color.GRAY, CompoundButtonCompat.getButtonTintList(box)
                .getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertStruck(row(v, "Молоко"), false);

        v.findViewById(R.id.btnClearShoppingList).performClick();
        Host.idleUntil(() -> false, 100);
        assertEquals(View.VISIBLE, v.findViewById(R.id.txtShoppingListIsEmpty).getVisibility());
        assertEquals(0, ((ExpandableListView) v.findViewById(R.id.shoppingExpListView)).getCount());
        // Clearing empties the database as well, not just the view.
        assertEquals(0, shop.loadFromDB(ShoppingListFilters.FILTER_BY_RECIPES).size());
    }

    @Test
    public void settingsCheckboxesAreKeptAcrossARestart() throws Exception {
        MainActivity a = Host.start();
        View v = openSettings(a);
        assertFalse(((CheckBox) v.findViewById(R.id.chkCheckUpdates)).isChecked());
        assertTrue(((CheckBox) v.findViewById(R.id.chkSendStatistics)).isChecked());
        v.findViewById(R.id.chkCheckUpdates).performClick();
        v.findViewById(R.id.chkSendStatistics).performClick();

        // Resetting the static state lets the second Host.start rebuild every fragment, as after a
        // restart, while the stored settings remain.
        TestApp.setStatic(FragmentsManager.class, "fragments", new HashMap<Integer, Object>());
        TestApp.setStatic(FragmentsManager.class, "tablayouts", new HashMap<Integer, Object>());
        TestApp.setStatic(FragmentsManager.class, "curFragment", -1);
        TestApp.setStatic(FragmentsManager.class, "lastTabLayout", -1);
        a = Host.start();
        // The activity reads the saved statistics setting when it starts.
        assertFalse(a.getSendStatistics());
        v = openSettings(a);
        assertTrue(((CheckBox) v.findViewById(R.id.chkCheckUpdates)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.chkSendStatistics)).isChecked());
    }

    @Test
    public void withStatisticsTurnedOffOpeningARecipeSendsNoView() throws Exception {
        // Stored before the start, so the home screen's popular recipe card opens recipe 6.
        new Settings(RuntimeEnvironment.getApplication()).setRecord("settings_popular_recipe", "6");
        MainActivity a = Host.start();
        int views = TestApp.server.getViews(6);
        getFragment(FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        open(FRM_RECIPE);
        // With statistics on, opening the recipe adds one view on the server.
        assertTrue(Host.idleUntil(() -> TestApp.server.getViews(6) == views + 1, 5000));

        openSettings(a).findViewById(R.id.chkSendStatistics).performClick();
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_begin));
        open(FRM_BEGIN).findViewById(R.id.incPopularRecipe).performClick();
        open(FRM_RECIPE);
        // There is nothing to wait for, so the test waits a fixed second before checking that the
        // count did not grow.
        Host.idleUntil(() -> false, 1000);
        assertEquals(views + 1, TestApp.server.getViews(6));
    }

    private static ExpandableListView openCategories(MainActivity a) throws Exception {
        ((TabLayout) a.findViewById(R.id.tabs0)).getTabAt(1).select();
        return (ExpandableListView) open(FRM_CATEGORIES).findViewById(R.id.expListView);
    }

    private static View openSettings(MainActivity a) throws Exception {
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_settings));
        return open(FRM_SETTINGS);
    }

    /** A tap on the tree's row with that title. */
    private static void tap(ExpandableListView tree, String title) throws Exception {
        TextView t = Host.find(tree, title);
        // The list view holds only visible rows, so the child index is the flat position minus the
        // first visible position.
        int pos = tree.getPositionForView(t);
        tree.performItemClick(tree.getChildAt(pos - tree.getFirstVisiblePosition()), pos, tree.getItemIdAtPosition(pos));
        Host.idleUntil(() -> false, 50);
    }

    private static View row(View v, String title) {
        // The title text sits inside the row view, so its parent is the row.
        return (View) Host.find(v.findViewById(R.id.shoppingExpListView), title).getParent();
    }

    private static void check(View row, boolean checked) throws Exception {
        CheckBox box = (CheckBox) row.findViewById(R.id.checkBox);
        // The box must start in the opposite state, so a click really toggles it.
        assertEquals(!checked, box.isChecked());
        box.performClick();
        assertStruck(row, checked);
    }

    private static void assertStruck(View row, boolean struck) {
        TextView title = (TextView) row.findViewById(R.id.expandedListItem);
        // Struck means the title's paint carries STRIKE_THRU_TEXT_FLAG.
        assertEquals(struck, (title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }
}
