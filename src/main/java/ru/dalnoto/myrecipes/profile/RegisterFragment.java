/*
 * Implements the sign-up screen: it collects email, nick, login and two password fields, checks
 * them, and sends them to the server through the shared APIClient. When a field loses focus, its
 * value is checked asynchronously for uniqueness on the server. The result is kept in the isXOk
 * flags and in an icon shown at the right of the field. On submit, local rules are checked in a
 * fixed order before those flags. The server's answer comes back through RegisterFinishedCallback.
 * That method either shows an error or stores the account data in Settings, then runs a queued
 * follow-up action or opens the profile screen.
 */
package ru.dalnoto.myrecipes.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.abstracts.MyInputFilter;
import ru.dalnoto.myrecipes.classes.APIClient;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.classes.Utility;

/**
 * Acts as its own register callback. The submit handler passes this fragment to
 * client.registerCallback right before client.register, so the result lands in
 * RegisterFinishedCallback.
 */
public class RegisterFragment extends MyFragment implements APIClient.APIClientRegisterInterface {

    private final static String CLASS_NAME = "REGISTER_FRAGMENT";
    /**
     * The minimum lengths are compared against trimmed text in the submit handler and are also
     * passed to String.format to fill the matching error message.
     */
    public final static int MIN_NICK_LENGTH = 3;
    public final static int MIN_LOGIN_LENGTH = 5;
    public final static int MIN_PASSWD_LENGTH = 6;

    /**
     * Handed to FragmentsManager.setCurFragment in onStart so the manager knows this screen is
     * current.
     */
    protected int fragment_idx = FragmentsManager.FRM_REGISTER;
    protected ConstraintLayout clLoginFormContainer, clLoginProgress;
    protected EditText edEmail, edNick, edLogin, edPasswd, edPasswd2;
    protected TextView txtErrorMessage;
    /**
     * Starts true so the first onStart clears the form. It is set to false by resetFields and when
     * saved state is restored, and set back to true after a successful registration.
     */
    protected boolean needReset    = true;
    /**
     * The uniqueness flags start true and only become false on a bad email format or when the
     * server reports cnt > 0. A network error sets them back to true, so submit is blocked only by
     * a known conflict.
     */
    protected boolean isEmailOk    = true;
    protected boolean isNickOk     = true;
    protected boolean isLoginOk    = true;
    /**
     * Last value checked on blur for each field. If the current text equals it, the stored icon is
     * shown again and no new server request is made.
     */
    protected String lastEmail = "";
    protected String lastNick = "";
    protected String lastLogin = "";
    /**
     * Drawable ids of the right-hand status icons (check or exclamation). A value of 0 means no
     * icon, which is what a network error leaves behind.
     */
    protected int lastEmailDw = 0;
    protected int lastNickDw = 0;
    protected int lastLoginDw = 0;
    protected Settings settings;
    /**
     * Optional action run once after a successful registration in place of opening the profile
     * screen. Closing the form with the close icon clears it.
     */
    protected Runnable afterRegisterRun;

    public RegisterFragment() {
        this.title_res_id       = R.string.tab_profile;
        this.layout_res_id      = R.layout.register;
        this.tab_layout_index   = FragmentsManager.TL_MAIN;
    }

    public Runnable getAfterRegisterRun() {
        return afterRegisterRun;
    }

    public void setAfterRegisterRun(Runnable afterRegisterRun) {
        this.afterRegisterRun = afterRegisterRun;
    }

    public static RegisterFragment getInstance() {
        // The cast picks the MainActivity overload, so the fragment is created with a null
        // activity.
        return getInstance((MainActivity) null);
    }

