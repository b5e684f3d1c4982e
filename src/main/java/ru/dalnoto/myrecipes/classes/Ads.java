/*
 * Loads a JSON ad configuration from one or more URLs with Volley, then sets up three ad networks
 * (AdMob, Yandex ads under the "rsya" key, and Appodeal) from the matching sub-objects, and shows
 * banners, interstitials and native ads from them. The config object cfg is shared state. The init
 * methods write each created ad view, interstitial and loader back into it under keys such as
 * "mAdView" and "yInterstitialAd", and the show methods read them out again. Nothing is shown
 * until init has run and isInitialised is true. The isBannerShowed and isInterstitialShowed flags
 * are shared by the networks, so an ad loaded or shown by one makes the others skip. A Runnable
 * given to showInterstitial is kept in InterstitialRun and run after an AdMob or Yandex
 * interstitial closes, or at once when a network has interstitials turned off.
 */
package ru.dalnoto.myrecipes.classes;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes.abstracts.MyClass;

public class Ads {
    /**
     * Log category for almost every log call here; the Appodeal interstitial callbacks log under
     * "Appodeal" instead.
     */
    static final String CLASS_NAME = "ADS";

    private Activity _ctx;

    /**
     * Keeps the raw string given to the constructor, commas included; loading works from
     * configsList, so changing this through setConfigUrl starts no new load.
     */
    private String configUrl = "";
    /**
     * Starts empty and is replaced by the parsed response. The init methods then add sub-objects
     * and SDK objects into it, so it serves both as the settings and as the place where show
     * methods find the ad objects.
     */
    private JSONObject cfg;
    /**
     * Set at the start of init(); every show method except showRsyaNative and showAppodealNative
     * returns without doing anything while this is false.
     */
    private boolean isInitialised = false;
    /**
     * Read only inside the init methods, which run from the config response, so it must be set
     * before that response arrives (for example, right after construction on the same thread).
     */
    private boolean isTestMode = false;
    /**
     * When true, the config response handler calls showAds with page name "OnLoad" straight after
     * init.
     */
    private boolean isShowAdsOnConfigLoad = true;
    /**
     * One-shot flag: the first AdMob or Yandex interstitial to finish loading while it is true
     * shows itself and clears it.
     */
    private boolean isShowInterstitialOnLoad = false;
    /**
     * Set by the first AdMob or Yandex banner that loads; nothing in this class clears it, so
     * after that every later banner show call skips.
     */
    private boolean isBannerShowed = false;
    /**
     * Set when an AdMob or Yandex interstitial is shown and cleared by their close or dismiss
     * handlers; the Appodeal show path only reads it.
     */
    private boolean isInterstitialShowed = false;
    /**
     * Shared by the AdMob and Yandex interstitial failure handlers. Traced: failures with the
     * counter at 0 and 1 each trigger a reload, and the third failure (counter at 2) resets it to
     * 0 without reloading, so one series allows two retries.
     */
    private int retries = 0;
    /**
     * Set to null right after it runs, so each stored runnable runs at most once.
     */
    private Runnable InterstitialRun; // если запущена функция showInterstitial то сохраняем сюда run, чтоб запустить после закрытия рекламы
    /**
     * Banner views are added here on first show, so it has to be set before showBanner runs,
     * including the automatic show on config load.
     */
    private ViewGroup adContainer;

    /**
     * The TEST ids replace the configured ones whenever isTestMode is set; the DEFAULT ids are
     * used when the config has no banner_id or interstitial_id.
     */
    private static final String ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String ADMOB_DEFAULT_BANNER_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    private static final String ADMOB_DEFAULT_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";

    /**
     * Same pattern for the "rsya" section: TEST ids in test mode, DEFAULT ids when banner_id,
     * interstitial_id or native_id is missing.
     */
    private static final String RSYA_TEST_BANNER_ID = "R-M-DEMO-320x50";
    private static final String RSYA_DEFAULT_BANNER_ID = "YOUR_RSYA_BANNER_ID";
    private static final String RSYA_TEST_INTERSTITIAL_ID = "R-M-DEMO-320x480";
    private static final String RSYA_DEFAULT_INTERSTITIAL_ID = "YOUR_RSYA_INTERSTITIAL_ID";
    private static final String RSYA_TEST_NATIVE_ID = "R-M-DEMO-native-c";
    private static final String RSYA_DEFAULT_NATIVE_ID = "YOUR_RSYA_NATIVE_ID";

