/*
 * Robolectric tests that drive the recipe screen the way a user does, then check the result in
 * three places: the views, the app's SQLite database and the test server's records. Each test
 * first calls open, which sets the fields activity, root and author; every helper that finds a
 * view or queries the server depends on them, so open must run before any helper. Taps and
 * selections post work to the main looper, so click, idle and frame advance the looper before
 * anything is read. Server requests finish later, so their effects are polled with Host.idleUntil
 * up to WAIT instead of being asserted at once.
 */
package ru.dalnoto.myrecipes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipe screen (RecipeFragment) opened from the home card: its blocks, portions, share, the
 * ingredients' check-all, the tabs, the rating, deleting my comment and rating others' comments.
 * Recipe 5 (Скумбрия, 2 portions) of the sample database; the API server replacement answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RecipeScreenTest {
    /**
     * The recipe id put on the home card and passed to the server's rate and comment lookups; the
     * SQL strings below hard-code the same 5.
     */
    private static final int RECIPE = 5;
    /** Milliseconds to wait for a screen change or the server's answer. */
    private static final long WAIT = 15000;

    /**
     * The activity started by open; count reaches the app's database through it.
     */
    private MainActivity activity;
    /**
     * The recipe fragment's view that click, text and image search; a test that shows another
     * fragment's view must assign it here, or reads keep hitting the old view.
     */
    private View root;
    /**
     * Id of the account this test made on the server; the server lookups use it, and serverCount
     * scans ids up to it.
     */
    private int author;

    @Test
    public void recipeShowsEveryBlockFromDatabase() throws Exception {
        open(false);
        assertEquals("Скумбрия, запеченная с лимоном", text(R.id.recipe_name));
        assertEquals("Андрей Поваров", text(R.id.txtAuthor));
        assertEquals("1", text(R.id.txtMessagesCount));
        assertEquals("18", text(R.id.txtLike));
        assertEquals("2", text(R.id.txtDislike));
        assertEquals("45 мин", text(R.id.txtRecipeDur));
        assertEquals("Ужин, Праздничный стол", text(R.id.txtMenu));
        assertEquals("Духовка", text(R.id.txtRecipeAppliance));
        assertTrue(text(R.id.txtRecipeDescription).startsWith("Целая скумбрия"));
        // The list's children are only the rows laid out, so rows are reached through row, not by
        // getChildAt on the position.
        ListView lv = (ListView) root.findViewById(R.id.listIngredients);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("Скумбрия", ((CheckBox) row(lv, 0).findViewById(R.id.checkBox)).getText().toString());
        assertEquals("2 штуки", ((TextView) row(lv, 0).findViewById(R.id.txtQty)).getText().toString());
        ViewGroup steps = (ViewGroup) root.findViewById(R.id.lnCooking);
        assertEquals(3, steps.getChildCount());
        assertEquals("Шаг 3", ((TextView) steps.getChildAt(2).findViewById(R.id.titleStep)).getText().toString());
        assertTrue(((TextView) steps.getChildAt(2).findViewById(R.id.txtStepInfo)).getText().toString().contains("200 градусах"));
        assertEquals("Вы ещё не оставили отзыв об этом рецепте", text(R.id.txtMyComment));
        // One comment row, matching the count of 1 above; the empty own comment is shown in
        // txtMyComment, not as a row here.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.lnComments)).getChildCount());

        // per portion, then per 100 g (weight 250 g: k = 2.5)
        assertEquals("250 г / 290 ккал", text(R.id.txtRecipeCalInfo));
        // The number and its unit are joined by a non-breaking space, so a plain space would not
        // match.
        assertTrue(text(R.id.txtRecipeCalInfo1).startsWith("Белки 21.8\u00A0г, Жиры 20.5\u00A0г"));
        ((Spinner) root.findViewById(R.id.spinnerDoze)).setSelection(1);
        // Choosing item 1 switches to values per 100 g; idling lets the selection callback run and
        // redraw before the read. With k = 2.5, 290 / 2.5 = 116 kcal, 21.8 / 2.5 = 8.72 shown as
        // 8.7, and 20.5 / 2.5 = 8.2.
        idle(100);
        assertEquals("100 г / 116 ккал", text(R.id.txtRecipeCalInfo));
        assertTrue(text(R.id.txtRecipeCalInfo1).startsWith("Белки 8.7\u00A0г, Жиры 8.2\u00A0г"));
    }

    @Test
    public void shareSendsIngredientsForChosenPortions() throws Exception {
        open(false);
        // Two taps take the recipe from 2 to 4 portions, so the shared quantity scales from 2
        // штуки to 4 штуки.
        click(R.id.iconIncPortion);
        click(R.id.iconIncPortion);
        click(R.id.iconShare);
        // The activity starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Рецепт: Скумбрия, запеченная с лимоном", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Порций: 4"));
        assertTrue(body, body.contains("- Скумбрия - 4 штуки"));
        assertTrue(body, body.contains("1. Выпотрошите рыбу"));
    }

    @Test
    public void portionsStayBetweenOneAndTen() throws Exception {
        open(false);
        // From 2 portions three decrements would go below 1 without a floor, and from 1 twelve
        // increments would pass 10, so both ends of the clamp are hit. The word after the number
        // changes form with the count: порция for 1, порций for 10.
        for (int i = 0; i < 3; i++) click(R.id.iconDecPortion);
        assertEquals("1", text(R.id.txtPortionsCount));
        assertEquals("1 порция", text(R.id.txtPortions));
        for (int i = 0; i < 12; i++) click(R.id.iconIncPortion);
        assertEquals("10", text(R.id.txtPortionsCount));
        assertEquals("10 порций", text(R.id.txtPortions));
    }

    @Test
    public void shoppingListNeedsCheckedIngredientsAndCheckAllChecksEvery() throws Exception {
        open(false);
        // With nothing ticked, the tap only shows a toast and writes no shopping list rows.
        click(R.id.addToCartButton);
        assertEquals("Не отмечено ни одного ингредиента", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT * FROM tbl_shopping_list"));

        // Check-all ticks every ingredient, and the second tap then inserts one row for each of
        // the four ingredients.
        click(R.id.chkAllChecker);
        ListView lv = (ListView) root.findViewById(R.id.listIngredients);
        for (int i = 0; i < 4; i++) assertTrue(((CheckBox) row(lv, i).findViewById(R.id.checkBox)).isChecked());
        click(R.id.addToCartButton);
        assertEquals(4, count("SELECT * FROM tbl_shopping_list WHERE recipe_id=5"));
    }

    @Test
    public void tabsScrollToTheirBlockAndFirstGoesBack() throws Exception {
        open(false);
        // The tab bar belongs to the activity, not to the fragment, so it is looked up through
        // activity.
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs1);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        ScrollView sv = (ScrollView) root.findViewById(R.id.recipeScrollView);
        tabs.getTabAt(3).select();
        // Tab 3 scrolls to the cooking block, tab 2 to the ingredients and tab 1 back to the top.
        // Each scroll is checked against the block's top.
        frame(sv);
        assertEquals(root.findViewById(R.id.clCookingBlock).getTop(), sv.getScrollY());
        // Guards against the equality above passing only because both values are 0.
        assertTrue(sv.getScrollY() > 0);
        tabs.getTabAt(2).select();
        frame(sv);
        assertEquals(root.findViewById(R.id.clIngredientsBlock).getTop(), sv.getScrollY());
        tabs.getTabAt(1).select();
        frame(sv);
        assertEquals(0, sv.getScrollY());
        tabs.getTabAt(0).select();
        // Tab 0 leaves the recipe screen for the home screen.
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_BEGIN, WAIT));
    }

    @Test
    public void reopenedWithAnotherRecipeShowsOnlyThatOne() throws Exception {
        // Puts the screen in a changed state on recipe 5 (per 100 g, all ticked, 3 portions)
        // before it is reused for recipe 1. The checks after that confirm the portions reset to
        // recipe 1's own 6 and check-all is cleared. They also confirm each list is replaced
        // rather than appended (9 ingredients, 4 steps, 7 comments).
        open(false);
        ((Spinner) root.findViewById(R.id.spinnerDoze)).setSelection(1);
        click(R.id.chkAllChecker);
        click(R.id.iconIncPortion);
        ((TabLayout) activity.findViewById(R.id.tabs1)).getTabAt(0).select();
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_BEGIN, WAIT));
        // what a recipe list row does
        RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
        // The id is set right after the fragment is requested and before it resumes.
        fragment.setRecipeID(1);
        assertTrue(Host.idleUntil(() -> fragment.isResumed(), WAIT));
        idle(100);
        assertEquals("Борщ украинский", text(R.id.recipe_name));
        assertEquals("6", text(R.id.txtPortionsCount));
        assertFalse(((CheckBox) root.findViewById(R.id.chkAllChecker)).isChecked());
        assertEquals(9, ((ListView) root.findViewById(R.id.listIngredients)).getAdapter().getCount());
        assertEquals(4, ((ViewGroup) root.findViewById(R.id.lnCooking)).getChildCount());
        assertEquals(7, ((ViewGroup) root.findViewById(R.id.lnComments)).getChildCount());
        // the spinner still says "на 100 г": weight 450 g, 210 kcal a portion
        assertEquals(1, ((Spinner) root.findViewById(R.id.spinnerDoze)).getSelectedItemPosition());
        // 450 g is 4.5 hundreds of grams, and 210 / 4.5 = 46.67, shown as 46, so the figure is cut
        // rather than rounded.
        assertEquals("100 г / 46 ккал", text(R.id.txtRecipeCalInfo));
    }

    @Test
    public void rateLoggedInChangesIconsAndTakesServerCounts() throws Exception {
        open(true);
        // The filled like icon and the unfilled dislike icon appear at once, before any server
        // answer.
        click(R.id.iconBigLike);
        assertEquals(R.drawable.big_likef, image(R.id.iconBigLike));
        assertEquals(R.drawable.big_dislike, image(R.id.iconBigDislike));
        // Waits for the server to hold the rate and for the shown count to equal the number of
        // accounts liking it. This shows the count is taken from the server, not just incremented
        // locally.
        assertTrue(Host.idleUntil(() -> Integer.valueOf(1).equals(TestApp.server.getRecipeRate(author, RECIPE))
                && text(R.id.txtLike).equals(serverCount(1)), WAIT));
        assertEquals(serverCount(-1), text(R.id.txtDislike));

        // Switching to dislike empties the like icon and fills the dislike one.
        click(R.id.iconBigDislike);
        assertEquals(R.drawable.big_like, image(R.id.iconBigLike));
        assertEquals(R.drawable.big_dislikef, image(R.id.iconBigDislike));
        assertTrue(Host.idleUntil(() -> Integer.valueOf(-1).equals(TestApp.server.getRecipeRate(author, RECIPE))
                && text(R.id.txtDislike).equals(serverCount(-1)), WAIT));
        assertEquals(serverCount(1), text(R.id.txtLike));
        // The local recipe row keeps the rate and both counts as the server reported them.
        assertEquals(1, count("SELECT * FROM tbl_recipes WHERE recipe_id=5 AND myrate=-1 AND rlike="
                + serverCount(1) + " AND rdislike=" + serverCount(-1)));

        // a recipe not rated yet, shown in the same screen, fills neither icon
        root = RecipeDataTest.open(activity, 2).getView();
        // root now points at the view returned for recipe 2, so the icon reads below look at that
        // recipe.
        assertEquals(R.drawable.big_like, image(R.id.iconBigLike));
        assertEquals(R.drawable.big_dislike, image(R.id.iconBigDislike));
    }

    @Test
    public void rateLoggedOutAsksLoginThenSendsTheRate() throws Exception {
        open(false);
        // A unique account exists on the server, but the app is not logged in with it.
        String name = "rater" + System.nanoTime();
        author = TestApp.server.addAccount(name + "@mail.ru", name, name, "secret1");
        click(R.id.iconBigDislike);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(FragmentsManager.FRM_RECIPE, FragmentsManager.getCurFragment());
        assertEquals(R.drawable.big_dislike, image(R.id.iconBigDislike));

        click(R.id.iconBigLike);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Это доступно только зарегистрированным пользователям. Войти сейчас?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Yes leads to the login screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_LOGIN, WAIT));
        // After login the app returns to the recipe screen and sends the like that was tapped
        // last, not the refused dislike.
        login(name, "secret1");
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_RECIPE
                && Integer.valueOf(1).equals(TestApp.server.getRecipeRate(author, RECIPE)), WAIT));
        assertEquals(R.drawable.big_likef, image(R.id.iconBigLike));
        assertTrue(Host.idleUntil(() -> text(R.id.txtLike).equals(serverCount(1)), WAIT));
    }

    @Test
    public void rateOfflineSaysConnectionNeededAndSendsNothing() throws Exception {
        open(true);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Counted before the taps, so the later check catches any dialog opened by either tap.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.iconBigLike);
        assertEquals("Нужно подключение к интернету", ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the first tap's toast.
        ShadowToast.reset();
        click(R.id.addCommentButton);
        assertEquals("Нужно подключение к интернету", ShadowToast.getTextOfLatestToast());
        // Gives any request time to reach the server before checking that nothing was stored.
        idle(1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(TestApp.server.getRecipeRate(author, RECIPE));
        // The local rate stays 0 and the shown like count stays at the database's 18.
        assertEquals(1, count("SELECT * FROM tbl_recipes WHERE recipe_id=5 AND myrate=0"));
        assertEquals("18", text(R.id.txtLike));
    }

    @Test
    public void deleteMyCommentAsksAndRemovesItLocallyAndOnServer() throws Exception {
        open(true);
        // The comment is written in a dialog and sent on OK; the delete icon appears only once a
        // comment exists.
        click(R.id.addCommentButton);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editCommentText)).setText("Очень вкусно");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> "Очень вкусно".equals(TestApp.server.getComment(author, RECIPE)), WAIT));
        assertEquals(View.VISIBLE, root.findViewById(R.id.imgMyCommentDelete).getVisibility());

        // "No" keeps it, "Yes" removes it here and on the server
        click(R.id.imgMyCommentDelete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить ваш отзыв?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Answering No keeps the comment text on screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("Очень вкусно", text(R.id.txtMyComment));
        click(R.id.imgMyCommentDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("Вы ещё не оставили отзыв об этом рецепте", text(R.id.txtMyComment));
        assertEquals(View.VISIBLE, root.findViewById(R.id.addCommentButton).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.imgMyCommentDelete).getVisibility());
        // The local comment row is gone right after the dialog, while the server's copy is removed
        // later, so that part is polled.
        assertEquals(0, count("SELECT * FROM tbl_comments WHERE recipe_id=5 AND author_id=" + author));
        assertTrue(Host.idleUntil(() -> TestApp.server.getComment(author, RECIPE) == null, WAIT));
    }

    @Test
    public void editingMyCommentWithoutTapKeepsMyRate() throws Exception {
        open(true);
        click(R.id.addCommentButton);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editCommentText)).setText("Суховато");
        // The dislike icon in the dialog sends a rate of -1 together with the comment.
        edit.findViewById(R.id.imgDislike).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> Integer.valueOf(-1).equals(TestApp.server.getRecipeRate(author, RECIPE)), WAIT));

        // The comment is edited again without touching the rate icons.
        click(R.id.imgMyCommentEdit);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editCommentText)).setText("Суховато, но вкусно");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> "Суховато, но вкусно".equals(TestApp.server.getComment(author, RECIPE)), WAIT));
        // Waits past the text's arrival so that any rate sent after it would show in the checks
        // below.
        idle(1000);
        assertEquals(Integer.valueOf(-1), TestApp.server.getRecipeRate(author, RECIPE));
        assertEquals(1, count("SELECT * FROM tbl_recipes WHERE recipe_id=5 AND myrate=-1"));
    }

    @Test
    public void likeAndDislikeOfOthersCommentChangeItsShownRate() throws Exception {
        open(true);
        // The first comment row belongs to another author; the server knows that comment as 14,
        // the id used in the lookups below.
        View row = ((ViewGroup) root.findViewById(R.id.lnComments)).getChildAt(0);
        TextView rate = (TextView) row.findViewById(R.id.txtCommentRate);
        assertEquals("2", rate.getText().toString());
        row.findViewById(R.id.imgCommentLike).performClick();
        // One like takes the shown rate from 2 to 3. A second like is ignored, so it stays at 3.
        assertEquals("3", rate.getText().toString());
        row.findViewById(R.id.imgCommentLike).performClick();
        assertEquals("3", rate.getText().toString());
        assertTrue(Host.idleUntil(() -> Integer.valueOf(1).equals(TestApp.server.getCommentRate(author, 14)), WAIT));
        row.findViewById(R.id.imgCommentDisLike).performClick();
        // Dislike after like both removes the like and adds a dislike, so the rate goes from 3 to
        // 1.
        assertEquals("1", rate.getText().toString());
        assertTrue(Host.idleUntil(() -> Integer.valueOf(-1).equals(TestApp.server.getCommentRate(author, 14)), WAIT));
    }

    /**
     * Starts the app with recipe 5 on the home card and opens it by a tap on the card; when
     * logged in, an account made on the server logs in through the login screen first.
     */
    private void open(boolean loggedIn) throws Exception {
        // Written before the activity starts so that the home card shows recipe 5.
        new Settings(RuntimeEnvironment.getApplication()).setRecord("settings_popular_recipe", Integer.toString(RECIPE));
        activity = Host.start();
        if (loggedIn) {
            String name = "cook" + System.nanoTime();
            author = TestApp.server.addAccount(name + "@mail.ru", name, name, "secret1");
            // The profile item opens the login screen while nobody is logged in. A successful
            // login lands on the profile, and the begin item then returns to the home screen.
            activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
            assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_LOGIN, WAIT));
            login(name, "secret1");
            assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_PROFILE, WAIT));
            activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_begin));
            assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_BEGIN, WAIT));
        }
        // The card tap is what opens the recipe screen.
        FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        // The fragment is taken before it becomes current, so the wait covers both its turn and
        // its view existing.
        final RecipeFragment fragment = (RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE);
        assertTrue(Host.idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_RECIPE
                && fragment.getView() != null, WAIT));
        // Lets the fragment fill its views before root is taken.
        idle(100);
        root = fragment.getView();
    }

    /** Types the login and password into the shown login screen and submits it. */
    private void login(String login, String passwd) {
        // The login fragment must already be shown, or its view is not there to fill.
        View v = FragmentsManager.getFragment(FragmentsManager.FRM_LOGIN).getView();
        ((EditText) v.findViewById(R.id.edProfileLogin)).setText(login);
        ((EditText) v.findViewById(R.id.edPasswd)).setText(passwd);
        v.findViewById(R.id.btnSubmitLogin).performClick();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // A short idle so handlers the tap posted run before the next step.
        idle(10);
    }

    private static void idle(long millis) {
        // Advances the Robolectric main looper's clock by the given time, running every task due
        // in it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets the smooth scroll run out and draws its frame. */
    private static void frame(ScrollView sv) {
        // After the idle, computeScroll moves scrollY to where the scroller ended, which otherwise
        // happens only while drawing.
        idle(1000);
        sv.computeScroll();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // The drawable's shadow gives the resource it was built from, which is compared with
        // R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View row(ListView lv, int position) {
        // Children exist only for laid-out rows, so the position is offset by the first visible
        // one. The result is null for a row not laid out.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** How many accounts made on the server so far rate the recipe with the rate's sign. */
    private String serverCount(int sign) {
        int n = 0;
        // Scans every account id from 1001 up to author. With sign 1 it counts likes and with -1
        // dislikes; a rate of 0 or none is skipped. For example, if 1001 likes, 1002 dislikes and
        // author likes, serverCount(1) returns "2".
        for (int id = 1001; id <= author; id++) {
            Integer rate = TestApp.server.getRecipeRate(id, RECIPE);
            if (rate != null && rate * sign > 0) n++;
        }
        // Returned as a string so it compares directly with a TextView's text.
        return Integer.toString(n);
    }

    private int count(String sql) {
        // Queries through reopenDataBase and returns the row count, 0 for no match. The cursor is
        // closed before returning.
        Cursor cur = ((MyApplication) activity.getApplication()).dbo.reopenDataBase().rawQuery(sql, null);
        int n = cur.getCount();
        cur.close();
        return n;
    }
}
