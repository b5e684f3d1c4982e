/*
 * Exercises the recipe screen's stored data through its own buttons and dialogs, checking both the
 * views and the rows in the app's SQLite database. Each test starts MainActivity with Host.start,
 * then opens a recipe with open(), which swaps in FRM_RECIPE and sets the recipe id. Each click
 * goes through click(), which runs the looper on for half a second so fades and layout finish
 * before the next step. query() reads the database through the app's reopened handle, and screen()
 * gathers every visible text so snackbar messages can be found. The comment test also registers an
 * account on TestApp.server and reads back what the server received.
 */
package ru.dalnoto.myrecipes;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Recipe;
import ru.dalnoto.myrecipes.recipes.RecipeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recipe screen's own data: favourite, notes, the shopping list, my comment, others' comments
 * and the units of the ingredient rows, each through the screen's buttons and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeDataTest {

    @Test
    public void favouriteTogglesInDatabaseWithSnackbar() throws Exception {
        MainActivity a = Host.start();
        // Each tap on the heart flips fav for recipe 2 in v_recipes and shows a matching snackbar,
        // found among the whole window's texts.
        View icon = open(a, 2).getView().findViewById(R.id.iconFavority);

        click(icon);
        assertEquals("1", query(a, "SELECT fav FROM v_recipes WHERE recipe_id=2"));
        assertTrue(screen(a).contains("Рецепт добавлен в избранное"));
        click(icon);
        assertEquals("0", query(a, "SELECT fav FROM v_recipes WHERE recipe_id=2"));
        assertTrue(screen(a).contains("Рецепт удалён из избранного"));
    }

    @Test
    public void notesSavedAndShownAfterReopening() throws Exception {
        MainActivity a = Host.start();
        // Add notes opens the dialog tagged NotesDialog.
        click(open(a, 3).getView().findViewById(R.id.addNotesButton));
        AlertDialog dialog = dialog(a, "NotesDialog", null);
        ((EditText) dialog.findViewById(R.id.editText)).setText("Меньше соли");
        // OK saves the note into tbl_recipes for this recipe.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Меньше соли", query(a, "SELECT notes FROM tbl_recipes WHERE recipe_id=3"));

        // The note must not carry over: recipe 2 still shows its add button and no note text.
        // Reopening recipe 3 shows the note and hides the add button.
        View other = open(a, 2).getView();
        assertEquals(View.VISIBLE, other.findViewById(R.id.addNotesButton).getVisibility());
        assertFalse(screen(a).contains("Меньше соли"));
        View root = open(a, 3).getView();
        assertEquals("Меньше соли", ((TextView) root.findViewById(R.id.txtNotesText)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.addNotesButton).getVisibility());
    }

    @Test
    public void shoppingListSumsByIngredientKeepsRecipesApartChecksAndClears() throws Exception {
        MainActivity a = Host.start();
        // Both recipes add the same two ingredients at different portion counts, so the shopping
        // list has entries to merge.
        addEggAndMilk(open(a, 4).getView(), R.id.iconIncPortion, 4);   // 4 -> 8 portions
        assertTrue(screen(a).contains("Ингредиенты добавлены в список покупок"));
        addEggAndMilk(open(a, 7).getView(), R.id.iconDecPortion, 2);   // 4 -> 2 portions

        // The drawer's cart item opens the shopping screen.
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_cart));
        Host.idleUntil(() -> FragmentsManager.getFragment(FragmentsManager.FRM_SHOPPING).isResumed(), 5000);
        View root = FragmentsManager.getFragment(FragmentsManager.FRM_SHOPPING).getView();
        ViewGroup list = (ViewGroup) root.findViewById(R.id.shoppingExpListView);
        // The first tab groups by product category and sums across recipes: 450 ml of milk is 200
        // + 250, and 3 eggs are 2 + 1, as the per-recipe tab shows below.
        assertEquals(Arrays.asList("Молочные продукты и яйца", "Молоко", "450 мл", "Яйцо куриное", "3 штуки"), texts(list));

        // One tap on the summed egg row sets checked on two rows for one ingredient id, while the
        // other ingredient's rows stay at zero.
        click(row(list, R.id.expandedListItem, "Яйцо куриное").findViewById(R.id.checkBox));
        assertEquals("2", query(a, "SELECT SUM(checked) FROM tbl_shopping_list WHERE ingredient_id=16"));
        assertEquals("0", query(a, "SELECT SUM(checked) FROM tbl_shopping_list WHERE ingredient_id=17"));

        ((TabLayout) a.findViewById(R.id.tabs2)).getTabAt(2).select();
        // Tab 2 splits the list by recipe; animate lets the switch and its layout settle.
        animate();
        assertEquals(Arrays.asList("Котлеты по-домашнему", "Яйцо куриное", "2 штуки", "Молоко", "200 мл",
                "Блины на молоке", "Молоко", "250 мл", "Яйцо куриное", "1 штука"), texts(list));
        // Rows with no expandedListItem are recipe headers and are skipped. In every other row,
        // only the egg rows may be checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView title = (TextView) r.findViewById(R.id.expandedListItem);
            if (title != null) {
                assertEquals(title.getText().toString().equals("Яйцо куриное"), ((CheckBox) r.findViewById(R.id.checkBox)).isChecked());
            }
        }

        // Clearing empties tbl_shopping_list, removes all rows and shows the empty-list message.
        click(root.findViewById(R.id.btnClearShoppingList));
        assertEquals("0", query(a, "SELECT COUNT(1) FROM tbl_shopping_list"));
        assertEquals(0, list.getChildCount());
        TextView empty = (TextView) root.findViewById(R.id.txtShoppingListIsEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Список покупок пуст", empty.getText().toString());
    }

    @Test
    public void myCommentGetsLocalIdAfterLoginAndEditUpdatesIt() throws Exception {
        MainActivity a = Host.start();
        // The returned author id is what later finds this user's comment on the server and in
        // tbl_comments.
        int author = TestApp.server.addAccount("tdb@example.ru", "Повар Тест", "tdb_comment", "secret1");
        // With no user logged in, adding a comment first shows a dialog whose positive button
        // leads to the login screen.
        click(open(a, 6).getView().findViewById(R.id.addCommentButton));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Host.idleUntil(() -> FragmentsManager.getFragment(FragmentsManager.FRM_LOGIN).isResumed(), 5000);
        View login = FragmentsManager.getFragment(FragmentsManager.FRM_LOGIN).getView();
        ((EditText) login.findViewById(R.id.edProfileLogin)).setText("tdb_comment");
        ((EditText) login.findViewById(R.id.edPasswd)).setText("secret1");
        // After logging in, the my-comment dialog appears, and saveComment checks that it starts
        // empty.
        click(login.findViewById(R.id.btnSubmitLogin));

        DialogFragment first = saveComment(a, null, "", "Очень вкусно");
        // The comment reaches the server on another thread, so this waits up to ten seconds.
        Host.idleUntil(() -> "Очень вкусно".equals(TestApp.server.getComment(author, 6)), 10000);
        assertEquals("Очень вкусно", TestApp.server.getComment(author, 6));
        String sql = "SELECT comment_id || ':' || comment FROM tbl_comments WHERE author_id=?";
        String row = query(a, sql, "" + author);
        // The local row is read as "id:text"; its id must be at or above
        // Recipe.USER_COMMENTS_BASE.
        int id = Integer.parseInt(row.split(":")[0]);
        assertTrue(id >= Recipe.USER_COMMENTS_BASE);
        assertEquals(id + ":Очень вкусно", row);

        RecipeFragment f = (RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE);
        assertEquals("Очень вкусно", ((TextView) f.getView().findViewById(R.id.txtMyComment)).getText().toString());
        click(f.getView().findViewById(R.id.imgMyCommentEdit));
        // The first dialog is passed as `after`, so the wait skips it and takes the next one shown
        // under the same tag. The same id and a count of one show that editing updates the row
        // rather than adding one.
        saveComment(a, first, "Очень вкусно", "Вкусно, но долго");
        Host.idleUntil(() -> "Вкусно, но долго".equals(TestApp.server.getComment(author, 6)), 10000);
        assertEquals("Вкусно, но долго", TestApp.server.getComment(author, 6));
        assertEquals(id + ":Вкусно, но долго", query(a, sql, "" + author));
        assertEquals("1", query(a, "SELECT COUNT(1) FROM tbl_comments WHERE author_id=?", "" + author));
    }

    @Test
    public void othersCommentsPageAndCountByDateAndUsefulness() throws Exception {
        MainActivity a = Host.start();
        // five more on recipe 1: 12 comments (2 pages by date), 10 with rate > 0 (1 page by usefulness)
        SQLiteDatabase db = ((MyApplication) a.getApplication()).dbo.reopenDataBase();
        // Guests 1 to 5 get later dt strings and rates 8 to 12 as i grows, so by date they lead in
        // reverse order.
        for (int i = 1; i <= 5; i++) {
            ContentValues v = new ContentValues();
            v.put("recipe_id", 1);
            v.put("author_id", 210 + i);
            v.put("user_name", "Гость " + i);
            v.put("comment", "Отзыв " + i);
            v.put("dt", "2018-04-0" + i);
            v.put("rate", 7 + i);
            db.insert("tbl_comments", null, v);
        }
        View root = open(a, 1).getView();
        ViewGroup comments = (ViewGroup) root.findViewById(R.id.lnComments);
        View nav = root.findViewById(R.id.clNavigation);
        View next = root.findViewById(R.id.btnCommentNavNext);
        // Ten comments fit a page, and the newest guest comes first.
        assertEquals("12", ((TextView) root.findViewById(R.id.txtMessagesCount)).getText().toString());
        assertEquals(Arrays.asList("Гость 5", "Гость 4"), authors(comments).subList(0, 2));
        assertEquals(10, comments.getChildCount());
        assertEquals(View.VISIBLE, nav.getVisibility());

        // The second tap is already past the last page, which stays at 2 and holds the remaining
        // two comments.
        click(next);
        click(next);
        assertEquals("2", ((TextView) root.findViewById(R.id.txtPaqeNumber)).getText().toString());
        assertEquals(Arrays.asList("Игорь", "Светлана"), authors(comments));
        click(root.findViewById(R.id.btnCommentNavPrev));
        assertEquals("1", ((TextView) root.findViewById(R.id.txtPaqeNumber)).getText().toString());

        Spinner useful = (Spinner) root.findViewById(R.id.spinnerUseful);
        // Item 1 of the spinner orders by usefulness: the guests come first by falling rate, and
        // all ten fit on one page, so the page navigation is hidden. Item 0 brings paging back.
        useful.setSelection(1);
        animate();
        assertEquals(Arrays.asList("Гость 5", "Гость 4", "Гость 3", "Гость 2", "Гость 1",
                "Наталья", "Светлана", "Татьяна", "Игорь", "Кирилл"), authors(comments));
        assertEquals(View.GONE, nav.getVisibility());
        useful.setSelection(0);
        animate();
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(10, comments.getChildCount());
    }

    @Test
    public void ingredientUnitFollowsPortions() throws Exception {
        MainActivity a = Host.start();
        // Recipe 5 starts at two portions with two mackerels. One decrement gives 1 штука, and
        // four increments give five portions and 5 штук, so the unit's word follows the number.
        View root = open(a, 5).getView();
        View list = root.findViewById(R.id.listIngredients);
        assertEquals("2 штуки", qty(list, "Скумбрия"));
        click(root.findViewById(R.id.iconDecPortion));
        assertEquals("1 штука", qty(list, "Скумбрия"));
        for (int i = 0; i < 4; i++) click(root.findViewById(R.id.iconIncPortion));
        assertEquals("5", ((TextView) root.findViewById(R.id.txtPortionsCount)).getText().toString());
        assertEquals("5 штук", qty(list, "Скумбрия"));
    }

    /** Opens the recipe as the home screen does, going home first when a recipe is shown. */
    static RecipeFragment open(MainActivity a, int recipeId) throws Exception {
        // When a recipe is already shown, this goes home first and waits for home to resume before
        // swapping the recipe screen in again.
        if (FragmentsManager.getCurFragment() == FragmentsManager.FRM_RECIPE) {
            a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_begin));
            Host.idleUntil(() -> FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).isResumed(), 5000);
        }
        RecipeFragment f = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
        f.setRecipeID(recipeId);
        // Waits until the fragment has resumed and its recipe object carries the requested id.
        Host.idleUntil(() -> f.isResumed() && f.recipe.getRecipeID() == recipeId, 5000);
        animate();
        return f;
    }

    /** Ticks egg and milk, changes the portions and adds them to the shopping list. */
    private static void addEggAndMilk(View root, int portionButton, int times) throws Exception {
        View list = root.findViewById(R.id.listIngredients);
        // Ingredient rows carry their name on the check box, so the row is found by that text and
        // its box ticked.
        click(row((ViewGroup) list, R.id.checkBox, "Яйцо куриное").findViewById(R.id.checkBox));
        click(row((ViewGroup) list, R.id.checkBox, "Молоко").findViewById(R.id.checkBox));
        for (int i = 0; i < times; i++) click(root.findViewById(portionButton));
        click(root.findViewById(R.id.addToCartButton));
    }

    private static void click(View v) {
        // Every click is followed by half a second of looper time, so its fade or layout has run
        // before the next assertion.
        v.performClick();
        animate();
    }

    /** Runs the main looper on for half a second of its clock (layout passes and fades). */
    private static void animate() {
        // Ten steps of 50 ms give 500 ms of looper clock in all.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** The dialog fragment with the tag shown after the given one (null: any). */
    private static AlertDialog dialog(MainActivity a, String tag, DialogFragment after) throws Exception {
        // Waits for a showing dialog under the tag that is not the `after` fragment.
        Host.idleUntil(() -> {
            DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d != after && d.getDialog() != null && d.getDialog().isShowing();
        }, 10000);
        // idleUntil's false result is ignored, so a dialog that never showed fails here on a null.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the comment into the my-comment dialog (which shows the old one) and presses OK. */
    private static DialogFragment saveComment(MainActivity a, DialogFragment after, String old, String text) throws Exception {
        // The tag is spelled as the app registers it.
        AlertDialog d = dialog(a, "MyCommenDialog", after);
        EditText edit = (EditText) d.findViewById(R.id.editCommentText);
        assertEquals(old, edit.getText().toString());
        edit.setText(text);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // Returns the fragment now under the tag, for a later call to pass as `after`.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MyCommenDialog");
    }

    private static String query(MainActivity a, String sql, String... args) {
        // Binds the args into the SQL, asserts at least one row, and returns its first column as
        // text, such as "2" for a SUM; the cursor is closed on return.
        SQLiteDatabase db = ((MyApplication) a.getApplication()).dbo.reopenDataBase();
        try (Cursor c = db.rawQuery(sql, args)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static List<String> screen(MainActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        Host.texts(v, out);
        return out;
    }

    /** The list's row whose view with the id shows the text. */
    private static View row(ViewGroup list, int id, String text) {
        // Looks only at rows the list currently holds, and fails with all of its texts when none
        // matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static String qty(View list, String title) {
        // The quantity is the txtQty text in the row whose check box shows the title.
        return ((TextView) row((ViewGroup) list, R.id.checkBox, title).findViewById(R.id.txtQty)).getText().toString();
    }

    /**
     * Each child of lnComments is one comment; this reads their authors in shown order.
     */
    private static List<String> authors(ViewGroup comments) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < comments.getChildCount(); i++) {
            out.add(((TextView) comments.getChildAt(i).findViewById(R.id.txtCommentAuthor)).getText().toString());
        }
        return out;
    }
}