    /**
     * Used when the "rsya" section has no metrika_key.
     */
    private static final String RSYA_DEFAULT_METRIKA_KEY = "YOUR_METRIKA_API_KEY";
    /**
     * Holds the most recently loaded Yandex native ad; each load replaces it, and showRsyaNative
     * binds whatever it holds at the time.
     */
    private NativeGenericAd rsyaNativeAd;


    /**
     * Used when the "appodeal" section has no app_key.
     */
    private static final String APPODEAL_DEFAULT_APP_KEY = "YOUR_APPODEAL_APP_KEY";
    /**
     * Grows by one each time Appodeal reports a loaded native ad; entries are never removed here,
     * and showAppodealNative picks one at random.
     */
    private ArrayList<NativeAd> appodealNativeAd;
    /**
     * Fallback config URLs still to try; the constructor removes the first, and each failed load
     * takes the next.
     */
    private ArrayList<String> configsList;

    /**
     * Declare all ads in one class
     * @param ctx activity used to create the ad views
     * @param url config URL; several URLs may be listed separated by ',', the next one is tried if loading fails
     */
    public Ads(Activity ctx, String url){
        _ctx = ctx;
        configUrl = url;
        cfg = new JSONObject();
        appodealNativeAd = new ArrayList<>();

        configsList = new ArrayList<>();

        // Example: "A, B" splits into "A" and "B" after trimming; "A" is loaded at once and
        // removed, leaving "B" as the only fallback.
        String [] arr = url.split(",");
        for (String i:arr) {
            configsList.add(i.trim());
        }
        // The request is asynchronous, so the constructor returns before any config is known;
        // setters called right after construction still take effect before init.
        loadExternalConfig(configsList.get(0));
        configsList.remove(0);
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String _url) {
        configUrl = _url;
    }

    public JSONObject getCfg() {
        return cfg;
    }

