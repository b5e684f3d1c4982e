/*
 * Collects a name, an email and a message, checks them in the button's click listener, and sends
 * them through the inherited client. Both outcomes come back through Volley callbacks, which
 * report into txtErrorMessage or a green toast. A success is recognised only by a JSON reply whose
 * status equals "success" in any letter case; anything else, a non-JSON body included, counts as
 * not sent. The fields and their listener are built once, on the first onCreateView.
 */
package ru.dalnoto.myrecipes.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Utility;

/**
 * Feedback form: name, email and message sent to the server with APIClient.sendFeedback.
 */
public class FeedbackFragment extends MyFragment {

    private final static String CLASS_NAME = "FEEDBACK_FRAGMENT";

    /**
     * Passed to FragmentsManager.setCurFragment each time the fragment starts.
     */
    protected int fragment_idx = FragmentsManager.FRM_FEEDBACK;
    /**
     * Kept as fields because the click listener and the response callbacks read them after
     * onCreateView returns.
     */
    protected EditText edName, edEmail, edMessage;
    protected TextView txtErrorMessage;

    public FeedbackFragment() {
        this.title_res_id       = R.string.mnu_feedback;
        this.layout_res_id      = R.layout.feedback;
        this.tab_layout_index   = FragmentsManager.TL_MAIN;
    }

    public static FeedbackFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call FeedbackFragment.onCreateView rootView:" + rootView);

        // The view and its listener are built once; the cached view is reused afterwards.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            edName          = (EditText) rootView.findViewById(R.id.edFeedbackName);
            edEmail         = (EditText) rootView.findViewById(R.id.edFeedbackEmail);
            edMessage       = (EditText) rootView.findViewById(R.id.edFeedbackMessage);
            txtErrorMessage = (TextView) rootView.findViewById(R.id.txtFeedbackError);
            Button btnSend  = (Button)   rootView.findViewById(R.id.btnSendFeedback);

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call btnSend.onClick");
                    // Trimming makes a message of only spaces count as empty, and an email typed
                    // with surrounding spaces still validates.
                    String name    = edName.getText().toString().trim();
                    String email   = edEmail.getText().toString().trim();
                    String message = edMessage.getText().toString().trim();
                    // The previous error is hidden before each attempt; INVISIBLE keeps its space
                    // in the layout, so the form does not jump when it shows again.
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                    // The message is checked before the email, so only the first problem is shown
                    // and focused; the name is never checked and may be sent empty.
                    if (message.isEmpty()) {
                        txtErrorMessage.setText(R.string.feedback_empty_message);
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        edMessage.requestFocus();
                    }
                    else if (!EmailValidator.getInstance().isValid(email)) {
                        txtErrorMessage.setText(R.string.register_email_invalid);
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        edEmail.requestFocus();
                    }
                    else {
                        // Volley delivers both callbacks on the main thread, so they may touch the
                        // views directly.
                        client.sendFeedback(name, email, message, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call sendFeedback.onResponse:" + response);
                                // Starting from "" makes an unparsable reply, or one without
                                // status, fall through to showNotSent.
                                String status = "";
                                try {
                                    status = new JSONObject(response).optString("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (status.equalsIgnoreCase("success")) {
                                    // Only the message is cleared; name and email stay filled for
                                    // a further send.
                                    edMessage.setText("");
                                    Utility.showToast(activity.getString(R.string.feedback_sent),
                                            activity.getResources().getColor(R.color.colorGreen1));
                                }
                                else {
                                    showNotSent();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(CLASS_NAME, "call sendFeedback.onErrorResponse" + error.getMessage());
                                showNotSent();
                            }
                        });
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Shared by a reply whose status is not success and by a transport error, so both show the
     * same text.
     */
    private void showNotSent() {
        txtErrorMessage.setText(R.string.feedback_not_sent);
        txtErrorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call FeedbackFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        // onShow runs after setCurFragment, checking this screen's drawer item on every start.
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_feedback).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call FeedbackFragment.onBackPressed");
        // Back is handed to restoreBackStack under this class's simple name and always reported as
        // handled.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }
}