    public static RegisterFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Links the fragment to a parent fragment instead of an activity; the activity field is left
     * untouched here.
     */
    public static RegisterFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(CLASS_NAME,"call RegisterFragment.onCreate savedInstanceState:" + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        Log.d(CLASS_NAME,"call RegisterFragment.onCreateView rootView:" + rootView);

        // onShow marks the profile item in activity.navigationView, so activity must already be
        // set when the view is created.
        onShow();
        // The root view returned by the base class is the one all findViewById lookups below
        // search.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        clLoginFormContainer      = (ConstraintLayout) rootView.findViewById(R.id.clLoginFormContainer);
        clLoginProgress           = (ConstraintLayout) rootView.findViewById(R.id.clLoginProgress);
        edEmail                   = (EditText)         rootView.findViewById(R.id.edProfileEmail);
        edNick                    = (EditText)         rootView.findViewById(R.id.edProfileNick);
        edLogin                   = (EditText)         rootView.findViewById(R.id.edProfileLogin);
        edPasswd                  = (EditText)         rootView.findViewById(R.id.edPasswd);
        edPasswd2                 = (EditText)         rootView.findViewById(R.id.edPasswd2);
        txtErrorMessage           = (TextView)         rootView.findViewById(R.id.txtErrorMessage);
        ImageView imgRegClose     = (ImageView)        rootView.findViewById(R.id.imgRegClose);
        ImageView imgShowPasswd   = (ImageView)        rootView.findViewById(R.id.imgShowPasswd);
        Button    btnSubmitRegister     = (Button)           rootView.findViewById(R.id.btnSubmitLogin);

        imgRegClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the pending action means a registration finished later from the login
                // path will not run it.
                RegisterFragment.this.afterRegisterRun = null;
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);
            }
        });

        imgShowPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME,"call imgShowPasswd.onClick");
                int img_res_id;
                // Flips one flag in the first password field's input type and writes the same type
                // to both fields, so they are always shown or hidden together. If the flag is
                // clear, it is set and the eye_outline icon is shown; if it is set, it is cleared
                // and eye_off_outline is shown.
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
                edPasswd.setInputType(type);
                edPasswd2.setInputType(type);
                ((ImageView) view).setImageResource(img_res_id);
            }
        });

        edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText et = (EditText) v;
                String val = et.getText().toString();
                // Gaining focus, or leaving the field empty, removes the status icon and hides the
                // error text. A check is only run when the field loses focus with text in it.
                if (hasFocus || val.isEmpty()) {
                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, 0, 0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                }
                else {
                    // if value not changed then show last icon without check uniquie
                    if (lastEmail.equals(val))
                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);
                    else {
                        // validate email format
                        boolean emailValid = org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(val);
                        // An invalid format is rejected locally. No server request is made, the
                        // exclamation icon is kept and isEmailOk is set to false.
                        if (!emailValid) {
                            lastEmailDw = R.drawable.exclamation;
                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);
                            Utility.showToast(activity.getString(R.string.register_email_invalid), activity.getResources().getColor(R.color.colorAccent));
                            isEmailOk = false;
                        }
                        else {
                            isEmailOk = true;
                            // check unique email on server
                            client.checkUniqueField("email", val, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(CLASS_NAME, "call edEmail.checkUniqueField.onResponse:" + response);
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        // Only a "success" status changes the icon or flag. Any
                                        // other status leaves both as they were. If "cnt" is
                                        // missing, getInt throws, so the check icon and true flag
                                        // are already stored but not displayed.
                                        if (json.optString("status").equalsIgnoreCase("success")) {
                                            lastEmailDw = R.drawable.check;
                                            isEmailOk = true;
                                            // cnt counts existing accounts with this value. For
                                            // example, cnt 1 switches the icon to exclamation,
                                            // sets the flag to false and shows the "exists" toast.
                                            if (json.getInt("cnt") > 0) {
                                                isEmailOk = false;
                                                lastEmailDw = R.drawable.exclamation;
                                                Utility.showToast(activity.getString(R.string.register_email_exists), activity.getResources().getColor(R.color.colorAccent));
                                            }
                                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // if net error then ignore check in the server
                                    Log.d(CLASS_NAME, "call edEmail.checkUniqueField.onErrorResponse" + error.getMessage());
                                    // Network errors do not block registration: the field counts
                                    // as valid and the status icon is removed.
                                    isEmailOk        = true;
                                    lastEmailDw    = 0;
                                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);
                                }
                            });
                        }
                        // The value is recorded even when its format is invalid, so blurring again
                        // with the same bad text re-shows the exclamation icon without another
                        // toast.
                        lastEmail = val;
                    }
                }
            }
        });

        // Nick follows the same blur flow as email, but with no local format check: every new
        // non-empty value goes straight to the server as field "name".
        edNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText et = (EditText)v;
                String val = et.getText().toString();
                if (hasFocus || val.isEmpty()) {
                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, 0, 0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                }
                else {
                    // if value not changed then show last icon without check unique
                    if (lastNick.equals(val))
                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);
                    else {
                        client.checkUniqueField("name", val, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.optString("status").equalsIgnoreCase("success")) {
                                        lastNickDw = R.drawable.check;
                                        isNickOk = true;
                                        if (json.getInt("cnt") > 0) {
                                            lastNickDw = R.drawable.exclamation;
                                            isNickOk = false;
                                            Utility.showToast(activity.getString(R.string.register_nick_exists), activity.getResources().getColor(R.color.colorAccent));
                                        }
                                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // if net error then ignore check in the server
                                Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                isNickOk     = true;
                                lastNickDw   = 0;
                                et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);
                            }
                        });
                    }
                    // Assigned in both branches; when the value is unchanged this simply rewrites
                    // the same string.
                    lastNick = val;
                }
            }
        });

        // Login uses the same blur flow as nick, checked on the server as field "login".
        edLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText et = (EditText) v;
                String val = et.getText().toString();
                if (hasFocus || val.isEmpty()) {
                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, 0, 0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                } else {
                    // if value not changed then show last icon without check unique
                    if (lastLogin.equals(val))
                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);
                    else {
                        client.checkUniqueField("login", val, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.optString("status").equalsIgnoreCase("success")) {
                                        lastLoginDw = R.drawable.check;
                                        isLoginOk = true;
                                        if (json.getInt("cnt") > 0) {
                                            lastLoginDw = R.drawable.exclamation;
                                            isLoginOk = false;
                                            Utility.showToast(activity.getString(R.string.register_login_exists), activity.getResources().getColor(R.color.colorAccent));
                                        }
                                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // if net error then ignore check in the server
                                Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                isLoginOk     = true;
                                lastLoginDw   = 0;
                                et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);
                            }
                        });
                    }
                    lastLogin = val;
                }
            }
        });

        // Password fields take part in no uniqueness check; focusing or leaving them only hides
        // the error text.
        edPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { txtErrorMessage.setVisibility(View.INVISIBLE); }
        });

        edPasswd2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { txtErrorMessage.setVisibility(View.INVISIBLE); }
        });

        edEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Add special filter for nick field
        InputFilter[] editFilters = edNick.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new MyInputFilter(getString(R.string.profile_nick_chars), true);
        edNick.setFilters(newFilters);

        // The fragment reference is captured here because inside the click listener, "this" would
        // refer to the listener.
        final RegisterFragment fragment = this;
        btnSubmitRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call btnSubmitRegister.onClick");
                // All values are trimmed, passwords included. Spaces at the ends therefore do not
                // count toward MIN_PASSWD_LENGTH and are not sent to the server.
                String email  = edEmail.getText().toString().trim();
                String nick   = edNick.getText().toString().trim();
                String login  = edLogin.getText().toString().trim();
                String passwd = edPasswd.getText().toString().trim();
                String passwd2= edPasswd2.getText().toString().trim();
                txtErrorMessage.setVisibility(View.INVISIBLE);
                // Checks run in a fixed order and only the first failure is reported, with focus
                // moved to that field. For example, a valid email with nick "ab" stops at the nick
                // rule and shows the message formatted with 3.
                if (email.isEmpty() || nick.isEmpty() || login.isEmpty() || passwd.isEmpty() || passwd2.isEmpty()) {
                    txtErrorMessage.setText(R.string.register_error_message);
                    txtErrorMessage.setVisibility(View.VISIBLE);
                }
                else {
                    boolean emailValid = EmailValidator.getInstance().isValid(email);
                    if (!emailValid) {
                        edEmail.requestFocus();
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_email_invalid);
                    }
                    else if (nick.length() < MIN_NICK_LENGTH) {
                        edNick.requestFocus();
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_nick_is_short), MIN_NICK_LENGTH));
                    }
                    else if (login.length() < MIN_LOGIN_LENGTH) {
                        edLogin.requestFocus();
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_login_is_short), MIN_LOGIN_LENGTH));
                    }
                    else if (passwd.length() < MIN_PASSWD_LENGTH) {
                        edPasswd.requestFocus();
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_passwd_is_short), MIN_PASSWD_LENGTH));
                    }
                    else if (!passwd.equals(passwd2)) {
                        edPasswd.requestFocus();
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_passwd_not_equals);
                    }
                    else {
                        // These flags reflect the last blur checks. If a server answer has not
                        // arrived yet, the flag still holds its earlier value, which is initially
                        // true.
                        if (!isEmailOk || !isNickOk || !isLoginOk) {
                            txtErrorMessage.setVisibility(View.VISIBLE);
                            txtErrorMessage.setText(R.string.register_fields_invalid);
                        }
                        else {
                            // The form is hidden while the request runs. RegisterFinishedCallback
                            // shows it again on an error and otherwise leaves the screen.
                            clLoginFormContainer.setVisibility(View.GONE);
                            clLoginProgress.setVisibility(View.VISIBLE);
                            txtErrorMessage.setVisibility(View.INVISIBLE);
                            // Register user
                            client.registerCallback((APIClient.APIClientRegisterInterface)fragment);
                            client.register(email, nick, login, passwd);
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME,"call RegisterFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);

        // The fields are cleared only when needReset is true. Restored text survives because
        // onActivityCreated has already cleared the flag by this point.
        resetFields();


    }

    @Override
    public void onShow() {
        super.onShow();
        // Keeps the profile entry highlighted in the navigation menu while this screen is shown.
        activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME,"call RegisterFragment.onBackPressed");

        // Back does not simply pop this screen; it restores the back stack entry named
        // "LoginFragment".
        FragmentsManager.restoreBackStack("LoginFragment");

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(CLASS_NAME,"call RegisterFragment.onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The raw, untrimmed text of all five fields, passwords included, is saved under keys that
        // onActivityCreated reads back.
        outState.putString("edEmail", edEmail.getText().toString());
        outState.putString("edNick", edNick.getText().toString());
        outState.putString("edLogin", edLogin.getText().toString());
        outState.putString("edPasswd", edPasswd.getText().toString());
        outState.putString("edPasswd2", edPasswd2.getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle inState) {
        Log.d(CLASS_NAME,"call RegisterFragment.onViewStateRestored inState:" + inState);
        super.onViewStateRestored(inState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(CLASS_NAME,"call RegisterFragment.onActivityCreated savedInstanceState:" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // The text is restored after the views exist; needReset is dropped so resetFields, which
        // runs later in onStart, keeps it.
        if (savedInstanceState != null) {
            needReset = false;
            edEmail.setText(savedInstanceState.getString("edEmail"));
            edNick.setText(savedInstanceState.getString("edNick"));
            edLogin.setText(savedInstanceState.getString("edLogin"));
            edPasswd.setText(savedInstanceState.getString("edPasswd"));
            edPasswd2.setText(savedInstanceState.getString("edPasswd2"));
        }
    }

    /**
     * Clears the fields only when needReset is true, then sets the flag to false so later starts
     * keep the user's input. The last checked values and icons are not cleared, so retyping a
     * previously checked value skips the server check.
     */
    private void resetFields() {
        if (needReset) {
            edEmail.setText("");
            edNick.setText("");
            edLogin.setText("");
            edPasswd.setText("");
            edPasswd2.setText("");
            needReset = false;
        }
    }


    @Override
    public void RegisterFinishedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call RegisterFinishedCallback status:" + json.optString("status"));
        if (json.optString("status").equals("error")) {
            String type = json.optString("type");
            int error_res_id = R.string.register_unknow_error;
            switch (type) {
                case "net":
                    error_res_id = R.string.register_net_error;
                    break;
                case "server":
                    error_res_id = R.string.register_server_error;
                    break;
            }
            clLoginFormContainer.setVisibility(View.VISIBLE);
            clLoginProgress.setVisibility(View.GONE);
            txtErrorMessage.setVisibility(View.VISIBLE);
            txtErrorMessage.setText(error_res_id);
        }
        else {
            // Setting needReset means the next onStart clears the form, so a returning user does
            // not see the previous registration's data.
            needReset = true;
            // Save all info to settings
            settings = new Settings(activity);
            settings.setRecord("user_author_id",    json.optString("author_id"));
            settings.setRecord("user_login",        json.optString("login"));
            settings.setRecord("user_nick",         json.optString("name"));
            settings.setRecord("user_email",        json.optString("email"));
            settings.setRecord("user_token",        json.optString("token"));

            // Update other UI
            activity.getUserInfo();

            // The follow-up action runs at most once and is then cleared. Without it, the user is
            // switched to FRM_PROFILE.
            if (afterRegisterRun != null) {
                Log.d(CLASS_NAME, "run afterRegisterRun");
                afterRegisterRun.run();
                afterRegisterRun = null;
            }
            else {
                Log.d(CLASS_NAME, "switch to FRM_PROFILE");
                // Run switch to main Menu (Profile) fragment
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
            }
        }
    }
}
