/*
 * Drives the account screens of MainActivity under Robolectric: registering, checking the register
 * and profile form fields, moving between login and register, editing the profile and logging out.
 * Results are checked three ways: in the views, in the Settings records and against
 * TestApp.server. Each test first calls Host.start, through openRegister or loggedIn, and that
 * call sets the activity and settings fields the instance helpers rely on. Every email, nick and
 * login gets a unique() suffix, so accounts made by earlier tests never collide with new ones. The
 * static helpers find views through FragmentsManager's fragments, wrap submit, save and focus-loss
 * steps, and call the server's API directly.
 */
package ru.dalnoto.myrecipes;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.profile.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.FRM_LOGIN;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.FRM_PROFILE;
import static ru.dalnoto.myrecipes.classes.FragmentsManager.FRM_REGISTER;

/** Register, profile and logout, against the API server replacement (accounts live for the whole run). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Counter appended by unique(), so two calls in the same millisecond still give different
     * suffixes.
     */
    private static int seq = 0;
    /**
     * Set only by openRegister or loggedIn; str() reads it, so those must run first.
     */
    private MainActivity activity;
    private Settings settings;

    @Test
    public void registerStoresAccountAndOpensProfile() throws Exception {
        // For example, if the clock modulo 100000000 is 4521 and seq is 7, u is "45217" and the
        // login becomes "cook45217".
        String u = unique();
        openRegister();
        // Every value clears the checks traced in registerChecksFieldsInOrder: a valid email, a
        // nick of at least 3, a login of at least 5, and two equal passwords of at least 6.
        fill(R.id.edProfileEmail, u + "@mail.ru", R.id.edProfileNick, "Повар" + u, R.id.edProfileLogin, "cook" + u,
                R.id.edPasswd, "secret1", R.id.edPasswd2, "secret1");
        view(FRM_REGISTER, R.id.btnSubmitLogin).performClick();

        // Registering goes to the server, so the test waits up to 10 s for the profile to become
        // current and resumed.
        assertTrue(Host.idleUntil(() -> shown(FRM_PROFILE), 10000));
        assertEquals("cook" + u, settings.getRecord("user_login"));
        assertEquals("Повар" + u, settings.getRecord("user_nick"));
        assertEquals(u + "@mail.ru", settings.getRecord("user_email"));
        // The author id the server gave is read back and used to ask the server for that account's
        // token, which must equal the stored one.
        int id = Integer.parseInt(settings.getRecord("user_author_id"));
        assertEquals(TestApp.server.getToken(id), settings.getRecord("user_token"));
        assertEquals("Повар" + u, text(FRM_PROFILE, R.id.edProfileNick));
    }

    @Test
    public void registerChecksFieldsInOrder() throws Exception {
        String u = unique();
        // A second account whose email, nick and login are all taken; the uniqueness checks below
        // use its values.
        TestApp.server.addAccount("taken" + u + "@mail.ru", "Занят" + u, "taken" + u, "secret1");
        openRegister();
        // On an empty form the general error is reported before any field-specific one.
        assertEquals(str(R.string.register_error_message), submit());
        // Every field is wrong at once, and each step below fixes one field, so each assertion
        // shows which check comes next: email format, nick length 3, login length 5, password
        // length 6, then password equality.
        fill(R.id.edProfileEmail, "not-an-email", R.id.edProfileNick, "ab", R.id.edProfileLogin, "abcd",
                R.id.edPasswd, "12345", R.id.edPasswd2, "123456");
        assertEquals(str(R.string.register_email_invalid), submit());
        fill(R.id.edProfileEmail, u + "@mail.ru");
        // "ab" has 2 characters, under the minimum of 3 that is formatted into the message.
        assertEquals(String.format(str(R.string.register_nick_is_short), 3), submit());
        fill(R.id.edProfileNick, "Ник" + u);
        // "abcd" is 4 characters, one short of 5.
        assertEquals(String.format(str(R.string.register_login_is_short), 5), submit());
        fill(R.id.edProfileLogin, "login" + u);
        // "12345" is 5 characters, one short of 6.
        assertEquals(String.format(str(R.string.register_passwd_is_short), 6), submit());
        // Both lengths now pass, but "1234567" differs from the repeat "123456".
        fill(R.id.edPasswd, "1234567");
        assertEquals(str(R.string.register_passwd_not_equals), submit());
        // Both passwords are now "123456", so every local check passes.
        fill(R.id.edPasswd, "123456");

        // the server's uniqueness answer on leaving each field
        int[] fields = {R.id.edProfileEmail, R.id.edProfileNick, R.id.edProfileLogin};
        // The taken, toasts and free arrays line up by index with fields.
        String[] taken = {"taken" + u + "@mail.ru", "Занят" + u, "taken" + u};
        int[] toasts = {R.string.register_email_exists, R.string.register_nick_exists, R.string.register_login_exists};
        String[] free = {u + "@mail.ru", "Ник" + u, "login" + u};
        // For each field, leaving it with a taken value shows a toast and blocks submitting.
        // Leaving it again with a free value clears that mark before the next field, so only one
        // field is marked at a time.
        for (int i = 0; i < 3; i++) {
            leave(FRM_REGISTER, fields[i], taken[i]);
            assertEquals(str(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(str(R.string.register_fields_invalid), submit());
            // Restoring the free value keeps the next field's assertions about that field alone.
            leave(FRM_REGISTER, fields[i], free[i]);
        }

        // the nick takes letters, digits, "_" and "-" only: a typed insertion with others is dropped
        EditText nick = (EditText) view(FRM_REGISTER, R.id.edProfileNick);
        // The whole inserted text is dropped, not just the "!", so the field ends empty.
        nick.setText("Ник!" + u);
        assertEquals("", nick.getText().toString());
        assertEquals(str(R.string.profile_invalid_char), ShadowToast.getTextOfLatestToast());
        // Cyrillic letters, digits, "_" and "-" all pass, and the text stays as typed.
        nick.setText("Ник_" + u + "-x");
        assertEquals("Ник_" + u + "-x", nick.getText().toString());

        // a duplicate the field checks did not see: the server refuses, the form comes back
        fill(R.id.edProfileLogin, "taken" + u);
        view(FRM_REGISTER, R.id.btnSubmitLogin).performClick();
        // The refusal arrives asynchronously, so the test waits for the error to become visible.
        assertTrue(Host.idleUntil(() -> view(FRM_REGISTER, R.id.txtErrorMessage).getVisibility() == View.VISIBLE, 10000));
        assertEquals(str(R.string.register_unknow_error), text(FRM_REGISTER, R.id.txtErrorMessage));
        // The form container stays visible, so the user can correct the data and try again.
        assertEquals(View.VISIBLE, view(FRM_REGISTER, R.id.clLoginFormContainer).getVisibility());
        // The stored author id is still "-1", so no server id was saved.
        assertEquals("-1", settings.getRecord("user_author_id"));
    }

    @Test
    public void registerBackAndCloseLeadToLoginAndPendingActionRuns() throws Exception {
        openRegister();
        activity.onBackPressed();
        assertTrue(Host.idleUntil(() -> shown(FRM_LOGIN), 5000));
        ((EditText) view(FRM_LOGIN, R.id.edProfileLogin)).setText("nobody" + unique());
        ((EditText) view(FRM_LOGIN, R.id.edPasswd)).setText("wrong12");
        view(FRM_LOGIN, R.id.btnSubmitLogin).performClick();
        assertTrue(Host.idleUntil(() -> view(FRM_LOGIN, R.id.txtErrorMessage).getVisibility() == View.VISIBLE, 10000));
        view(FRM_LOGIN, R.id.txtLoginRegister).performClick();
        assertTrue(Host.idleUntil(() -> shown(FRM_REGISTER), 5000));
        // The close icon leads back to login just as the back press did.
        view(FRM_REGISTER, R.id.imgRegClose).performClick();
        assertTrue(Host.idleUntil(() -> shown(FRM_LOGIN), 5000));
        // shown again: no earlier try's message or password
        assertEquals(View.INVISIBLE, view(FRM_LOGIN, R.id.txtErrorMessage).getVisibility());
        assertEquals("", text(FRM_LOGIN, R.id.edPasswd));

        // an action waiting for the login (as the recipe's rating sets it) runs after registering instead
        boolean[] ran = {false};
        ((LoginFragment) FragmentsManager.getFragment(FRM_LOGIN)).setAfterLoginRun(() -> ran[0] = true);
        view(FRM_LOGIN, R.id.txtLoginRegister).performClick();
        assertTrue(Host.idleUntil(() -> shown(FRM_REGISTER), 5000));
        String u = unique();
        fill(R.id.edProfileEmail, u + "@mail.ru", R.id.edProfileNick, "Гость" + u, R.id.edProfileLogin, "guest" + u,
                R.id.edPasswd, "secret1", R.id.edPasswd2, "secret1");
        view(FRM_REGISTER, R.id.btnSubmitLogin).performClick();
        // The flag is set only when the pending action runs.
        assertTrue(Host.idleUntil(() -> ran[0], 10000));
        assertEquals("guest" + u, settings.getRecord("user_login"));
        // When a pending action runs, the register fragment stays current; without one the profile
        // opens, as in registerStoresAccountAndOpensProfile.
        assertEquals(FRM_REGISTER, FragmentsManager.getCurFragment());
    }

    @Test
    public void profileShowsAccountSavesToServerAndLogsOut() throws Exception {
        String u = unique();
        // Starts with a server account already logged in by its stored token, with the profile
        // open.
        int id = loggedIn(u);
        assertEquals(String.valueOf(id), text(FRM_PROFILE, R.id.txtUserID));
        assertEquals("prof" + u, text(FRM_PROFILE, R.id.edProfileLogin));
        assertEquals("Шеф" + u, text(FRM_PROFILE, R.id.edProfileNick));
        assertEquals(u + "@mail.ru", text(FRM_PROFILE, R.id.edProfileEmail));

        ((EditText) view(FRM_PROFILE, R.id.edProfileNick)).setText("Новый" + u);
        ((EditText) view(FRM_PROFILE, R.id.edProfileEmail)).setText("new" + u + "@mail.ru");
        ((EditText) view(FRM_PROFILE, R.id.edNewPasswd)).setText("newpass1");
        ((EditText) view(FRM_PROFILE, R.id.edNewPasswd2)).setText("newpass1");
        view(FRM_PROFILE, R.id.btnSaveProfile).performClick();
        // Saving goes to the server, so the test waits for the saved toast.
        assertTrue(Host.idleUntil(() -> str(R.string.profile_saved_text).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Новый" + u, settings.getRecord("user_nick"));
        assertEquals("new" + u + "@mail.ru", settings.getRecord("user_email"));
        // The drawer header shows the new nick and email without a restart.
        View header = activity.navigationView.getHeaderView(0);
        assertEquals("Новый" + u, ((TextView) header.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("new" + u + "@mail.ru", ((TextView) header.findViewById(R.id.txtEmail)).getText().toString());
        // The new-password field is emptied once the save succeeds.
        assertEquals("", text(FRM_PROFILE, R.id.edNewPasswd));
        // Logging in with the new password through the API proves the server stored the password,
        // nick and email.
        JSONObject account = new JSONObject(post("cmd=login&login=prof" + u + "&passwd=newpass1"));
        assertEquals("Новый" + u, account.getString("name"));
        assertEquals("new" + u + "@mail.ru", account.getString("email"));

        view(FRM_PROFILE, R.id.btnLogout).performClick();
        assertTrue(Host.idleUntil(() -> shown(FRM_LOGIN), 5000));
        // Logout writes "" to both records, while a failed registration leaves the author id at
        // "-1".
        assertEquals("", settings.getRecord("user_author_id"));
        assertEquals("", settings.getRecord("user_token"));
    }

    @Test
    public void profileChecksFieldsInOrder() throws Exception {
        String u = unique();
        // Another account, used to provoke the uniqueness errors.
        TestApp.server.addAccount("other" + u + "@mail.ru", "Другой" + u, "other" + u, "secret1");
        loggedIn(u);
        ((EditText) view(FRM_PROFILE, R.id.edProfileNick)).setText("");
        // With an empty nick, the general error comes before any other.
        assertEquals(str(R.string.register_error_message), save());
        ((EditText) view(FRM_PROFILE, R.id.edProfileNick)).setText("ab");
        ((EditText) view(FRM_PROFILE, R.id.edProfileEmail)).setText("bad@");
        // "bad@" is reported before the 2-character nick, so the email check runs first.
        assertEquals(str(R.string.register_email_invalid), save());
        ((EditText) view(FRM_PROFILE, R.id.edProfileEmail)).setText(u + "@mail.ru");
        assertEquals(String.format(str(R.string.register_nick_is_short), 3), save());
        ((EditText) view(FRM_PROFILE, R.id.edProfileNick)).setText("Шеф" + u);
        ((EditText) view(FRM_PROFILE, R.id.edNewPasswd)).setText("12345");
        // A new password of 5 characters is too short; a blank one skips the password checks.
        assertEquals(String.format(str(R.string.register_passwd_is_short), 6), save());
        ((EditText) view(FRM_PROFILE, R.id.edNewPasswd)).setText("123456");
        // "123456" is compared with the still-empty repeat field.
        assertEquals(str(R.string.register_passwd_not_equals), save());
        ((EditText) view(FRM_PROFILE, R.id.edNewPasswd)).setText("");

        // another account's email and nick are refused on leaving the field; the own ones are not
        leave(FRM_PROFILE, R.id.edProfileEmail, "other" + u + "@mail.ru");
        assertEquals(str(R.string.register_email_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.register_fields_invalid), save());
        // The toast count before leaving with the account's own email; it must not grow, so the
        // own email is not treated as taken.
        int ownEmail = ShadowToast.shownToastCount();
        leave(FRM_PROFILE, R.id.edProfileEmail, u + "@mail.ru");
        assertEquals(ownEmail, ShadowToast.shownToastCount());
        leave(FRM_PROFILE, R.id.edProfileNick, "Другой" + u);
        assertEquals(str(R.string.register_nick_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.register_fields_invalid), save());
        // The same check for the own nick.
        int toasts = ShadowToast.shownToastCount();
        leave(FRM_PROFILE, R.id.edProfileNick, "Шеф" + u);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a taken nick the field check did not see: the server refuses and the stored nick stays
        ((EditText) view(FRM_PROFILE, R.id.edProfileNick)).setText("Другой" + u);
        assertEquals("", save());
        // The server's refusal arrives later and shows in the profile's error view.
        assertTrue(Host.idleUntil(() -> view(FRM_PROFILE, R.id.txtProfileErrorMessage).getVisibility() == View.VISIBLE, 10000));
        assertEquals(str(R.string.register_unknow_error), text(FRM_PROFILE, R.id.txtProfileErrorMessage));
        assertEquals("Шеф" + u, settings.getRecord("user_nick"));
    }

    // ---- helpers ----

    private static String unique() {
        // The clock modulo 100000000 (at most 8 digits) followed by seq.
        return Long.toString(System.currentTimeMillis() % 100000000L) + (seq++);
    }

    /** An account on the server, logged in at start-up by its stored token, with the profile open. */
    private int loggedIn(String u) throws Exception {
        // The account and its token are written to Settings before the start, so MainActivity logs
        // in by token while starting.
        int id = TestApp.server.addAccount(u + "@mail.ru", "Шеф" + u, "prof" + u, "secret1");
        // Built on the application context because no activity exists yet.
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        s.setRecord("user_author_id", String.valueOf(id));
        s.setRecord("user_login", "prof" + u);
        s.setRecord("user_nick", "Шеф" + u);
        s.setRecord("user_email", u + "@mail.ru");
        s.setRecord("user_token", TestApp.server.getToken(id));
        activity = Host.start();
        settings = new Settings(activity);
        // Token login is asynchronous; it is done once the client reports this id.
        assertTrue(Host.idleUntil(() -> activity.client.getUserID() == id, 10000));
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
        assertTrue(Host.idleUntil(() -> shown(FRM_PROFILE), 5000));
        return id;
    }

    /** Drawer "profile" with nobody logged in gives the login screen; its link opens the register form. */
    private void openRegister() throws Exception {
        activity = Host.start();
        settings = new Settings(activity);
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
        assertTrue(Host.idleUntil(() -> shown(FRM_LOGIN), 5000));
        // Opening the login screen through the drawer leaves the profile item checked.
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_profile).isChecked());
        view(FRM_LOGIN, R.id.txtLoginRegister).performClick();
        assertTrue(Host.idleUntil(() -> shown(FRM_REGISTER), 5000));
    }

    private static boolean shown(int frm) {
        // isResumed is required as well as the current id, so the fragment's views are live before
        // the test touches them.
        return FragmentsManager.getCurFragment() == frm && FragmentsManager.getFragment(frm).isResumed();
    }

    private static View view(int frm, int id) {
        // Works only once the fragment has created its view.
        return FragmentsManager.getFragment(frm).getView().findViewById(id);
    }

    private static String text(int frm, int id) {
        return ((TextView) view(frm, id)).getText().toString();
    }

    private String str(int res) {
        // Needs activity, so it must run after openRegister or loggedIn.
        return activity.getString(res);
    }

    /** Types into register fields: id, text, id, text... */
    private static void fill(Object... pairs) {
        // The arguments alternate Integer view id and String text, and each pair is cast as such.
        for (int i = 0; i < pairs.length; i += 2) ((EditText) view(FRM_REGISTER, (Integer) pairs[i])).setText((String) pairs[i + 1]);
    }

    /** Submits the register form; the error shown, "" when none. */
    private static String submit() throws Exception {
        view(FRM_REGISTER, R.id.btnSubmitLogin).performClick();
        // The condition never holds, so the result is ignored; the call is made only for the wait
        // it does.
        Host.idleUntil(() -> false, 0);
        View msg = view(FRM_REGISTER, R.id.txtErrorMessage);
        return msg.getVisibility() == View.VISIBLE ? ((TextView) msg).getText().toString() : "";
    }

    /**
     * There is no wait here, so only local checks are seen; server answers are checked separately,
     * as in profileChecksFieldsInOrder.
     */
    private static String save() throws Exception {
        view(FRM_PROFILE, R.id.btnSaveProfile).performClick();
        View msg = view(FRM_PROFILE, R.id.txtProfileErrorMessage);
        return msg.getVisibility() == View.VISIBLE ? ((TextView) msg).getText().toString() : "";
    }

    /** Types the value and moves the focus on, then waits for the field's server check. */
    private static void leave(int frm, int id, String value) throws Exception {
        EditText et = (EditText) view(frm, id);
        // Focusing first makes the later focus move a real loss of focus, which is what triggers
        // the check.
        et.requestFocus();
        et.setText(value);
        // Each form has its own password field to take the focus: edNewPasswd on the profile,
        // edPasswd on register.
        view(frm, frm == FRM_PROFILE ? R.id.edNewPasswd : R.id.edPasswd).requestFocus();
        assertFalse(et.hasFocus());
        // getCompoundDrawables returns left, top, right, bottom; index 2 is set once the server
        // check has answered.
        assertTrue(Host.idleUntil(() -> et.getCompoundDrawables()[2] != null, 10000));
    }

    /** Asks the API server replacement directly, as another client would. */
    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + "/api").openConnection();
        // Writing to the output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole response a single token.
            return s.useDelimiter("\\A").next();
        }
    }
}
