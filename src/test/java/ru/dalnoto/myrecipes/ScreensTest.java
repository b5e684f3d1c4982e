/*
 * Robolectric tests that reach the favourites, menus, login and feedback screens through tabs,
 * drawer items and taps, starting each time from Host.start. Every step waits through open until
 * the wanted screen is current and resumed, then reads its view. Outcomes are checked in the
 * views, in the Settings records login writes, and in the accounts, tokens and feedback the test
 * server holds. titles scrolls to each position so every RecyclerView row is bound before its
 * title is read. tap sends real touch events so the list handles them as a finger press.
 */
package ru.dalnoto.myrecipes;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.dalnoto.myrecipes.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.*;

/** The favourites, menus, login and feedback screens, reached by tabs and drawer items as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void favouritesFollowTheRecipeScreensToggleAndARowOpensTheRecipe() throws Exception {
        // Recipe 8 is put on the home card so the card opens the recipe that gets starred.
        new Settings(RuntimeEnvironment.getApplication()).setRecord("settings_popular_recipe", "8");
        MainActivity a = Host.start();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs0);
        // Tab 3 shows favourites, empty at the start.
        tabs.getTabAt(3).select();
        RecyclerView list = (RecyclerView) open(FRM_FAVORITY).findViewById(R.id.favorityRecyclerView);
        assertEquals(Collections.emptyList(), titles(list));

        tabs.getTabAt(0).select();
        open(FRM_BEGIN).findViewById(R.id.incPopularRecipe).performClick();
        // The star on the recipe screen adds the recipe, and the drawer item then shows the
        // favourites list holding it.
        open(FRM_RECIPE).findViewById(R.id.iconFavority).performClick();
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_favority));
        open(FRM_FAVORITY);
        assertEquals(Arrays.asList("Шарлотка с яблоками"), titles(list));

        Host.tapRow(list, 0);
        View recipe = open(FRM_RECIPE);
        assertEquals("Шарлотка с яблоками", text(recipe, R.id.recipe_name));
        // Un-starring and going back leaves the list empty again.
        recipe.findViewById(R.id.iconFavority).performClick();
        a.onBackPressed();
        open(FRM_FAVORITY);
        assertEquals(Collections.emptyList(), titles(list));
    }

    @Test
    public void menuTabListsTheMenusAndATapOpensThatMenusRecipes() throws Exception {
        MainActivity a = Host.start();
        ((TabLayout) a.findViewById(R.id.tabs0)).getTabAt(2).select();
        ViewGroup menus = (ViewGroup) open(FRM_MENUS).findViewById(R.id.lvMenus);
        List<String> shown = new ArrayList<>();
        // The menu names are collected in the order they appear.
        Host.texts(menus, shown);
        assertEquals(Arrays.asList("Завтрак", "Обед", "Ужин", "Праздничный стол"), shown);

        // A tap on the row holding Ужин lists that menu's recipes in order and sets the action bar
        // title to the menu name.
        tap(menus, Host.find(menus, "Ужин"));
        RecyclerView list = (RecyclerView) open(FRM_RECIPES).findViewById(R.id.recipesRecyclerView);
        assertEquals(Arrays.asList("Котлеты по-домашнему", "Скумбрия, запеченная с лимоном", "Картофельное пюре",
                "Винегрет"), titles(list));
        assertEquals("Ужин", a.getSupportActionBar().getTitle().toString());

        a.onBackPressed();
        // After going back, the menus view is looked up again before the next tap.
        menus = (ViewGroup) open(FRM_MENUS).findViewById(R.id.lvMenus);
        tap(menus, Host.find(menus, "Завтрак"));
        list = (RecyclerView) open(FRM_RECIPES).findViewById(R.id.recipesRecyclerView);
        assertEquals(Arrays.asList("Блины на молоке", "Шарлотка с яблоками"), titles(list));
    }

    @Test
    public void loginRefusesEmptyFieldsLocallyAndWrongPasswordByServerThenFillsDrawerAndOpensProfile() throws Exception {
        // A unique account name, so runs never collide on the server.
        String u = "scr" + System.nanoTime();
        int id = TestApp.server.addAccount(u + "@mail.ru", "Шеф" + u, u, "secret1");
        MainActivity a = Host.start();
        Settings settings = new Settings(a);
        View v = openLogin(a);
        type(v, R.id.edProfileLogin, u);
        v.findViewById(R.id.btnSubmitLogin).performClick();
        // Only a login is typed; idleUntil with a condition that is never true is just a 500 ms
        // wait.
        Host.idleUntil(() -> false, 500);
        // a request would have brought the server's refusal instead
        assertEquals("Заполните все поля", error(v, R.id.txtErrorMessage));
        assertEquals(View.VISIBLE, v.findViewById(R.id.clLoginFormContainer).getVisibility());

        // A wrong password keeps the form shown, hides the progress view and stores nothing.
        type(v, R.id.edPasswd, "wrong12");
        v.findViewById(R.id.btnSubmitLogin).performClick();
        assertTrue(Host.idleUntil(() -> "Неверный логин или пароль".equals(error(v, R.id.txtErrorMessage)), 10000));
        assertEquals(View.VISIBLE, v.findViewById(R.id.clLoginFormContainer).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.clLoginProgress).getVisibility());
        assertEquals("-1", settings.getRecord("user_author_id"));
        // Joining the two values checks that both are empty at once.
        assertEquals("", settings.getRecord("user_login") + settings.getRecord("user_token"));
        assertEquals("Гость", text(a.navigationView.getHeaderView(0), R.id.txtUsername));

        // The right password opens the profile and stores the id, the login and the token the
        // server issued. It also fills the drawer header.
        type(v, R.id.edPasswd, "secret1");
        v.findViewById(R.id.btnSubmitLogin).performClick();
        open(FRM_PROFILE);
        assertEquals(String.valueOf(id), settings.getRecord("user_author_id"));
        assertEquals(u, settings.getRecord("user_login"));
        assertEquals(TestApp.server.getToken(id), settings.getRecord("user_token"));
        View header = a.navigationView.getHeaderView(0);
        assertEquals("Шеф" + u, text(header, R.id.txtUsername));
        assertEquals(u + "@mail.ru", text(header, R.id.txtEmail));
    }

    @Test
    public void forgotPasswordNeedsALoginAndShowsTheServersAnswer() throws Exception {
        String u = "fgt" + System.nanoTime();
        TestApp.server.addAccount(u + "@mail.ru", "Забыл" + u, u, "secret1");
        View v = openLogin(Host.start());
        // With no login typed, the refusal happens locally.
        v.findViewById(R.id.txtLoginForgot).performClick();
        assertEquals("Введите логин, чтобы восстановить пароль", error(v, R.id.txtErrorMessage));

        // An unknown login gets the server's not-found toast; a known one gets a toast naming the
        // account's e-mail.
        type(v, R.id.edProfileLogin, "nobody" + u);
        v.findViewById(R.id.txtLoginForgot).performClick();
        assertTrue(Host.idleUntil(() -> "Пользователь не найден".equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(v, R.id.edProfileLogin, u);
        v.findViewById(R.id.txtLoginForgot).performClick();
        String sent = "Инструкция отправлена на " + u + "@mail.ru";
        assertTrue(Host.idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void feedbackReachesTheServerAndIsRefusedLocallyWithoutMessageOrValidEmail() throws Exception {
        MainActivity a = Host.start();
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_feedback));
        View v = open(FRM_FEEDBACK);
        int before = TestApp.server.getFeedback().size();
        type(v, R.id.edFeedbackName, "Ольга");
        type(v, R.id.edFeedbackEmail, "olga@mail.ru");
        // A message of spaces only counts as empty.
        type(v, R.id.edFeedbackMessage, "  ");
        v.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals("Введите текст сообщения", error(v, R.id.txtFeedbackError));
        type(v, R.id.edFeedbackMessage, "Добавьте больше супов");
        // A malformed address is refused too. After a wait, the server's feedback count is
        // unchanged.
        type(v, R.id.edFeedbackEmail, "olga@");
        v.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals("Неверный адрес электронной почты", error(v, R.id.txtFeedbackError));
        Host.idleUntil(() -> false, 500);
        assertEquals(before, TestApp.server.getFeedback().size());

        // A valid send adds exactly one entry at index before, with the three fields as typed. It
        // clears the message and hides the error as INVISIBLE.
        type(v, R.id.edFeedbackEmail, "olga@mail.ru");
        v.findViewById(R.id.btnSendFeedback).performClick();
        assertTrue(Host.idleUntil(() -> "Сообщение отправлено, спасибо!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<Map<String, String>> got = TestApp.server.getFeedback();
        assertEquals(before + 1, got.size());
        Map<String, String> f = got.get(before);
        assertEquals(Arrays.asList("Ольга", "olga@mail.ru", "Добавьте больше супов"),
                Arrays.asList(f.get("name"), f.get("email"), f.get("msg")));
        assertEquals("", text(v, R.id.edFeedbackMessage));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.txtFeedbackError).getVisibility());
    }

    // ---- helpers ----

    /** Waits until the screen is the current one and shown, then returns its view. */
    private static View open(int frm) throws Exception {
        // Waits up to 10 s; the extra 50 ms lets work posted on resume finish.
        assertTrue("screen " + frm, Host.idleUntil(() -> getCurFragment() == frm && getFragment(frm).isResumed(), 10000));
        Host.idleUntil(() -> false, 50);
        return getFragment(frm).getView();
    }

    /** Drawer "profile" with nobody logged in: the login screen. */
    private static View openLogin(MainActivity a) throws Exception {
        // The profile item opens the login screen only while nobody is logged in.
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_profile));
        return open(FRM_LOGIN);
    }

    /** The recipe titles the list shows, row by row. */
    private static List<String> titles(RecyclerView list) throws Exception {
        List<String> out = new ArrayList<>();
        // A RecyclerView binds only rows in view, so each position is scrolled to and waited for
        // up to 3 s before its title is read. An empty adapter gives an empty list.
        Host.idleUntil(() -> false, 50);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int p = i;
            list.scrollToPosition(p);
            Host.idleUntil(() -> list.findViewHolderForAdapterPosition(p) != null, 3000);
            out.add(text(list.findViewHolderForAdapterPosition(p).itemView, R.id.recipe_name));
        }
        return out;
    }

    /** A finger tap on the ListView's row holding the view: DOWN, then UP at its centre. */
    private static void tap(ViewGroup list, View inRow) {
        View row = inRow;
        while (row.getParent() != list) row = (View) row.getParent();
        // The row's centre in the list's coordinates, where both events land.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the DOWN handling before the UP arrives.
        ShadowLooper.idleMainLooper();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);   // ListView clicks after the pressed state
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The form's error when shown, "" otherwise. */
    private static String error(View root, int id) {
        View e = root.findViewById(id);
        // A hidden error, GONE or INVISIBLE, reads as "", so equality checks on the text cannot
        // match stale text.
        return e.getVisibility() == View.VISIBLE ? ((TextView) e).getText().toString() : "";
    }
}