    /**
     * The show methods look up ad objects in whatever cfg holds when they run, so replacing it
     * after init separates them from the objects that init created.
     */
    public void setCfg(JSONObject _config) {
        cfg = _config;
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    public void setInitialised(boolean _state) {
        isInitialised = _state;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean _mode) {
        isTestMode = _mode;
    }

    public boolean isShowAdsOnConfigLoad() {
        return isShowAdsOnConfigLoad;
    }

    public void setShowAdsOnConfigLoad(boolean _state) {
        isShowAdsOnConfigLoad = _state;
    }

    public boolean isShowInterstitialOnLoad() {
        return isShowInterstitialOnLoad;
    }

    public void setShowInterstitialOnLoad(boolean _state) {
        isShowInterstitialOnLoad = _state;
    }

    public void setInterstitialRun(Runnable interstitialRun) {
        this.InterstitialRun = interstitialRun;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * Before a config arrives cfg is empty, so there is no "appodeal" object and Appodeal is not
     * told; a missing "enabled" counts as enabled because the default is 1.
     */
    public void onResume(){
        Log.d(CLASS_NAME, "onResume");
        if (cfg != null){
            JSONObject o = cfg.optJSONObject("appodeal");
            if (o != null){
                if (o.optInt("enabled",1) > 0){
                    Appodeal.onResume(_ctx,Appodeal.BANNER);
                }
            }
        }
    }

    /**
     * Each call makes its own RequestQueue and stops it in both the success and error handlers, so
     * a queue serves only this one request.
     */
    private void loadExternalConfig(String configUrl){
        Log.d(CLASS_NAME, "call loadExternalConfig configUrl:"+configUrl);
        // Instantiate the RequestQueue.
        final RequestQueue queue = Volley.newRequestQueue(_ctx);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, configUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call stringRequest.onResponse: "+response);
                        queue.stop();
                        // If parsing fails, cfg keeps its previous value (empty at first) and init
                        // still runs. Every section is then created empty, and all networks start
                        // with their default ids because each flag defaults to 1.
                        try {
                            cfg = new JSONObject(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        init();
                        // The page name "OnLoad" can be listed in disabled_pages to suppress the
                        // interstitial that shows on load while still showing the banner.
                        if (isShowAdsOnConfigLoad) showAds("OnLoad", InterstitialRun);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call stringRequest.onErrorResponse: "+error.getMessage());
                queue.stop();

                // Если есть дополнительные адреса конфигов, то загружаем.
                if (configsList.size() > 0){
                    // Tries the next fallback URL through the same method; once the list is empty
                    // nothing more happens, init never runs and isInitialised stays false.
                    loadExternalConfig(configsList.get(0));
                    configsList.remove(0);
                }
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Banner first, then the interstitial for the given page; the runnable goes through
     * showInterstitial's page filter.
     */
    public void showAds(String pagename, Runnable showInterstitial){
        Log.d(CLASS_NAME, "call showAds");
        showBanner();
        showInterstitial(pagename, showInterstitial);
    }

    /**
     * AdMob is asked first. Yandex and Appodeal are still called, but each skips once
     * isBannerShowed is true, and an AdMob load failure calls showRsyaBanner again.
     */
    public void showBanner(){
        Log.d(CLASS_NAME, "call showBanner");
        showAdmobBanner();
        showRsyaBanner();
        showAppodealBanner();
    }

    /**
     * Page filter example: disabled_pages "main,list" becomes ",main,list,". Page "list" matches
     * ",list," and is skipped, while "lis" does not match because of the surrounding commas.
     */
    public void showInterstitial(String pagename, Runnable showInterestitial){
        Log.d(CLASS_NAME, "call showInterstitial"+" pagename:"+pagename);
        boolean isShowInterstitial = true;
        String disabled_pages = cfg.optString("disabled_pages");
        if (disabled_pages != null){
            if (!disabled_pages.isEmpty()){
                disabled_pages = ","+disabled_pages+",";
                if (disabled_pages.contains(","+pagename+",")) isShowInterstitial = false;
            }
        }

        if (isShowInterstitial) {
            // Overwrites any runnable still pending from an earlier call, even with null.
            InterstitialRun = showInterestitial;
            // The order matters: if AdMob shows, isInterstitialShowed becomes true and the Yandex
            // and Appodeal calls right after skip. Any network with interstitials disabled runs
            // the runnable immediately instead of waiting for a close.
            showAdmobInterstitial();
            showRsyaInterstitial();
            showAppodealInterstitial();
        } else {
            // On a disabled page the runnable runs synchronously, and InterstitialRun is left as
            // it was.
            if (showInterestitial != null) showInterestitial.run();
        }
    }

    /**
     * viewRsya must be a NativeBannerView. viewRsyaProgressBar is used by showAppodealNative as
     * its non-video view and cast to NativeAdViewAppWall, and viewRsyaVideo is cast to
     * NativeMediaView there.
     */
    public void showNativeAd(String pagename, View viewRsya, View viewRsyaProgressBar, View viewRsyaVideo){
        Log.d(CLASS_NAME, "call showNativeAd"+" pagename:"+pagename+" view:"+viewRsyaProgressBar);
        boolean isShowNative = true;
        String disabled_pages = cfg.optString("disabled_pages");
        if (disabled_pages != null){
            if (!disabled_pages.isEmpty()){
                disabled_pages = ","+disabled_pages+",";
                if (disabled_pages.contains(","+pagename+",")) isShowNative = false;
            }
        }

        if (isShowNative) {
            // The native show methods do not check isInitialised themselves, so this guard keeps
            // them from reading config sections that init has not created yet.
            if (isInitialised) {
                showRsyaNative((NativeBannerView) viewRsya);
                showAppodealNative(viewRsyaProgressBar, viewRsyaVideo);
            }
        }
    }

    /**
     * Example: with {"pages_counter":{"recipe":5}}, page "recipe" gives 5 and any other page gives
     * 3; without a pages_counter object every page gives 3.
     */
    public int getPageAdsCounter(String pagename){
        int res = 3;
        if ((cfg != null)&&(cfg.optJSONObject("pages_counter") != null)) {
            JSONObject o = cfg.optJSONObject("pages_counter");
            res = o.optInt(pagename, 3);
        }
        return res;
    }

    /**
     * Runs once per successful config response; each network init creates its section if it is
     * missing, so the show methods can rely on it existing afterwards.
     */
    private void init(){
        Log.d(CLASS_NAME, "call init");
        isInitialised = true;
        initAdmob();
        initRSYA();
        initAppodeal();
    }

    private void initAdmob(){
        Log.d(CLASS_NAME, "call initAdmob");
        JSONObject o = cfg.optJSONObject("admob");
        // A missing "admob" section is created empty and stored, so every flag falls back to its
        // default of 1 and the show methods find an object here.
        if (o == null) {
            try {
                o = new JSONObject();
                cfg.put("admob",o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (o.optInt("enabled",1) > 0) {
            if (o.optInt("banner_enabled",1) > 0) {
                String admobID = o.optString("banner_id",ADMOB_DEFAULT_BANNER_ID);
                if (isTestMode) admobID = ADMOB_TEST_BANNER_ID;
                // optString gives "" for a missing banner_size, which getAdmobBannerSize maps to
                // SMART_BANNER.
                AdSize size = getAdmobBannerSize(o.optString("banner_size"));

                AdView mAdView = new AdView(_ctx);
                mAdView.setAdSize(size);
                mAdView.setAdUnitId(admobID);
                mAdView.setBackgroundColor(Color.TRANSPARENT);
                // Stays hidden until onAdLoaded makes it visible, so an empty ad slot takes no
                // space.
                mAdView.setVisibility(View.GONE);
                mAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.d(CLASS_NAME, "call mAdView.onAdLoaded");
                        mAdView.setVisibility(View.VISIBLE);
                        // Blocks the other networks' banner show calls from then on.
                        isBannerShowed = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        Log.d(CLASS_NAME, "call mAdView.onAdFailedToLoad errorCode:"+errorCode);
                        // Falls back to the Yandex banner, which still respects isBannerShowed.
                        showRsyaBanner();
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        Log.d(CLASS_NAME, "call mAdView.onAdOpened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                        Log.d(CLASS_NAME, "call mAdView.onAdLeftApplication");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        Log.d(CLASS_NAME, "call mAdView.onAdClosed");
                    }
                });
                try {
                    // Stored in the section so showAdmobBanner can find the view later.
                    o.put("mAdView", mAdView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (o.optInt("interstitial_enabled",1) > 0){
                String admobID = o.optString("interstitial_id",ADMOB_DEFAULT_INTERSTITIAL_ID);
                if (isTestMode) admobID = ADMOB_TEST_INTERSTITIAL_ID;

                InterstitialAd mInterstitialAd = new InterstitialAd(_ctx);
                mInterstitialAd.setAdUnitId(admobID);
                mInterstitialAd.setAdListener(new AdListener(){
                    // The section is passed in through init(o) at construction so onAdClosed can
                    // build reload requests with the same test_device setting.
                    JSONObject o;


                    public AdListener init(JSONObject _o){
                        o = _o;
                        return this;
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdLoaded");
                        // Only one load-time interstitial is shown, because the flag is cleared
                        // straight after.
                        if (isShowInterstitialOnLoad){
                            showAdmobInterstitial();
                            isShowInterstitialOnLoad = false;
                        } else {
                            Log.d(CLASS_NAME, "Admob nterstitial disabled show on load");
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdFailedToLoad errorCode:"+errorCode);
                        // A retry goes through onAdClosed, which reloads and also runs any pending
                        // InterstitialRun, so a failed load can still release the waiting action.
                        if (retries++ < 2) onAdClosed();
                        else retries = 0;
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdOpened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdLeftApplication");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdClosed");
                        // Each close starts loading the next interstitial before running the
                        // pending action, so one is ready for the next showInterstitial call.
                        isInterstitialShowed = false;
                        AdRequest adRequest = createAdmobRequest(o);
                        mInterstitialAd.loadAd(adRequest);
                        if (InterstitialRun != null) {
                            InterstitialRun.run();
                            InterstitialRun = null;
                        }
                    }
                }.init(o));
                // The first interstitial starts loading right at init, so it may already be loaded
                // when the first showInterstitial call arrives.
                AdRequest adRequest = createAdmobRequest(o);
                mInterstitialAd.loadAd(adRequest);

                try {
                    o.put("mInterstitialAd", mInterstitialAd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matching ignores case: "large_banner" gives LARGE_BANNER, while "" or an unknown name gives
     * SMART_BANNER.
     */
    private AdSize getAdmobBannerSize(String size){
        Log.d(CLASS_NAME, "call getAdmobBannerSizeConstant size:"+size);
        AdSize res = AdSize.SMART_BANNER;
        switch (size.toUpperCase()) {
            case "BANNER": res = AdSize.BANNER; break;
            case "LARGE_BANNER": res = AdSize.LARGE_BANNER; break;
            case "MEDIUM_RECTANGLE": res = AdSize.MEDIUM_RECTANGLE; break;
            case "FULL_BANNER": res = AdSize.FULL_BANNER; break;
            case "LEADERBOARD": res = AdSize.LEADERBOARD; break;
            default: break;
        }

        return res;
    }

    private AdRequest createAdmobRequest(JSONObject admob_cfg) {
        Log.d(CLASS_NAME, "call createAdmobRequest admob_cfg: "+admob_cfg);
        String testDevice = "";
        // A missing admob_cfg or a missing test_device leaves testDevice empty, so only the
        // hardcoded device is added.
        if (admob_cfg != null) testDevice = admob_cfg.optString("test_device","");
        AdRequest.Builder builder = new AdRequest.Builder();
        // define hardcoded test device.
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        if (!testDevice.isEmpty()) builder.addTestDevice(testDevice);
        return builder.build();
    }

    private void showAdmobBanner(){
        Log.d(CLASS_NAME, "call showAdmobBanner");
        // Reading the "admob" section relies on init having created it; mAdView is null when
        // banners or AdMob were disabled at init.
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("admob");
            AdView mAdView = (AdView) o.opt("mAdView");

            if ((o.optInt("banner_enabled", 1) > 0) && (mAdView != null) && !isBannerShowed) {
                // The parent check adds the view only once, so repeated show calls reload the same
                // view.
                if (mAdView.getParent() == null) adContainer.addView(mAdView);

                AdRequest adRequest = createAdmobRequest(o);
                mAdView.loadAd(adRequest);
            }
        }
    }

    private void showAdmobInterstitial(){
        Log.d(CLASS_NAME, "call showAdmobInterstitial");
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("admob");
            InterstitialAd mInterstitialAd = (InterstitialAd) o.opt("mInterstitialAd");
            if ((o.optInt("interstitial_enabled", 1) > 0) && (mInterstitialAd != null)) {
                // If no ad is loaded yet, nothing is shown and the pending runnable waits for a
                // later close handler.
                if (mInterstitialAd.isLoaded() && !isInterstitialShowed) {
                    mInterstitialAd.show();
                    isInterstitialShowed = true;
                } else {
                    Log.d(CLASS_NAME, "Admob interstitial wasn't loaded or null");
                }
            } else {
                // реклама отключена — запускаем сразу
                if (InterstitialRun != null) {
                    InterstitialRun.run();
                    InterstitialRun = null;
                }
            }
        }
    }

    private void initRSYA(){
        Log.d(CLASS_NAME, "call initRSYA");
        JSONObject o = cfg.optJSONObject("rsya");
        if (o == null) {
            try {
                o = new JSONObject();
                cfg.put("rsya",o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Analytics activation sits inside the enabled check, so turning "rsya" off also leaves
        // YandexMetrica unactivated.
        if (o.optInt("enabled",1) > 0) {

            String yaMetrikaKey = o.optString("metrika_key", RSYA_DEFAULT_METRIKA_KEY);
            YandexMetrica.activate(_ctx.getApplicationContext(), yaMetrikaKey);
            YandexMetrica.enableActivityAutoTracking(_ctx.getApplication());

            if (o.optInt("banner_enabled",1) > 0) {
                String rsyaID = o.optString("banner_id",RSYA_DEFAULT_BANNER_ID);
                if (isTestMode) rsyaID = RSYA_TEST_BANNER_ID;
                com.yandex.mobile.ads.AdSize sz = null;
                Point size = Utility.getDisplaySize();
                // Width under 730 px takes the small banner: 720 gives 320x50, and 1080 gives
                // 728x90.
                if (size.x < 730) {
                    sz = com.yandex.mobile.ads.AdSize.BANNER_320x50;
                } else {
                    sz = com.yandex.mobile.ads.AdSize.BANNER_728x90;
                }
                com.yandex.mobile.ads.AdView yAdView = new com.yandex.mobile.ads.AdView(_ctx);
                yAdView.setAdSize(sz);
                yAdView.setBlockId(rsyaID);
                yAdView.setBackgroundColor(Color.TRANSPARENT);
                yAdView.setVisibility(View.GONE);
                yAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                yAdView.setAdEventListener(new AdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(CLASS_NAME, "call yAdView.onAdLoaded");
                        // If another network's banner has already loaded, this one stays GONE even
                        // though it loaded.
                        if (!isBannerShowed) {
                            yAdView.setVisibility(View.VISIBLE);
                            isBannerShowed = true;
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        // Unlike the AdMob banner, a failure here does not fall back to another
                        // network.
                        Log.d(CLASS_NAME, "call yAdView.onAdFailedToLoad adRequestError:"+adRequestError.getCode());
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        Log.d(CLASS_NAME, "call mAdView.onAdOpened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                        Log.d(CLASS_NAME, "call mAdView.onAdLeftApplication");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        Log.d(CLASS_NAME, "call mAdView.onAdClosed");
                    }
                });

                try {
                    o.put("yAdView", yAdView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (o.optInt("interstitial_enabled",1) > 0){
                String rsyaID = o.optString("interstitial_id",RSYA_DEFAULT_INTERSTITIAL_ID);
                if (isTestMode) rsyaID = RSYA_TEST_INTERSTITIAL_ID;
                com.yandex.mobile.ads.InterstitialAd yInterstitialAd = new com.yandex.mobile.ads.InterstitialAd(_ctx);
                yInterstitialAd.setBlockId(rsyaID);
                yInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
                    @Override
                    public void onAdOpened() {
                        Log.d(CLASS_NAME, "onAdOpened Ya.Interstitial");
                    }

                    @Override
                    public void onInterstitialLoaded() {
                        Log.d(CLASS_NAME, "onInterstitialLoaded");
                        if (isShowInterstitialOnLoad){
                            showRsyaInterstitial();
                            isShowInterstitialOnLoad = false;
                        } else {
                            Log.d(CLASS_NAME, "Rsya interstitial disabled show on load");
                        }
                    }

                    @Override
                    public void onInterstitialFailedToLoad(AdRequestError error) {
                        Log.d(CLASS_NAME, "onInterstitialFailedToLoad Ya.Interstitial: "+error.getDescription());
                        // Uses the same counter as the AdMob interstitial, so failures from both
                        // networks add up toward the two retries.
                        if (retries++ < 2) onAdClosed();
                        else retries = 0;
                    }

                    @Override
                    public void onInterstitialDismissed() {
                        Log.d(CLASS_NAME, "onInterstitialDismissed Ya.Interstitial");
                        // Dismissal only clears the flag; reloading and running the pending action
                        // happen in onAdClosed.
                        isInterstitialShowed = false;
                    }

                    @Override
                    public void onInterstitialShown() {
                        Log.d(CLASS_NAME, "onInterstitialShown Ya.Interstitial");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(CLASS_NAME, "onAdClosed Ya.Interstitial");
                        isInterstitialShowed = false;

                        com.yandex.mobile.ads.AdRequest yaRequest = createRsyaRequest();
                        yInterstitialAd.loadAd(yaRequest);
                        if (InterstitialRun != null) {
                            InterstitialRun.run();
                            InterstitialRun = null;
                        }
                    }
                });

                com.yandex.mobile.ads.AdRequest yaRequest = createRsyaRequest();
                yInterstitialAd.loadAd(yaRequest);

                try {
                    o.put("yInterstitialAd", yInterstitialAd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (o.optInt("native_enabled",1) > 0){
                String rsyaID = o.optString("native_id", RSYA_DEFAULT_NATIVE_ID);
                if (isTestMode) rsyaID = RSYA_TEST_NATIVE_ID;

                // Creating a loader
                String img_size = "medium";
                // The loader is built once with medium images; each loadAd on it reports to the
                // listener below, which keeps only the newest ad.
                NativeAdLoaderConfiguration adLoaderConfiguration = new NativeAdLoaderConfiguration.Builder(rsyaID, true)
                        .setImageSizes(img_size)
                        .build();
                NativeAdLoader rsyaNativeAdLoader = new NativeAdLoader(_ctx.getApplicationContext(), adLoaderConfiguration);

                // Setting up a listener
                rsyaNativeAdLoader.setOnLoadListener(new NativeAdLoader.OnLoadListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        Log.d(CLASS_NAME, "onAppInstallAdLoaded");
                        // Either kind of native ad replaces the previous one in the same field.
                        rsyaNativeAd = nativeAppInstallAd;
                    }

                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        Log.d(CLASS_NAME, "onContentAdLoaded");
                        rsyaNativeAd = nativeContentAd;
                    }

                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        Log.d(CLASS_NAME, adRequestError.getDescription());
                    }
                });

                // Creating an ad request

                com.yandex.mobile.ads.AdRequest adRequest = createRsyaRequest();

                // Loading ad data
                rsyaNativeAdLoader.loadAd(adRequest);
                try {
                    // Stored so showRsyaNative can request the next ad after binding the current
                    // one.
                    o.put("rsyaNativeAdLoader", rsyaNativeAdLoader);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A plain request with no targeting, shared by the banner, interstitial and native loads.
     */
    private com.yandex.mobile.ads.AdRequest createRsyaRequest() {
        Log.d(CLASS_NAME, "call createRsyaRequest");
        return new com.yandex.mobile.ads.AdRequest.Builder().build();
    }

    private void showRsyaBanner(){
        Log.d(CLASS_NAME, "call showRsyaBanner");
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("rsya");
            com.yandex.mobile.ads.AdView yAdView = (com.yandex.mobile.ads.AdView) o.opt("yAdView");

            if ((o.optInt("banner_enabled", 1) > 0) && (yAdView != null) && !isBannerShowed) {
                // Reached both from showBanner and from the AdMob failure handler; the parent
                // check keeps the view from being added twice.
                if (yAdView.getParent() == null) adContainer.addView(yAdView);
                com.yandex.mobile.ads.AdRequest yaRequest = createRsyaRequest();
                yAdView.loadAd(yaRequest);
            }
        }
    }

    private void showRsyaInterstitial(){
        Log.d(CLASS_NAME, "call showRsyaInterstitial");
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("rsya");
            com.yandex.mobile.ads.InterstitialAd yInterstitialAd = (com.yandex.mobile.ads.InterstitialAd) o.opt("yInterstitialAd");
            if ((o.optInt("interstitial_enabled", 1) > 0) && (yInterstitialAd != null)) {
                // As with AdMob, an unloaded ad leaves the runnable pending.
                if (yInterstitialAd.isLoaded() && !isInterstitialShowed) {
                    yInterstitialAd.show();
                    isInterstitialShowed = true;
                } else {
                    Log.d(CLASS_NAME, "Rsya interstitial wasn't loaded or null");
                }
            } else {
                // реклама отключена — запускаем сразу
                if (InterstitialRun != null) {
                    InterstitialRun.run();
                    InterstitialRun = null;
                }
            }
        }

    }

    private void showRsyaNative(NativeBannerView bannerView) {
        Log.d(CLASS_NAME, "call showRsyaNative bannerView:"+bannerView);
        JSONObject o = cfg.optJSONObject("rsya");
        // Binds the current ad, then asks the loader for the next one; until that load finishes, a
        // later call binds the same ad again.
        if ((o.optInt("native_enabled", 1) > 0) && (bannerView != null) && (rsyaNativeAd != null)) {
            // binding the RSYA ad to the banner view
            bannerView.setAd(rsyaNativeAd);
            bannerView.setVisibility(View.VISIBLE);

            // loading the next ad
            NativeAdLoader rsyaNativeAdLoader = (NativeAdLoader) o.opt("rsyaNativeAdLoader");
            if (rsyaNativeAdLoader != null) {
                com.yandex.mobile.ads.AdRequest adRequest = createRsyaRequest();
                rsyaNativeAdLoader.loadAd(adRequest);
            }
        }
    }

    private void initAppodeal(){
        Log.d(CLASS_NAME, "call initAppodeal");
        JSONObject o = cfg.optJSONObject("appodeal");
        if (o == null) {
            try {
                o = new JSONObject();
                cfg.put("appodeal",o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Testing is switched on even when Appodeal is disabled in the section.
        if (isTestMode) Appodeal.setTesting(true);

        if (o.optInt("enabled",1) > 0) {
            String app_key = o.optString("app_key", APPODEAL_DEFAULT_APP_KEY);
            Appodeal.disableLocationPermissionCheck();
            // Initialises all four ad types at once, independent of the per-type flags checked
            // below.
            Appodeal.initialize(_ctx, app_key, Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO | Appodeal.NATIVE);

            if (o.optInt("banner_enabled",1) > 0) {
                BannerView bannerView = Appodeal.getBannerView(_ctx);
                bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Lets Appodeal serve 728x90 banners into the view stored just after.
                Appodeal.set728x90Banners(true);
                try {
                    o.put("bannerView", bannerView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (o.optInt("interstitial_enabled",1) > 0){
                // These callbacks only log; they never touch InterstitialRun or
                // isInterstitialShowed.
                Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                    @Override
                    public void onInterstitialLoaded(boolean isPrecache) {
                        // Called when interstitial is loaded
                        Log.d("Appodeal", "onInterstitialLoaded");
                    }

                    @Override
                    public void onInterstitialFailedToLoad() {
                        // Called when interstitial is failed to load
                        Log.d("Appodeal", "onInterstitialFailedToLoad");
                    }

                    @Override
                    public void onInterstitialShown() {
                        // Called when interstitial is shown
                        Log.d("Appodeal", "onInterstitialShown");
                    }

                    @Override
                    public void onInterstitialClicked() {
                        // Called when interstitial is clicked
                        Log.d("Appodeal", "onInterstitialClicked");
                    }

                    @Override
                    public void onInterstitialClosed() {
                        // Called when interstitial is closed
                        Log.d("Appodeal", "onInterstitialClosed");
                    }
                });

            }

            if (o.optInt("native_enabled",1) > 0){

                Native.NativeAdType type = getAppodealNativeAdType(o.optString("native_type"));
                Appodeal.setNativeAdType(type);
                Appodeal.setAutoCacheNativeIcons(true);
                Appodeal.setAutoCacheNativeMedia(true);
                // Native caching starts right after the type is set, so ads can arrive before any
                // page asks for one.
                Appodeal.cache(_ctx, Appodeal.NATIVE);
                Appodeal.setNativeCallbacks(new NativeCallbacks() {
                    @Override
                    public void onNativeLoaded() {
                        Log.d(CLASS_NAME, "onNativeLoaded");
                        // Takes one ad per load event and appends it, so the list grows with every
                        // load.
                        NativeAd nativeAd = Appodeal.getNativeAds(1).get(0);
                        appodealNativeAd.add(nativeAd);
                    }

                    @Override
                    public void onNativeFailedToLoad() {
                        Log.d(CLASS_NAME, "onNativeFailedToLoad");
                    }

                    @Override
                    public void onNativeShown(NativeAd nativeAd) {
                        Log.d(CLASS_NAME, "onNativeShown");
                    }

                    @Override
                    public void onNativeClicked(NativeAd nativeAd) {
                        Log.d(CLASS_NAME, "onNativeClicked");
                    }

                });
            }

        }
    }

    /**
     * Matching ignores case: "video" gives Video and "novideo" gives NoVideo, while "" (a missing
     * native_type) or any other text gives Auto.
     */
    private Native.NativeAdType getAppodealNativeAdType(String type) {
        Log.d(CLASS_NAME, "call getAppodealNativeAdType type:"+type);
        Native.NativeAdType res = Native.NativeAdType.Auto;
        switch (type.toUpperCase()){
            case "VIDEO": res = Native.NativeAdType.Video; break;
            case "NOVIDEO": res = Native.NativeAdType.NoVideo; break;
            default: break;
        }
        return res;
    }

    private void showAppodealBanner() {
        Log.d(CLASS_NAME, "call showAppodealBanner");
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("appodeal");
            BannerView bannerView = (BannerView) o.opt("bannerView");

            // The Appodeal path never sets isBannerShowed itself; it only skips when an AdMob or
            // Yandex banner has already loaded.
            if ((o.optInt("banner_enabled", 1) > 0) && (bannerView != null) && !isBannerShowed) {
                if (bannerView.getParent() == null) adContainer.addView(bannerView);
                Appodeal.show(_ctx, Appodeal.BANNER_VIEW);
            }
        }
    }

    private void showAppodealInterstitial(){
        Log.d(CLASS_NAME, "call showAppodealInterstitial");
        if (isInitialised) {
            JSONObject o = cfg.optJSONObject("appodeal");
            if ((o.optInt("interstitial_enabled", 1) > 0) ) {
                // This checks only the shared flag, not whether an ad is cached, and does not set
                // the flag after showing.
                if (!isInterstitialShowed) {
                    Appodeal.show(_ctx, Appodeal.INTERSTITIAL);
                } else {
                    Log.d(CLASS_NAME, "Appodeal interstitial wasn't loaded or null");
                }
            } else {
                // реклама отключена — запускаем сразу
                if (InterstitialRun != null) {
                    InterstitialRun.run();
                    InterstitialRun = null;
                }
            }
        }

    }

    private void showAppodealNative(View bannerView, View videoView) {
        Log.d(CLASS_NAME, "call showRsyaNative bannerView:"+bannerView);
        JSONObject o = cfg.optJSONObject("appodeal");
        if ((o.optInt("native_enabled", 1) > 0) && (bannerView != null) && (appodealNativeAd.size() > 0)) {
            Random r = new Random();
            // Picks uniformly among the cached ads: with 3 cached, n is 0, 1 or 2.
            int n = r.nextInt(appodealNativeAd.size());

            NativeAd nativeAd = appodealNativeAd.get(n);
            if (nativeAd.containsVideo()) {
                // If Native Ad with Video
                // gone bannerView and show videoView
                NativeMediaView nativeMediaView = (NativeMediaView) videoView;
                // Video ads use the media view and hide the other view; non-video ads do the
                // reverse, so only one of the two is visible.
                nativeAd.setNativeMediaView(nativeMediaView);
                nativeMediaView.setVisibility(View.VISIBLE);
                bannerView.setVisibility(View.GONE);
                nativeAd.registerViewForInteraction(nativeMediaView);
            } else {
                // If Native Ad without Video
                // gone videoView and show bannerView
                NativeAdViewAppWall nav_aw = (NativeAdViewAppWall) bannerView;
                nav_aw.setNativeAd(nativeAd);
                videoView.setVisibility(View.GONE);
                nav_aw.setVisibility(View.VISIBLE);
                nativeAd.registerViewForInteraction(nav_aw);
            }
        }
    }

    /**
     * The unqualified Log calls in this class resolve to this nested class, which passes category
     * and text to MyClass.Log.d and returns its int.
     */
    public static class Log{
        public static int d(String category, String text){
            return MyClass.Log.d(category, text);
        }
    }
}
