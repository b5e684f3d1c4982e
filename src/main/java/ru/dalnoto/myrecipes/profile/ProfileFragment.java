/*
 * Runs the profile screen: it shows the stored user data, lets the user change nick, email and
 * password, checks the input, saves it through APIClient, and handles logout. onCreateView finds
 * the views and sets up the listeners and the Settings instance. onStart and the callbacks use
 * that Settings instance, so onCreateView must run before them. onStart either sends a user with
 * no stored id to FRM_LOGIN or fills the form through setFormFieldsData. The nick and email focus
 * listeners ask the server whether the value is unique and cache the outcome in the last* fields
 * and the isNickOk/isEmailOk flags. The save button reads those flags before it calls saveProfile,
 * and the reply comes back in ProfileSavedCallback.
 */
package ru.dalnoto.myrecipes.profile;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.InputFilter;
import android.text.InputType;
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

public class ProfileFragment extends MyFragment implements APIClient.APIClientProfileInterface {

    private static final String CLASS_NAME = "PROFILE_FRAGMENT";

    /**
     * Passed to FragmentsManager.setCurFragment in onStart so the manager records this screen as
     * current.
     */
    protected int fragment_idx = FragmentsManager.FRM_PROFILE;
    protected Settings settings;
    /**
     * These flags hold the result of the latest format and uniqueness checks. They start true, so
     * a field that was never checked does not block saving. The save button refuses to save while
     * either flag is false.
     */
    protected boolean isEmailOk = true;
    protected boolean isNickOk = true;
    /**
     * Last value sent for checking. When focus leaves a field that still holds this value, the
     * cached drawable is shown again and no new request is made.
     */
    protected String lastEmail = "";
    protected String lastNick = "";
    /**
     * Drawable resource id shown at the right edge of the field after the last check; 0 means no
     * icon.
     */
    protected int lastEmailDw = 0;
    protected int lastNickDw = 0;

    /**
     * Found in onCreateView; these fields are null until it has run.
     */
    protected TextView txtUserID;
    protected ConstraintLayout clProfileProgress;
    protected ConstraintLayout clProfileContainer;
    protected ImageView imgProfileAvatar;
    protected EditText edLogin;
    protected EditText edNick;
    protected EditText edEmail;
    protected EditText edPasswd;
    protected EditText edPasswd2;
    protected TextView txtErrorMessage;

    /**
     * Sets the title string, layout and tab layout index fields inherited from MyFragment.
     */
    public ProfileFragment() {
        super();

        title_res_id = R.string.tab_profile;
        layout_res_id = R.layout.profile;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    /**
     * The cast chooses the MainActivity overload, so the activity field stays null in the new
     * instance.
     */
    public static ProfileFragment getInstance() {
        return getInstance((MainActivity) null);
    }

    /**
     * The argument bundle stays empty; the activity goes straight into the field, not into the
     * bundle.
     */
    public static ProfileFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);
        profileFragment.activity = activity;

