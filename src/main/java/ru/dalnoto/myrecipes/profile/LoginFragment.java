/*
 * Login form: a submit hides the form behind a progress view, registers this fragment as
 * APIClient's login callback and starts a login with the entered credentials.
 * LoginFinishedCallback shows the form again and, on success, writes the account to Settings, then
 * either runs the pending afterLoginRun once or opens the profile. The pending action is shared
 * with RegisterFragment: tapping the register link hands it over and clears it here. The forgotten
 * password link sends the trimmed login and shows the server's reply as a toast. The view is built
 * once and reused, so onStart clears the password and error on each showing.
 */
package ru.dalnoto.myrecipes.profile;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.APIClient;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.classes.Utility;

/**
 * Login form: logs in through APIClient, stores the account in settings on success and then runs
 * the pending afterLoginRun once, or opens the profile. Also links to registration and to the
 * forgotten password request.
 */
public class LoginFragment extends MyFragment implements APIClient.APIClientLoginInterface {

    private final static String CLASS_NAME = "LOGIN_FRAGMENT";

    /**
     * The index reported to FragmentsManager on every onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_LOGIN;
    /**
     * During a login the progress view is shown and the form hidden; LoginFinishedCallback swaps
     * them back.
     */
    protected ConstraintLayout clLoginFormContainer, clLoginProgress;
    protected EditText edLogin, edPasswd;
    protected TextView txtErrorMessage;
    protected Settings settings;
    /**
     * The action to run after a successful login; null means open the profile. It is cleared when
     * run or when handed to registration.
     */
    protected Runnable afterLoginRun;

    public LoginFragment() {
        this.title_res_id       = R.string.tab_profile;
        this.layout_res_id      = R.layout.login;
        this.tab_layout_index   = FragmentsManager.TL_MAIN;
    }

    /**
     * Replaces any earlier pending action; passing null makes a successful login open the profile.
     */
    public void setAfterLoginRun(Runnable afterLoginRun) {
        this.afterLoginRun = afterLoginRun;
    }

    /**
     * Each call builds a new fragment with empty arguments, bound to the given activity, which it
     * uses for settings, strings and the drawer.
     */
    public static LoginFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call LoginFragment.onCreateView rootView:" + rootView);

        // The view and its listeners are built once; the cached view is reused afterwards.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            clLoginFormContainer    = (ConstraintLayout) rootView.findViewById(R.id.clLoginFormContainer);
            clLoginProgress         = (ConstraintLayout) rootView.findViewById(R.id.clLoginProgress);
            edLogin                 = (EditText)         rootView.findViewById(R.id.edProfileLogin);
            edPasswd                = (EditText)         rootView.findViewById(R.id.edPasswd);
            txtErrorMessage         = (TextView)         rootView.findViewById(R.id.txtErrorMessage);
            ImageView imgShowPasswd = (ImageView)        rootView.findViewById(R.id.imgShowPasswd);
            Button btnSubmitLogin   = (Button)           rootView.findViewById(R.id.btnSubmitLogin);
            TextView txtRegister    = (TextView)         rootView.findViewById(R.id.txtLoginRegister);
            TextView txtForgot      = (TextView)         rootView.findViewById(R.id.txtLoginForgot);

