/*
 * Sends form-encoded POST commands to one API URL, read from the settings record "setting_api_url"
 * at construction, through a Volley queue, and reports results to registered callback interfaces
 * or to listeners supplied by the caller. Each command builds a parameter map keyed by "cmd" and
 * passes it to stringRequest, which wraps it with createRequest and then either queues it through
 * addRequestToQueue or, while userID is still negative, hands it to login so that it is queued
 * only after a successful login. All requests built by createRequest share one session cookie: a
 * response that carries Set-Cookie overwrites PHPSESSID, and later requests send that value back.
 * The auth token is kept in either the settings store or shared preferences, chosen by
 * useDbForToken.
 */
package ru.dalnoto.myrecipes.classes;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.MainActivity;
import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.utils.Network;

public class APIClient extends MyClass {
    /**
     * Tag passed to every Log.d call in this class.
     */
    final private String CLASS_NAME = "API_CLIENT";
    /**
     * Key and preferences name are used only when useDbForToken is false.
     */
    final private String AUTH_TOKEN = "AUTH_TOKEN";
    final private String PREF_NAME = "API_SETTINGS";
    final private String version = "1.0";
    /**
     * Marker parameter. Its presence tells stringRequest to skip the login gate, and stringRequest
     * removes it from the map before the request is built, so the server never receives it.
     */
    final private String DISABLE_LOGIN_KEY = "_disable_login";
    /**
     * Replaced in the constructor by the stored API URL, and every command in this class posts to
     * it.
     */
    private String apiUrl = "";
    /**
     * Milliseconds allowed per attempt, handed to DefaultRetryPolicy in addRequestToQueue. A new
     * value affects only requests queued after the change.
     */
    private int socketTimeout = 10000;
    /**
     * Built once from version, which gives "RecipesClient/1.0". getHeaders reads the field when
     * Volley sends the request, so setUserAgent also affects requests already queued but not yet
     * sent.
     */
    private String userAgent = "RecipesClient/" + version;
    /**
     * Holds the whole Set-Cookie value of the latest response and is echoed as the "cookie"
     * header. While it is empty, no cookie header is sent.
     */
    private String PHPSESSID = "";
    private MainActivity activity;
    private RequestQueue queue;
    /**
     * True selects the settings record "user_token" for the auth token. No method in this class
     * changes it, so the shared-preferences branches run only if this initial value is edited.
     */
    private boolean useDbForToken = true;
    /**
     * Each callback slot holds one listener. Registering again replaces it, and a null slot means
     * that event is silently skipped.
     */
    private APIClientInterface _callback;
    private APIClientLoginInterface _loginCallback;
    private APIClientRegisterInterface _registerCallback;
    private APIClientProfileInterface _profileCallback;
    private Settings settings;
    /**
     * A negative value means not logged in, and stringRequest then routes requests through login.
     * A successful login sets it from "author_id", and register sets it to 0.
     */
    private int userID = -1;
    /**
     * Credentials and token used by login(StringRequest). A successful login overwrites userLogin
     * and token with the server's values.
     */
    private String userLogin = "", userPasswd = "", token = "";

    /**
     * The settings store and the Volley queue are both created from the activity, so the client
     * must be constructed after the activity has a usable context.
     */
    public APIClient(MainActivity activity){
        this.activity = activity;
        settings = new Settings(activity);
        apiUrl = settings.getRecord("setting_api_url");
        queue = Volley.newRequestQueue(activity);
    }

    /**
     * Java picks among the registerCallback overloads by the argument's static type.
     */
    public void registerCallback(APIClientInterface callback)
    {
        _callback = callback;
    }

    public void registerCallback(APIClientLoginInterface callback)
    {
        _loginCallback = callback;
    }

    public void registerCallback(APIClientRegisterInterface callback)
    {
        _registerCallback = callback;
    }

