/*
 * Drives the app through Robolectric as a user would: each test starts MainActivity with
 * Host.start, then acts through the tabs, the drawer, the search action view and the filter rows,
 * and checks texts, checked menu items and result counts. Each helper action is followed by idling
 * the main looper, so the app's posted work has run before the next assertion. open() is the sync
 * point: it waits until FragmentsManager reports the wanted screen as current with a view, then
 * returns that view. The search screen is reached only by expanding searchMenuItem.
 */
package ru.dalnoto.myrecipes;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.*;

/** Home, navigation between the screens, and the search screen, used as the user does. */
@RunWith(RobolectricTestRunner.class)
public class NavigationSearchTest {

    @Test
    public void homeShowsThePopularRecipeOpensItAndCyclesThroughAllFacts() throws Exception {
        // Storing "8" under settings_popular_recipe before start makes home show that fixed
        // recipe, whose title and facts are asserted below.
        new Settings(RuntimeEnvironment.getApplication()).setRecord("settings_popular_recipe", "8");
        Host.start();
        View home = getFragment(FRM_BEGIN).getView();
        assertEquals("Шарлотка с яблоками", text(home, R.id.txtPopularRicipeTitle));
        assertEquals("1", text(home, R.id.txtRecipeComentCount));
        assertEquals("1 ч 15 мин", text(home, R.id.txtRecipeTime));
        assertEquals("4", text(home, R.id.txtRecipeIngredients));
        assertEquals("230 ккал", text(home, R.id.txtRecipeCaloric));
        // The fact is read before each tap, so a run records the shown fact plus four that follow.
        // Each run of five must give five different texts, and the second run checks that tapping
        // on past the fifth still gives five distinct ones.
        for (int cycle = 0; cycle < 2; cycle++) {
            Set<String> facts = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                facts.add(text(home, R.id.txtFactDescription));
                home.findViewById(R.id.imgChevronRight).performClick();
            }
            assertEquals(5, facts.size());
        }
        // Tapping the popular-recipe card must open the recipe screen on the same recipe.
        home.findViewById(R.id.incPopularRecipe).performClick();
        assertEquals("Шарлотка с яблоками", text(open(FRM_RECIPE), R.id.recipe_name));
    }

    @Test
    public void tabsAndDrawerOpenTheirScreensBackRestoresTheOneBeforeAndVersionShowsDetails() throws Exception {
        MainActivity a = Host.start();
        // settings_popular_recipe is '0': a random recipe
        assertFalse(text(getFragment(FRM_BEGIN).getView(), R.id.txtPopularRicipeTitle).isEmpty());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs0);
        // Each row holds a tab index, the screen it must open, and the drawer item that must be
        // checked along with it. The last row is tab 0, so the loop ends back on home.
        int[][] byTab = {{1, FRM_CATEGORIES, R.id.nav_categories}, {2, FRM_MENUS, R.id.nav_menu},
                {3, FRM_FAVORITY, R.id.nav_favority}, {0, FRM_BEGIN, R.id.nav_begin}};
        for (int[] c : byTab) {
            tabs.getTabAt(c[0]).select();
            open(c[1]);
            assertTrue(a.navigationView.getMenu().findItem(c[2]).isChecked());
        }
        // Each row holds a drawer item and the screen it must open; nav_profile leads to
        // FRM_LOGIN. The list ends on nav_begin.
        int[][] byDrawer = {{R.id.nav_categories, FRM_CATEGORIES}, {R.id.nav_menu, FRM_MENUS},
                {R.id.nav_favority, FRM_FAVORITY}, {R.id.nav_cart, FRM_SHOPPING},
                {R.id.nav_settings, FRM_SETTINGS}, {R.id.nav_feedback, FRM_FEEDBACK},
                {R.id.nav_profile, FRM_LOGIN}, {R.id.nav_begin, FRM_BEGIN}};
        for (int[] c : byDrawer) {
            // Calls the activity's listener directly with the menu item, which needs no drawer to
            // be open.
            a.onNavigationItemSelected(a.navigationView.getMenu().findItem(c[0]));
            open(c[1]);
            assertTrue(a.navigationView.getMenu().findItem(c[0]).isChecked());
        }
        // Leaves categories for settings, then Back must restore categories, its drawer check and
        // tab 1 together.
        tabs.getTabAt(1).select();
        open(FRM_CATEGORIES);
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_settings));
        open(FRM_SETTINGS);
        a.onBackPressed();
        open(FRM_CATEGORIES);
        assertTrue(a.navigationView.getMenu().findItem(R.id.nav_categories).isChecked());
        assertEquals(1, tabs.getSelectedTabPosition());

        // Tapping the version name in the drawer header shows a dialog; only the "densityDpi: "
        // part of its message is checked.
        a.navigationView.getHeaderView(0).findViewById(R.id.txtAppVersionName).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("densityDpi: "));
    }

    @Test
    public void searchMatchesTypedWordsInAnyCaseAndWithYoAndOpensTheResult() throws Exception {
        MainActivity a = Host.start();
        // Before anything is typed, the count shows nine results.
        View s = openSearch(a);
        assertEquals("9", text(s, R.id.txtSearchResCount));
        // Typed in capitals and with Ё, yet it must find the title written in lower case with е,
        // so matching ignores case and treats Ё as Е.
        query(a, "ЗАПЕЧЁННАЯ");
        assertEquals("1", text(s, R.id.txtSearchResCount));
        RecyclerView list = (RecyclerView) s.findViewById(R.id.recipeSearchRecyclerView);
        // The row text appears only once the adapter has bound it, so this waits up to three
        // seconds.
        assertTrue(Host.idleUntil(() -> Host.find(list, "Скумбрия, запеченная с лимоном") != null, 3000));
        // Two words find two different recipes, so a recipe matches if it has any one of the
        // words; row 0 is then tapped and must open Винегрет.
        query(a, "борщ Винегрет");
        assertEquals("2", text(s, R.id.txtSearchResCount));
        Host.tapRow(list, 0);
        assertEquals("Винегрет", text(open(FRM_RECIPE), R.id.recipe_name));
    }

    /**
     * A 1200dp tall screen gives the filter list room for the rows the test taps, since Host.find
     * sees only the views the list has created.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void searchFiltersCheckGroupsAndChildrenWithButtonsThatUncheckAndClearAll() throws Exception {
        MainActivity a = Host.start();
        ((MyApplication) a.getApplication()).database.execSQL("INSERT INTO tbl_favorites VALUES (7)");
        // Recipe 7 was added to tbl_favorites straight into the database, so the Избранное filter
        // narrows the results to one.
        View s = openSearch(a);
        // Each filter title toggles: the first tap checks it and adds one chip to
        // lnFiltersButtons, the second tap unchecks it, clearing the chip and restoring nine.
        click(s, "Избранное");
        assertEquals("1", text(s, R.id.txtSearchResCount));
        assertEquals(Arrays.asList("Избранное"), buttons(s));
        click(s, "Избранное");
        assertEquals("9", text(s, R.id.txtSearchResCount));
        assertEquals(0, buttons(s).size());
        // The author id is set after the search screen opened, and the count of two shows that the
        // filter uses it when tapped.
        new Settings(a).setRecord("user_author_id", "103");
        click(s, "Мои рецепты");
        assertEquals("2", text(s, R.id.txtSearchResCount));
        click(s, "Мои рецепты");

        // A group must be expanded before its children exist as views that Host.find can reach.
        expand(s, "Категории");
        expand(s, "Супы");
        // Hot soups give 2, cold soups 1 and both together 3. With one child checked, the chip
        // names that child and the group's mark is tinted textColor. With both checked, a single
        // group chip replaces them and the mark turns toolbarBgColor.
        click(s, "Горячие супы");
        assertEquals("2", text(s, R.id.txtSearchResCount));
        assertEquals(Arrays.asList("Горячие супы"), buttons(s));
        assertTint(s, "Супы", R.color.textColor);
        click(s, "Холодные супы");
        assertEquals("3", text(s, R.id.txtSearchResCount));
        assertEquals(Arrays.asList("Супы"), buttons(s));
        assertTint(s, "Супы", R.color.toolbarBgColor);
        click(s, "Горячие супы");
        assertEquals("1", text(s, R.id.txtSearchResCount));
        assertEquals(Arrays.asList("Холодные супы"), buttons(s));
        ((ViewGroup) s.findViewById(R.id.lnFiltersButtons)).getChildAt(0)
                .findViewById(R.id.imgFilterDelete).performClick();
        // The delete icon on the only chip unchecks cold soups. Waiting out 100 ms lets that
        // update land, after which no chips remain and the count is nine again.
        Host.idleUntil(() -> false, 100);
        assertEquals(0, buttons(s).size());
        assertEquals("9", text(s, R.id.txtSearchResCount));

        // A category filter alone gives three; adding an ingredient filter raises the count to
        // four, so a second filter adds matches rather than narrowing.
        click(s, "Вторые блюда");
        assertEquals("3", text(s, R.id.txtSearchResCount));
        expand(s, "Ингредиенты");
        click(s, "Фрукты");
        assertEquals(Arrays.asList("Вторые блюда", "Фрукты"), buttons(s));
        assertEquals("4", text(s, R.id.txtSearchResCount));
        // Clear-all removes every chip, hides its own icon and brings the count back to nine.
        s.findViewById(R.id.imgClearAllFilters).performClick();
        Host.idleUntil(() -> false, 100);
        assertEquals(0, buttons(s).size());
        assertEquals(View.GONE, s.findViewById(R.id.imgClearAllFilters).getVisibility());
        assertEquals("9", text(s, R.id.txtSearchResCount));

        // a row recycled between a checkable group (0) and one that is not (2)
        ExpandableListView elv = (ExpandableListView) s.findViewById(R.id.elvSearchFilters);
        // The adapter is called directly to copy a list's reuse of rows. Group 0's view is passed
        // as the view to reuse for group 2, a tap on that title must check nothing, and when the
        // row is reused for group 0 again its check mark must be shown.
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        View row = adapter.getGroupView(2, false, adapter.getGroupView(0, false, null, elv), elv);
        row.findViewById(R.id.listTitle).performClick();
        Host.idleUntil(() -> false, 50);
        assertEquals(0, buttons(s).size());
        row = adapter.getGroupView(0, false, row, elv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.listCheckedIcon).getVisibility());
    }

    @Test
    public void searchSwipesHideAndShowThePanelAndBackOrCollapseReturnToTheScreenBefore() throws Exception {
        // Starting from categories, so Back and collapse below have a screen to return to.
        MainActivity a = Host.start();
        ((TabLayout) a.findViewById(R.id.tabs0)).getTabAt(1).select();
        open(FRM_CATEGORIES);
        View s = openSearch(a);
        // A rightward fling of 400 px on the filter list must hide lnSearchPanel, checked after a
        // second of looper time. A leftward fling on the results must show it again, checked at
        // once.
        fling(s.findViewById(R.id.elvSearchFilters), 400);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, s.findViewById(R.id.lnSearchPanel).getVisibility());
        fling(s.findViewById(R.id.recipeSearchRecyclerView), -400);
        assertEquals(View.VISIBLE, s.findViewById(R.id.lnSearchPanel).getVisibility());

        // Both Back and collapsing the search action view must return to categories.
        a.onBackPressed();
        open(FRM_CATEGORIES);
        openSearch(a);
        a.searchMenuItem.collapseActionView();
        open(FRM_CATEGORIES);
    }

    /** Waits until the screen is the current one and has its view. */
    static View open(int frm) throws Exception {
        // Fails with the screen number as the message when it is not current with a view within
        // five seconds.
        assertTrue("screen " + frm, Host.idleUntil(() -> getCurFragment() == frm
                && getFragment(frm).getView() != null, 5000));
        // A condition that is never true makes idleUntil keep idling for the whole 50 ms, so the
        // screen's posted set-up runs before the caller reads its views.
        Host.idleUntil(() -> false, 50);
        return getFragment(frm).getView();
    }

    /**
     * A missing id gives a null view and so a NullPointerException, which fails the test.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View openSearch(MainActivity a) throws Exception {
        // Expanding the search action view is what switches the content to FRM_SEARCH.
        a.searchMenuItem.expandActionView();
        return open(FRM_SEARCH);
    }

    private static void query(MainActivity a, String words) throws Exception {
        ((SearchView) a.searchMenuItem.getActionView()).setQuery(words, false);
        // The query was set without submitting, so only the typing path runs; 50 ms of idling lets
        // the results refresh.
        Host.idleUntil(() -> false, 50);
    }

    /** A tap on the filter's title, as on its check mark. */
    private static void click(View s, String title) throws Exception {
        // Host.find matches the exact text among visible views only, so a filter inside a
        // collapsed group gives null here and the test fails.
        Host.find(s.findViewById(R.id.elvSearchFilters), title).performClick();
        Host.idleUntil(() -> false, 50);
    }

    /**
     * The expand indicator sits beside the title in the same row, which is reached through the
     * title's parent.
     */
    private static void expand(View s, String title) throws Exception {
        ((View) Host.find(s.findViewById(R.id.elvSearchFilters), title).getParent())
                .findViewById(R.id.listIndicator).performClick();
        Host.idleUntil(() -> false, 50);
    }

    private static void assertTint(View s, String title, int color) {
        View row = (View) Host.find(s.findViewById(R.id.elvSearchFilters), title).getParent();
        ImageView mark = (ImageView) row.findViewById(R.id.listCheckedIcon);
        // The check mark must carry an SRC_IN filter of the given colour.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(s.getContext(), color),
                PorterDuff.Mode.SRC_IN), mark.getColorFilter());
    }

    /**
     * The chips' texts in layout order; an empty list means no filter is checked.
     */
    private static List<String> buttons(View s) {
        List<String> out = new ArrayList<>();
        Host.texts(s.findViewById(R.id.lnFiltersButtons), out);
        return out;
    }

    /** A horizontal fling across the view's middle by dx pixels. */
    private static void fling(View v, float dx) {
        // Starts dx/2 before the centre so the stroke is centred on the middle. With width 1000
        // and dx 400, x runs 300, 400, 500, 600 and ends at 700 on UP, 10 ms apart.
        float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            int action = i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x + dx * i / 4, y, 0));
        }
    }
}