        return profileFragment;
    }

    /**
     * Like the activity overload, but it stores a parent fragment and leaves activity unset.
     */
    public static ProfileFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);
        profileFragment.parent = parent;

        return profileFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "ProfileFragment.onCreateView");

        // onShow runs before the view is found or inflated, and it reads activity.navigationView.
        // The activity must therefore already be set here.
        onShow();

        // An existing rootView is reused, yet all listeners below are set again on each call and
        // settings is recreated.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        settings = new Settings(activity);

        clProfileContainer = rootView.findViewById(R.id.clProfileContainer);
        clProfileProgress = rootView.findViewById(R.id.clProfileProgress);
        txtUserID = rootView.findViewById(R.id.txtUserID);
        imgProfileAvatar = rootView.findViewById(R.id.imgProfileAvatar);
        edLogin = rootView.findViewById(R.id.edProfileLogin);
        edNick = rootView.findViewById(R.id.edProfileNick);
        edEmail = rootView.findViewById(R.id.edProfileEmail);
        edPasswd = rootView.findViewById(R.id.edNewPasswd);
        edPasswd2 = rootView.findViewById(R.id.edNewPasswd2);
        ImageView imgShowPasswd = rootView.findViewById(R.id.imgShowPasswd2);
        Button btnSaveProfile = rootView.findViewById(R.id.btnSaveProfile);
        Button btnLogout = rootView.findViewById(R.id.btnLogout);
        txtErrorMessage = rootView.findViewById(R.id.txtProfileErrorMessage);

        // A tap on the avatar only writes a log line.
        imgProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call imgProfileAvatar.onClick");

            }

        });

        // The password bit is read from the first field only, and the same type is written to both
        // fields so they stay in step. When the bit is set, it is cleared, the text shows, and the
        // icon becomes eye_off_outline. When it is clear, the bit is set again and the icon goes
        // back to eye_outline.
        imgShowPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(CLASS_NAME, "call imgShowPasswd.onClick");
                int type = edPasswd.getInputType();
                int img_res_id = R.drawable.eye_outline;
                if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
                    type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    type &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    img_res_id = R.drawable.eye_off_outline;
                }
                edPasswd.setInputType(type);
                edPasswd2.setInputType(type);
                ((ImageView) view).setImageResource(img_res_id);

            }
        });

        // On focus loss, a changed nick is checked for uniqueness on the server. Unlike the email
        // check, the value is not trimmed here, although the save button trims it.
        edNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final EditText et = ((EditText) v);
                String val = et.getText().toString();
                // Gaining focus or leaving the field empty clears the icon and hides the error, so
                // no old result shows while the user types.
                if (hasFocus || val.isEmpty()) {
                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                } else if (lastNick.equals(val)) {
                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                } else {
                    // Nothing changes if the reply status is not "success". A JSON parse error is
                    // only printed.
                    client.checkUniqueField("name", val, true,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        String status = json.optString("status");
                                        if (status.equalsIgnoreCase("success")) {
                                            lastNickDw = R.drawable.check;
                                            isNickOk = true;
                                            // cnt is the server's count of records holding this
                                            // value. For example, cnt 1 gives the exclamation
                                            // icon, isNickOk false and a toast, while cnt 0 leaves
                                            // the check icon and isNickOk true.
                                            int cnt = json.getInt("cnt");
                                            if (cnt > 0) {
                                                lastNickDw = R.drawable.exclamation;
                                                isNickOk = false;
                                                Utility.showToast(activity.getString(R.string.register_nick_exists), activity.getResources().getColor(R.color.colorAccent));
                                            }
                                            et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                    // A failed request counts as acceptable and clears the icon,
                                    // so a network problem does not block saving.
                                    isNickOk = true;
                                    lastNickDw = 0;
                                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                                }
                            }
                    );

                    // This is stored as soon as the request is sent, not when the reply arrives.
                    // Leaving the field again with the same value before the reply comes back
                    // restores the older cached drawable.
                    lastNick = val;

                }

            }

        });

        edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final EditText et = ((EditText) v);
                String val = et.getText().toString().trim();
                if (hasFocus || val.isEmpty()) {
                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                } else if (lastEmail.equals(val)) {
                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                } else {

                    // The format is checked locally with Apache Commons EmailValidator first. A
                    // malformed address never reaches the server.
                    EmailValidator emailValidator = EmailValidator.getInstance();
                    boolean email_valid = emailValidator.isValid(val);

                    if (!email_valid) {
                        lastEmailDw = R.drawable.exclamation;
                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                        Utility.showToast(activity.getString(R.string.register_email_invalid), activity.getResources().getColor(R.color.colorAccent));
                        isEmailOk = false;
                    } else {
                        isEmailOk = true;
                        // This follows the same reply handling as the nick check: cnt greater than
                        // 0 marks the email as taken, and a request error counts as acceptable.
                        client.checkUniqueField("email", val, true,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            String status = json.optString("status");
                                            if (status.equalsIgnoreCase("success")) {
                                                lastEmailDw = R.drawable.check;
                                                isEmailOk = true;
                                                int cnt = json.getInt("cnt");
                                                if (cnt > 0) {
                                                    isEmailOk = false;
                                                    lastEmailDw = R.drawable.exclamation;
                                                    Utility.showToast(activity.getString(R.string.register_email_exists), activity.getResources().getColor(R.color.colorAccent));
                                                }
                                                et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                        isEmailOk = true;
                                        lastEmailDw = 0;
                                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                                    }
                                }
                        );

                    }

                    // This is set for both invalid and valid addresses. Leaving an unchanged
                    // invalid email therefore shows the exclamation icon again without a new
                    // toast.
                    lastEmail = val;

                }

            }

        });

        // Inside the anonymous listener, this would refer to the listener, so the fragment is kept
        // in a local variable for registerCallback.
        ProfileFragment fragment = this;
        btnSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call btnSaveProfile.onClick");
                String email = edEmail.getText().toString().trim();
                String nick = edNick.getText().toString().trim();
                String passwd = edPasswd.getText().toString().trim();
                String passwd2 = edPasswd2.getText().toString().trim();

                txtErrorMessage.setVisibility(View.INVISIBLE);

                // The checks run in order, and only the first one that fails is shown. For
                // example, a valid email with nick "ab" gives the short-nick message, formatted
                // with 3.
                if (nick.isEmpty() || email.isEmpty()) {
                    txtErrorMessage.setText(R.string.register_error_message);
                    txtErrorMessage.setVisibility(View.VISIBLE);
                } else {

                    EmailValidator emailValidator = EmailValidator.getInstance();
                    boolean email_valid = emailValidator.isValid(email);

                    if (!email_valid) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_email_invalid);
                    } else if (nick.length() < 3) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_nick_is_short), 3));
                    } else if (!passwd.isEmpty() && (passwd.length() < 6)) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_passwd_is_short), 6));
                    } else if (!passwd.isEmpty() && !passwd.equals(passwd2)) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_passwd_not_equals);
                    } else if (!isEmailOk || !isNickOk) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_fields_invalid);
                    } else {

                        // The form stays hidden behind the progress view until
                        // ProfileSavedCallback shows it again.
                        clProfileContainer.setVisibility(View.GONE);
                        clProfileProgress.setVisibility(View.VISIBLE);
                        txtErrorMessage.setVisibility(View.INVISIBLE);
                        // The fragment is registered before saveProfile is called, so the reply is
                        // delivered to ProfileSavedCallback.
                        client.registerCallback(fragment);
                        client.saveProfile(email, nick, passwd);

                    }
                }

            }

        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call btnLogout.onClick");

                // Clearing the stored id makes onStart treat the user as logged out (empty id) and
                // redirect to FRM_LOGIN.
                settings.setRecord("user_author_id", "");
                settings.setRecord("user_token", "");

                // The in-memory client credentials are reset together with the stored records: the
                // user id becomes -1 and the password and token become empty. Then
                // activity.getUserInfo is called.
                client.setUserID(-1);
                client.setUserPasswd("");
                client.setToken("");
                activity.getUserInfo();

                FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);

            }
        });

        // setFilters replaces the whole array, so the existing filters are copied and the
        // nick-character filter is added after them.
        InputFilter[] editFilters = edNick.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new MyInputFilter(getString(R.string.profile_nick_chars), true);
        edNick.setFilters(newFilters);

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call ProfileFragment.onStart");
        super.onStart();

        // This runs before the login check, so the current fragment is recorded even when the user
        // is sent away.
        FragmentsManager.setCurFragment(fragment_idx);
        String user_author_id = settings.getRecord("user_author_id");
        // Both an empty id and "-1" mean no logged-in user. The progress view is shown so the form
        // never appears before the redirect to FRM_LOGIN.
        if (user_author_id.isEmpty() || user_author_id.equalsIgnoreCase("-1")) {
            clProfileProgress.setVisibility(View.VISIBLE);
            clProfileContainer.setVisibility(View.GONE);
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);
        } else {
            clProfileProgress.setVisibility(View.GONE);
            clProfileContainer.setVisibility(View.VISIBLE);
            // true reloads all fields from settings and resets the cached check results.
            setFormFieldsData(true);
        }

    }

    /**
     * Marks the profile item in the navigation menu as checked.
     */
    @Override
    public void onShow() {
        Log.d(CLASS_NAME, "ProfileFragment.onShow");
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call ProfileFragment.onBackPressed");
        // Back navigation goes to FragmentsManager.restoreBackStack under the name
        // "ProfileFragment".
        FragmentsManager.restoreBackStack("ProfileFragment");

        return true;
    }

    /**
     * With setAll true, this clears the validation cache, sets both flags to true and loads id,
     * login, nick and email from settings. With setAll false, only the two password fields are
     * cleared. Nothing happens before the view exists.
     */
    public void setFormFieldsData(boolean setAll) {
        Log.d(CLASS_NAME, "call ProfileFragment.setFormFieldsData");
        if (rootView != null) {
            if (setAll) {
                // The cache is emptied so that the next focus loss checks the loaded values again
                // instead of showing results from an earlier session. Setting the text does not
                // fire the focus listeners, so no request is sent here.
                lastEmail = "";
                lastNick = "";
                isEmailOk = true;
                isNickOk = true;
                lastEmailDw = 0;
                lastNickDw = 0;
                txtUserID.setText(settings.getRecord("user_author_id"));
                edLogin.setText(settings.getRecord("user_login"));
                edNick.setText(settings.getRecord("user_nick"));
                edEmail.setText(settings.getRecord("user_email"));
            }
            edPasswd.setText("");
            edPasswd2.setText("");
        }
    }

    @Override
    public void ProfileSavedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call RegisterFinishedCallback json:" + json);
        // The form is shown again whatever the status is. A status other than "success" or "error"
        // only restores the form and clears the passwords.
        clProfileProgress.setVisibility(View.GONE);
        clProfileContainer.setVisibility(View.VISIBLE);
        String status = json.optString("status");
        // Settings are updated only on success, with the trimmed values that were sent.
        if (status.equals("success")) {
            Utility.showToast(activity.getString(R.string.profile_saved_text), activity.getResources().getColor(R.color.colorGreen1));
            settings.setRecord("user_nick", edNick.getText().toString().trim());
            settings.setRecord("user_email", edEmail.getText().toString().trim());
            activity.getUserInfo();
        } else if (status.equals("error")) {
            // The error type decides the message: "net" gives the network error and "server" gives
            // the server error. Any other type, including a missing one, keeps the unknown-error
            // text. The message is both written into the form and shown as a toast.
            int error_res_id = R.string.register_unknow_error;
            String type = json.optString("type");
            switch (type) {
                case "net":
                    error_res_id = R.string.register_net_error;
                    break;
                case "server":
                    error_res_id = R.string.register_server_error;
                    break;
            }

            txtErrorMessage.setText(error_res_id);
            txtErrorMessage.setVisibility(View.VISIBLE);
            Utility.showToast(activity.getString(error_res_id), activity.getResources().getColor(R.color.colorAccent));
        }
        // The password fields are cleared after every reply, while nick and email keep what the
        // user typed.
        setFormFieldsData(false);

    }

    @Override
    public void LoginFinishedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call LoginFinishedCallback json:" + json);

        // This callback is treated as an ended session: the stored id and token are cleared and
        // the user is sent to FRM_LOGIN, the same way as a logout.
        settings.setRecord("user_author_id", "");
        settings.setRecord("user_token", "");
        activity.getUserInfo();
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);

    }

}