    /**
     * A profile listener also extends the login interface, so it takes the login slot as well and
     * receives LoginFinishedCallback, replacing any login listener registered earlier.
     */
    public void registerCallback(APIClientProfileInterface callback)
    {
        _profileCallback = callback;
        _loginCallback = callback;
    }

    // Getters, Setters
    public void setLoginData(String login, String passwd) {
        // Only stores the values for a later login(StringRequest); no request is sent here.
        Log.d(CLASS_NAME, "call setLoginData login:" + login);
        this.userLogin = login;
        this.userPasswd = passwd;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserPasswd() {
        return userPasswd;
    }

    public void setUserPasswd(String userPasswd) {
        this.userPasswd = userPasswd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Writes to exactly one store, chosen by useDbForToken. The preferences branch uses apply(),
     * which persists in the background.
     */
    private void saveAuthToken(String token) {
        Log.d(CLASS_NAME, "call saveAuthToken");
        if (this.useDbForToken) {
            settings.setRecord("user_token", token);
        } else {
            activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(AUTH_TOKEN, token)
                    .apply();
        }
    }

    /**
     * Reads from the same store saveAuthToken writes to. The preferences branch yields "" when no
     * token was saved, which login treats as having no token.
     */
    private String loadAuthToken() {
        Log.d(CLASS_NAME, "call loadAuthToken");
        if (this.useDbForToken) {
            return settings.getRecord("user_token");
        } else {
            return activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(AUTH_TOKEN, "");
        }
    }

    /**
     * The settings branch overwrites the record with "" instead of deleting it, so loadAuthToken
     * then returns an empty token and login falls through to UnauthorizedCallback.
     */
    private void clearAuthToken() {
        Log.d(CLASS_NAME, "call clearAuthToken");
        if (this.useDbForToken) {
            settings.setRecord("user_token", "");
        } else {
            activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .remove(AUTH_TOKEN)
                    .apply();
        }
    }

    public void test() {
        // Lacks the login-skip marker, so while userID is negative this request waits for a login
        // first; the reply is only logged.
        Log.d(CLASS_NAME, "call test");
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "list");
        params.put("type", "facts");
        params.put("page", "1");
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call stringRequest.onResponse:" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call stringRequest.onErrorResponse" + error.getMessage());
                    }
                }
        );
    }

    // callback MUST know that make what it does!
    public void sendForgotPassword(String login, Response.Listener listener, Response.ErrorListener errorListener){
        // The marker sends this request without logging in first. The caller's listeners receive
        // Volley's raw string reply or error unchanged.
        Log.d(CLASS_NAME, "call sendForgotPassword");
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "forgot");
        params.put("login", login);
        params.put(DISABLE_LOGIN_KEY, "1");
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                listener,
                errorListener
        );
    }

    public void login(StringRequest request){
        // Uses the credentials stored by setLoginData or by a previous successful login.
        Log.d(CLASS_NAME, "call login");
        this.login(userLogin, userPasswd, token, request);
    }

    public void login(String userLogin, String userPasswd, String token, StringRequest request){
        // The stored token is consulted only when both login and token are empty. For example,
        // with login "" and token "" and a saved token "abc", the request goes out with login ""
        // and token "abc". If nothing is found at all, no network call is made, the deferred
        // request is not sent, and only UnauthorizedCallback fires.
        Log.d(CLASS_NAME, "call login userLogin:" + userLogin);
        if (userLogin.isEmpty() && token.isEmpty()) {
            token = loadAuthToken();
        }
        if (userLogin.isEmpty() && token.isEmpty()) {
            if (_callback != null) {
                _callback.UnauthorizedCallback();
            }
        } else {
            // Password and token are both sent even when one is empty, so the server decides which
            // one to use. "remember" is always "1".
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "login");
            params.put("login", userLogin);
            params.put("passwd", userPasswd);
            params.put("token", token);
            params.put("remember", "1");
            // Captured so the anonymous listener can assign this client's fields.
            APIClient client = this;
            // The login request is built with createRequest and queued directly rather than
            // through stringRequest, so it does not pass the login gate and cannot defer itself
            // into another login.
            StringRequest stringRequest = this.createRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(CLASS_NAME, "call login.onResponse:" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                // The status comparison ignores case, and any other status or a
                                // missing status counts as failure. optInt yields 0 when
                                // "author_id" is missing, which is still not negative, so later
                                // requests stop going through login.
                                if (json.optString("status").equalsIgnoreCase("success")) {
                                    client.userID = json.optInt("author_id");
                                    client.userLogin = json.optString("login");
                                    client.token = json.optString("token");
                                    // Persisting the token lets a later login with empty
                                    // credentials reuse it through loadAuthToken.
                                    saveAuthToken(client.token);
                                    if (request != null) {
                                        // The deferred request is queued only after userID and
                                        // token are updated, so it goes out as a logged-in
                                        // request.
                                        addRequestToQueue(request);
                                    }
                                } else if (request != null) {
                                    // A failed login ends the deferred request with an error.
                                    request.deliverError(new VolleyError(json.optString("message")));
                                }
                                // The login callback runs on both success and a failure status,
                                // with the server's parsed reply.
                                if (_loginCallback != null) {
                                    _loginCallback.LoginFinishedCallback(json);
                                }
                            } catch (JSONException e) {
                                // If the reply is not valid JSON, the login callback does not run
                                // and the deferred request ends with an error.
                                e.printStackTrace();
                                if (request != null) request.deliverError(new VolleyError(e));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(CLASS_NAME, "call login.onErrorResponse" + error.getMessage());
                            // Builds a reply shaped like the server's,
                            // {"status":"error","message":...}, so the login callback handles
                            // network and server failures the same way.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("status", "error");
                                json.put("message", error.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The deferred request gets the same VolleyError, so its own error
                            // listener runs as if it had failed itself.
                            if (request != null) request.deliverError(error);
                            if (_loginCallback != null) {
                                _loginCallback.LoginFinishedCallback(json);
                            }
                        }
                    }
            );
            // Queued with the retry policy from addRequestToQueue, like every other request.
            this.addRequestToQueue(stringRequest);

        }

    }

    public void register(String userEmail, String userNick, String userLogin, String userPasswd){
        // Sent through stringRequest without the marker; setting userID to 0 beforehand makes it
        // bypass the login gate.
        Log.d(CLASS_NAME, "call register");
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "register");
        params.put("email", userEmail);
        params.put("name", userNick);
        params.put("login", userLogin);
        params.put("passwd", userPasswd);
        this.userID =0; // prevent try to login
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call register.onResponse:" + response);
                        JSONObject json;
                        try {
                            // An unparseable reply becomes {"status":"error","type":"server"} and
                            // a network failure becomes type "net" with the message, so the
                            // register callback can tell the two apart.
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            json = new JSONObject();
                            try {
                                json.put("status", "error");
                                json.put("type", "server");
                            } catch (Exception e1) {
                            }
                            e.printStackTrace();
                        }
                        if (_registerCallback != null) {
                            _registerCallback.RegisterFinishedCallback(json);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call register.onErrorResponse" + error.getMessage());
                        JSONObject json = new JSONObject();
                        try {
                            json.put("status", "error");
                            json.put("type", "net");
                            json.put("message", error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (_registerCallback != null) {
                            _registerCallback.RegisterFinishedCallback(json);
                        }
                    }
                }
        );
    }

    public void saveProfile(String userEmail, String userNick, String userPasswd){
        // Without the marker this goes through the login gate. A listener registered through the
        // profile overload may therefore get LoginFinishedCallback before ProfileSavedCallback.
        Log.d(CLASS_NAME, "call saveProfile userEmail:" + userEmail + " userNick:" + userNick);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "save_profile");
        params.put("email", userEmail);
        params.put("name", userNick);
        params.put("passwd", userPasswd);
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call saveProfile.onResponse:" + response);
                        JSONObject json;
                        try {
                            // Same fallback as register: "server" for an unparseable reply, "net"
                            // for a transport error, and ProfileSavedCallback receives either one.
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            json = new JSONObject();
                            try {
                                json.put("status", "error");
                                json.put("type", "server");
                            } catch (Exception e1) {
                            }
                            e.printStackTrace();
                        }
                        if (_profileCallback != null) {
                            _profileCallback.ProfileSavedCallback(json);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call saveProfile.onErrorResponse" + error.getMessage());
                        JSONObject json = new JSONObject();
                        try {
                            json.put("status", "error");
                            json.put("type", "net");
                            json.put("message", error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (_profileCallback != null) {
                            _profileCallback.ProfileSavedCallback(json);
                        }
                    }
                }
        );
    }

    // callback MUST know that make what it does!
    public void sendFeedback(String usename, String email, String message, Response.Listener listener, Response.ErrorListener errorListener){
        // Sent without logging in first. The caller's listeners get the raw response.
        Log.d(CLASS_NAME, "call sendFeedback usename:" + usename + " email:" + email + " message:" + message);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "send_feedback");
        params.put("name", usename);
        params.put("email", email);
        params.put("msg", message);
        params.put(DISABLE_LOGIN_KEY, "1");
        try {
            // If looking up the package info throws, the exception is printed and the feedback is
            // still sent without "version" and "version_code".
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            params.put("version", info.versionName);
            params.put("version_code", Integer.toString(info.versionCode));
        } catch (Exception e){
            e.printStackTrace();
        }
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                listener,
                errorListener
        );
    }

    public void checkUniqueField(String fieldname, String value,
                                 Response.Listener listener, Response.ErrorListener errorListener) {
        // Defaults the profile flag to false, so the server receives "profile" = "0".
        this.checkUniqueField(fieldname, value, false, listener, errorListener);
    }

    public void checkUniqueField(String fieldname, String value, boolean isProfile,
                                 Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call checkUniqueField fieldname:" + fieldname + " value:" + value);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "check");
        params.put("field", fieldname);
        params.put("val", value);
        // The boolean is sent as "1" or "0".
        params.put("profile", (isProfile ? "1" : "0"));
        params.put(DISABLE_LOGIN_KEY, "1");
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                listener,
                errorListener
        );
    }

    public void sendRecipeViewToServer(int recipe_id) {
        // When there is no connectivity, nothing is sent and nothing is shown. "author_id" comes
        // from the settings record "user_author_id", not from userID.
        Log.d(CLASS_NAME, "call sendRecipeViewToServer recipe_id:" + recipe_id);
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "addviews");
            params.put("recipe_id", Integer.toString(recipe_id));
            params.put("author_id", settings.getRecord("user_author_id"));
            params.put(DISABLE_LOGIN_KEY, "1");
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(CLASS_NAME, "call sendRecipeViewToServer.onResponse:" + response);
                            try {
                                // This local recipe_id shadows the parameter. It holds the
                                // server's value, or 0 if the field is missing, and is stored as
                                // "settings_popular_recipe". Any parse failure is only printed.
                                int recipe_id = new JSONObject(response).optInt("recipe_id");
                                settings.setRecord("settings_popular_recipe", Integer.toString(recipe_id));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(CLASS_NAME, "call sendRecipeViewToServer.onErrorResponse" + error.getMessage());
                        }
                    }
            );
        }
    }

    public void sendRecipeRate(int recipe_id, int rate, Response.Listener listener) {
        // Offline, a toast is shown and no request is made. Online, the request passes the login
        // gate, the caller's listener gets the raw reply, and a failure shows the rate-send toast.
        Log.d(CLASS_NAME, "call sendRecipeRate recipe_id:" + recipe_id + " rate:" + rate);
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "recipe_rate");
            params.put("recipe_id", Integer.toString(recipe_id));
            params.put("author_id", settings.getRecord("user_author_id"));
            params.put("rate", Integer.toString(rate));
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utility.showToast(activity.getString(R.string.recipeRateSendError),
                                    activity.getResources().getColor(R.color.colorAccent));
                            Log.d(CLASS_NAME, "call sendRecipeRate.onErrorResponse" + error.getMessage());
                        }
                    }
            );
        } else {
            Utility.showToast(activity.getString(R.string.needInetConnection),
                    activity.getResources().getColor(R.color.colorAccent));
        }
    }

    public void sendOtherCommentRate(int comment_id, int rate, Response.Listener listener) {
        // Follows sendRecipeRate but sends "comment_id", and it reuses the recipe-rate error text
        // and log label.
        Log.d(CLASS_NAME, "call sendOtherCommentRate comment_id:" + comment_id + " rate:" + rate);
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "comment_rate");
            params.put("comment_id", Integer.toString(comment_id));
            params.put("author_id", settings.getRecord("user_author_id"));
            params.put("rate", Integer.toString(rate));
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utility.showToast(activity.getString(R.string.recipeRateSendError),
                                    activity.getResources().getColor(R.color.colorAccent));
                            Log.d(CLASS_NAME, "call sendRecipeRate.onErrorResponse" + error.getMessage());
                        }
                    }
            );
        } else {
            Utility.showToast(activity.getString(R.string.needInetConnection),
                    activity.getResources().getColor(R.color.colorAccent));
        }
    }

    public void sendRecipeComment(int recipe_id, String comment, Response.Listener listener) {
        // Sends the nickname from the settings record "user_nick" along with the app version,
        // which is omitted if the package lookup throws.
        Log.d(CLASS_NAME, "call sendRecipeComment recipe_id:" + recipe_id + " comment:" + comment);
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "recipe_mycomment");
            params.put("recipe_id", Integer.toString(recipe_id));
            params.put("author_id", settings.getRecord("user_author_id"));
            params.put("user_name", settings.getRecord("user_nick"));
            params.put("comment", comment);
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                params.put("version", info.versionName);
                params.put("version_code", Integer.toString(info.versionCode));
            } catch (Exception e){
                e.printStackTrace();
            }
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utility.showToast(activity.getString(R.string.recipeRateSendError),
                                    activity.getResources().getColor(R.color.colorAccent));
                            Log.d(CLASS_NAME, "call sendRecipeComment.onErrorResponse" + error.getMessage());
                        }
                    }
            );
        } else {
            Utility.showToast(activity.getString(R.string.needInetConnection),
                    activity.getResources().getColor(R.color.colorAccent));
        }
    }

    public void deleteRecipeComment(int comment_id, int recipe_id, Response.Listener listener) {
        // Sends both comment_id and recipe_id, together with the author id from settings. Offline
        // and failure cases show the same toasts as the rate commands.
        Log.d(CLASS_NAME, "call deleteRecipeComment comment_id:" + comment_id + " recipe_id:" + recipe_id);
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "mycomment_delete");
            params.put("comment_id", Integer.toString(comment_id));
            params.put("recipe_id", Integer.toString(recipe_id));
            params.put("author_id", settings.getRecord("user_author_id"));
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utility.showToast(activity.getString(R.string.recipeRateSendError),
                                    activity.getResources().getColor(R.color.colorAccent));
                            Log.d(CLASS_NAME, "call deleteRecipeComment.onErrorResponse" + error.getMessage());
                        }
                    }
            );
        } else {
            Utility.showToast(activity.getString(R.string.needInetConnection),
                    activity.getResources().getColor(R.color.colorAccent));
        }
    }

    // callback MUST know that make what it does!
    public void getServerSession(Response.Listener listener, Response.ErrorListener errorListener){
        // Goes through the login gate, so while userID is negative a login reply arrives before
        // this one.
        Log.d(CLASS_NAME, "call getServerSession");
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "info");
        this.stringRequest(
                apiUrl,
                Request.Method.POST,
                params,
                listener,
                errorListener
        );
    }

    public void getAllMyRates(Response.Listener listener, Response.ErrorListener errorListener){
        // Only the offline case shows a toast; a network error goes to the caller's errorListener.
        int net_status = Network.getConnectivityStatus(activity);
        if (net_status != Network.TYPE_NOT_CONNECTED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_my_rates");
            this.stringRequest(
                    apiUrl,
                    Request.Method.POST,
                    params,
                    listener,
                    errorListener
            );
        } else {
            Utility.showToast(activity.getString(R.string.needInetConnection),
                    activity.getResources().getColor(R.color.colorAccent));
        }
    }

    /*-------------------- SERVICE METHODS-------------------------*/
    public void stringRequest(String url, int method, final Map<String, String> params,
                              Response.Listener listener, Response.ErrorListener errorListener){
        // The marker is removed from the caller's map itself, so a map reused across calls loses
        // it after the first call.
        Log.d(CLASS_NAME, "call stringRequest url:" + url);
        boolean disable_login = params.containsKey(DISABLE_LOGIN_KEY);
        if (disable_login) {
            params.remove(DISABLE_LOGIN_KEY);
        }
        // Built before the gate decision, so the same object is either queued now or handed to
        // login to be queued or failed later.
        final StringRequest stringRequest = this.createRequest(
                url, method, params, listener, errorListener);
        // While not logged in, the built request is passed to login(). It is queued only after the
        // login reply reports success; otherwise its error listener gets the failure.
        if (this.userID < 0 && !disable_login){
            this.login(stringRequest);
        } else {
            addRequestToQueue(stringRequest);
        }
    }

    public StringRequest createRequest(String url, int method, final Map<String, String> params,
                                       Response.Listener listener, Response.ErrorListener errorListener){
        // Volley calls the overridden methods when it sends the request, not at construction, so
        // headers use the userAgent and PHPSESSID current at send time.
        Log.d(CLASS_NAME, "call createRequest url:" + url);
        StringRequest stringRequest = new StringRequest(method, url, listener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                if (!PHPSESSID.isEmpty()) {
                    headers.put("cookie", PHPSESSID);
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                // Returned as-is. Volley form-encodes these pairs as the POST body.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread. The cookie is stored before the reply reaches
                // any listener, so a request queued from a listener already carries the new value.
                Response<String> res = super.parseNetworkResponse(response);
                final Map<String, String> headers = response.headers;
                if (headers.containsKey("Set-Cookie")){
                    // The whole header value is stored, including any attributes after the first
                    // ';', and is echoed back unchanged.
                    PHPSESSID = headers.get("Set-Cookie");
                }
                return res;
            }
        };
        return stringRequest;
    }

    public void addRequestToQueue(StringRequest stringRequest){
        // One retry after the first attempt. With the default backoff multiplier of 1 and a 10000
        // ms timeout, the first attempt gets 10000 ms and the retry 20000 ms, because Volley adds
        // the timeout times the multiplier before retrying.
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        stringRequest.setRetryPolicy(policy);
        // Every request in this class, including login, enters the single queue here.
        queue.add(stringRequest);
    }


    /* --------------------- CALLBACK INTERFACES ------------------- */
    public interface APIClientInterface
    {
        /**
         * Fired only by login, when it finds neither a login nor any token.
         */
        public void UnauthorizedCallback();
    }

    public interface APIClientLoginInterface
    {
        /**
         * Receives either the server's parsed reply or a synthesized
         * {"status":"error","message":...} after a network failure.
         */
        public void LoginFinishedCallback(JSONObject json);
    }

    public interface APIClientRegisterInterface
    {
        /**
         * Receives the server reply, or an object whose "type" is "server" or "net".
         */
        public void RegisterFinishedCallback(JSONObject json);
    }

    /**
     * Extending the login interface lets the profile overload of registerCallback store one
     * listener in both slots.
     */
    public interface APIClientProfileInterface extends APIClientLoginInterface
    {
        public void ProfileSavedCallback(JSONObject json);
    }
}
