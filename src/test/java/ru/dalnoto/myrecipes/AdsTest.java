package ru.dalnoto.myrecipes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.dalnoto.myrecipes.classes.Ads;
import ru.dalnoto.myrecipes.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ads as MainActivity starts them, with the ad SDK stand-ins (nothing ever fills); config
 * variants come from the API server replacement, each read by a new Ads as initAdvertising makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Nothing listens there. */
    private static final String DEAD = "http://127.0.0.1:1";
    private MainActivity activity;

    @After
    public void serveFileAgain() {
        // Null lets the next test's Ads read the served file instead of this test's override.
        TestApp.server.setAdsConfig(null);
    }

    @Test
    public void configIsReadFromFirstAddressThatAnswers() throws Exception {
        // Written before start; the first address never answers, so the config must come from the
        // second.
        new Settings(RuntimeEnvironment.getApplication()).setRecord("setting_ads_cfg_url",
                DEAD + "/ads.json, " + TestApp.server.baseUrl() + "/ads.json");
        start();
        assertEquals("MenuRecipesList", activity.adm.getCfg().optString("disabled_pages"));
        ViewGroup box = (ViewGroup) activity.findViewById(R.id.adContainer);
        // one banner slot per network, kept hidden while no ad fills it
        assertEquals("google,yandex,appodeal", children(box));
        assertEquals(View.GONE, box.getChildAt(0).getVisibility());
        assertEquals(View.GONE, box.getChildAt(1).getVisibility());
    }

    @Test
    public void bannerWithoutFillFallsBackToNextNetwork() throws Exception {
        ShadowLog.clear();
        start();
        List<String> log = adsLog();
        // Failure of the AdMob banner, which must be followed directly by the Yandex banner
        // request.
        int noFill = log.indexOf("call mAdView.onAdFailedToLoad errorCode:3");
        assertTrue(noFill >= 0);
        assertEquals("call showRsyaBanner", log.get(noFill + 1));
        // Two Yandex failures while the AdMob fallback is active, against one below without it.
        assertEquals(2, count(log, "call yAdView.onAdFailedToLoad"));

        // without the AdMob banner the Yandex one is asked once only
        ShadowLog.clear();
        load("{\"admob\":{\"banner_enabled\":0}}", TestApp.server.baseUrl() + "/ads.json");
        assertEquals(1, count(adsLog(), "call yAdView.onAdFailedToLoad"));
    }

    @Test
    public void switchesDisabledPagesAndPageCounters() throws Exception {
        start();
        Ads adm = activity.adm;
        // A page unknown to the config gets 3.
        assertEquals(2, adm.getPageAdsCounter("CatRecipesList"));
        assertEquals(3, adm.getPageAdsCounter("MenuRecipesList"));
        assertEquals(3, adm.getPageAdsCounter("Other"));
        boolean[] ran = new boolean[3];
        adm.showInterstitial("MenuRecipesList", () -> ran[0] = true);
        adm.showInterstitial("RecipesList", () -> ran[1] = true);
        // Gives both callbacks 200 ms; the one still false is waiting.
        Host.idleUntil(() -> false, 200);
        assertTrue(ran[0]);   // a disabled page shows nothing and goes on at once
        assertFalse(ran[1]);  // whole names only: waits for an interstitial to close

        String url = TestApp.server.baseUrl() + "/ads.json";
        ViewGroup box = load("{\"admob\":{\"enabled\":0},\"rsya\":{\"banner_enabled\":0,\"native_enabled\":0},"
                + "\"appodeal\":{\"interstitial_enabled\":0}}", url);
        assertEquals("appodeal", children(box));
        // last is the Ads that load made. made lists the ad objects it created for the networks
        // left on.
        assertEquals("rsya.yInterstitialAd appodeal.bannerView", made(last));
        last.showInterstitial("CatRecipesList", () -> ran[2] = true);
        // No idling: the callback has already run.
        assertTrue(ran[2]);   // no AdMob interstitial: goes on at once

        box = load("{\"admob\":{\"interstitial_enabled\":0},\"rsya\":{\"enabled\":0},\"appodeal\":{\"enabled\":0}}", url);
        assertEquals("google", children(box));
        assertEquals("admob.mAdView", made(last));

        box = load("{\"admob\":{\"banner_enabled\":0},\"rsya\":{\"interstitial_enabled\":0},"
                + "\"appodeal\":{\"banner_enabled\":0,\"native_enabled\":0}}", url);
        assertEquals("yandex", children(box));
        assertEquals("admob.mInterstitialAd rsya.yAdView rsya.rsyaNativeAdLoader", made(last));
    }

    @Test
    public void configFallbacks() throws Exception {
        start();
        String url = TestApp.server.baseUrl() + "/ads.json";
        // an address answering 404 counts as dead too
        ViewGroup box = load("{\"disabled_pages\":\"Second\"}", TestApp.server.baseUrl() + "/missing.json," + url);
        assertEquals("Second", last.getCfg().optString("disabled_pages"));

        // a body that is no JSON: every network on its defaults, 3 pages between interstitials
        box = load("not json", url);
        assertEquals("google,yandex,appodeal", children(box));
        assertEquals(3, last.getPageAdsCounter("CatRecipesList"));

        // no address answers: no ads and no failure
        ShadowLog.clear();
        box = new FrameLayout(activity);
        // Built directly rather than by load: no address answers, so isInitialised never turns
        // true.
        last = new Ads(activity, DEAD + "/a.json," + DEAD + "/b.json");
        last.setAdContainer(box);
        // Both addresses must have failed before showAds is called.
        assertTrue(Host.idleUntil(() -> count(adsLog(), "call stringRequest.onErrorResponse") == 2, 10000));
        last.showAds("OnLoad", null);
        assertFalse(last.isInitialised());
        assertEquals(0, box.getChildCount());
    }

    // ---- helpers ----

    private Ads last;

    private void start() throws Exception {
        activity = Host.start();
        assertTrue(Host.idleUntil(() -> activity.adm.isInitialised(), 10000));
        // An extra 200 ms so banner failures after init reach the log.
        Host.idleUntil(() -> false, 200);
    }

    /** Serves the config and lets a new Ads read it, as MainActivity.initAdvertising does. */
    private ViewGroup load(String json, String urls) throws Exception {
        TestApp.server.setAdsConfig(json);
        FrameLayout box = new FrameLayout(activity);
        last = new Ads(activity, urls);
        last.setAdContainer(box);
        assertTrue(Host.idleUntil(() -> last.isInitialised(), 10000));
        Host.idleUntil(() -> false, 200);
        return box;
    }

    /** The networks of the banner views in the container, by SDK package. */
    private static String children(ViewGroup box) {
        List<String> out = new ArrayList<>();
        // Second part of the view's class name, e.g. com.google.android.gms.ads.AdView gives
        // "google".
        for (int i = 0; i < box.getChildCount(); i++) out.add(box.getChildAt(i).getClass().getName().split("\\.")[1]);
        return String.join(",", out);
    }

    /** The ad objects init made, as it keeps them in the config sections. */
    private static String made(Ads adm) {
        List<String> out = new ArrayList<>();
        for (String net : new String[]{"admob", "rsya", "appodeal"}) {
            JSONObject o = adm.getCfg().optJSONObject(net);
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                Object v = o.opt(key);
                // Config values are Strings and Numbers; anything else is an object init stored
                // there.
                if (!(v instanceof String || v instanceof Number)) out.add(net + "." + key);
            }
        }
        return String.join(" ", out);
    }

    private static List<String> adsLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADS")) out.add(item.msg);
        return out;
    }

    private static int count(List<String> log, String prefix) {
        int n = 0;
        // A prefix match, so messages with varying endings still count.
        for (String s : log) if (s.startsWith(prefix)) n++;
        return n;
    }
}