            imgShowPasswd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call imgShowPasswd.onClick");
                    int img_res_id;
                    int type = edPasswd.getInputType();
                    // 0x80 is the password variation flag: toggles hidden/visible password text
                    if ((type & 0x80) == 0) {
                        type |= 0x80;
                        img_res_id = R.drawable.eye_outline;
                    }
                    else {
                        type &= ~0x80;
                        img_res_id = R.drawable.eye_off_outline;
                    }
                    // Setting the type again redraws the current text hidden or shown; for example
                    // 0x81, a text field with the password variation, becomes 0x01, plain text,
                    // and back on the next tap.
                    edPasswd.setInputType(type);
                    ((ImageView) view).setImageResource(img_res_id);
                }
            });

            txtRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call txtRegister.onClick");
                    // The pending action moves to the registration form, which runs it after a
                    // successful registration.
                    RegisterFragment fragment = (RegisterFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_REGISTER);
                    // When the switch returns null the pending action stays here and the next
                    // successful login still runs it.
                    if (fragment != null) {
                        fragment.setAfterRegisterRun(afterLoginRun);
                        // Cleared so the action runs only once, from the registration form.
                        afterLoginRun = null;
                    }
                }
            });

            txtForgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call txtForgot.onClick");
                    // Trimmed, so a login of spaces alone counts as empty and nothing is sent.
                    String login = edLogin.getText().toString().trim();
                    if (login.isEmpty()) {
                        txtErrorMessage.setText(R.string.login_forgot_empty);
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        edLogin.requestFocus();
                    }
                    else {
                        txtErrorMessage.setVisibility(View.INVISIBLE);
                        // The form stays visible and enabled, so every tap sends another request.
                        client.sendForgotPassword(login, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call sendForgotPassword.onResponse:" + response);
                                // The server's message is shown as is; a reply that is not JSON is
                                // shown as its text.
                                String message = response;
                                // Accent colour unless the reply carries status success, which
                                // switches it to green.
                                int color = R.color.colorAccent;
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // optString gives an empty string when the reply has no
                                    // message key, so the toast may then be empty.
                                    message = json.optString("message");
                                    if (json.optString("status").equalsIgnoreCase("success")) color = R.color.colorGreen1;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Utility.showToast(message, activity.getResources().getColor(color));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(CLASS_NAME, "call sendForgotPassword.onErrorResponse" + error.getMessage());
                                Utility.showToast(activity.getString(R.string.register_net_error),
                                        activity.getResources().getColor(R.color.colorAccent));
                            }
                        });
                    }
                }
            });

            // Kept for the click listener, where this would mean the listener itself.
            final LoginFragment fragment = this;
            btnSubmitLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call btnSubmitLogin.onClick");
                    String login  = edLogin.getText().toString().trim();
                    // The password is trimmed too, so leading or trailing spaces are never sent.
                    String passwd = edPasswd.getText().toString().trim();
                    // Either field empty shows the error and sends no request.
                    if (login.isEmpty() || passwd.isEmpty()) {
                        txtErrorMessage.setText(R.string.register_error_message);
                        txtErrorMessage.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The form is hidden behind the progress view until
                        // LoginFinishedCallback answers.
                        clLoginFormContainer.setVisibility(View.GONE);
                        clLoginProgress.setVisibility(View.VISIBLE);
                        txtErrorMessage.setVisibility(View.INVISIBLE);
                        // Registered on every submit: ProfileFragment takes the login callback
                        // over when it registers itself.
                        client.registerCallback((APIClient.APIClientLoginInterface) fragment);
                        // Stored in the client before login(null), which then works from these
                        // credentials.
                        client.setLoginData(login, passwd);
                        client.login(null);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call LoginFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        // The reused view is shown each time without an earlier try's password and message.
        edPasswd.setText("");
        txtErrorMessage.setVisibility(View.INVISIBLE);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Keeps the drawer's profile item checked while the form is shown.
        activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call LoginFragment.onBackPressed");
        // Returning true tells the caller that back was handled here.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }

    @Override
    public void LoginFinishedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call LoginFinishedCallback status:" + json.optString("status"));
        // The form comes back whatever the outcome, so a failed login can be retried at once.
        clLoginFormContainer.setVisibility(View.VISIBLE);
        clLoginProgress.setVisibility(View.GONE);
        if (json.optString("status").equalsIgnoreCase("success")) {
            // Cleared only on success; after a failure the password stays for another try.
            edPasswd.setText("");
            // Save all info to settings, the same records RegisterFragment writes
            settings = new Settings(activity);
            // optString stores an empty string for any key the reply lacks.
            settings.setRecord("user_author_id",    json.optString("author_id"));
            settings.setRecord("user_login",        json.optString("login"));
            settings.setRecord("user_nick",         json.optString("name"));
            settings.setRecord("user_email",        json.optString("email"));
            settings.setRecord("user_token",        json.optString("token"));

            // Update other UI
            activity.getUserInfo();

            // The follow-up action runs at most once and is then cleared.
            if (afterLoginRun != null) {
                Log.d(CLASS_NAME, "run afterLoginRun");
                // Copied and cleared before running, so a run that leads to another successful
                // login does not run the same action twice.
                Runnable run = afterLoginRun;
                afterLoginRun = null;
                run.run();
            }
            else {
                Log.d(CLASS_NAME, "switch to FRM_PROFILE");
                // With no pending action the user lands on the profile.
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
            }
        }
        else {
            // The server's message when it sent one, otherwise a generic one (network errors
            // often carry none).
            String message = json.optString("message");
            // optString gives an empty string both for a missing and an empty message, and either
            // falls back to the generic text.
            if (message.isEmpty()) message = activity.getString(R.string.login_error);
            txtErrorMessage.setText(message);
            txtErrorMessage.setVisibility(View.VISIBLE);
        }
    }
}
