/*
 * Main screen that holds the toolbar, navigation drawer and tab strip, and routes every drawer
 * item, tab and toolbar action to FragmentsManager.changeContentFragment with an FRM_ constant.
 * onCreate reads the statistics setting, creates the API client, limits font scaling on narrow
 * screens, wires the drawer and fills its header, then initialises FragmentsManager, attaches the
 * tab listener and loads FRM_INIT. Back presses and search collapses are passed to the current
 * fragment's onBackPressed. searchHandlerBlocked tells a collapse made in code apart from one made
 * by the user. Ads are created on the first initAdvertising call and shown on later ones.
 */
package ru.dalnoto.myrecipes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dalnoto.myrecipes.abstracts.MyActivity;
import ru.dalnoto.myrecipes.abstracts.MyApplication;
import ru.dalnoto.myrecipes.abstracts.MyClass;
import ru.dalnoto.myrecipes.abstracts.MyFragment;
import ru.dalnoto.myrecipes.classes.APIClient;
import ru.dalnoto.myrecipes.classes.Ads;
import ru.dalnoto.myrecipes.classes.FragmentsManager;
import ru.dalnoto.myrecipes.classes.Settings;
import ru.dalnoto.myrecipes.classes.User;
import ru.dalnoto.myrecipes.classes.Utility;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends MyActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String CLASS_NAME = "MAIN_ACTIVITY";
    /**
     * Indexes into tabLayouts, used with changeTablayout to pick the visible tab strip.
     */
    public static final int TABLAYOUT_MAIN = 0;
    public static final int TABLAYOUT_RECIPE = 1;
    public static final int TABLAYOUT_SHOPPING = 2;

    public Toolbar toolbar;
    public AppBarLayout appbar;
    public NavigationView navigationView;
    /**
     * changeTablayout dereferences every slot, so all three must be non-null before it is called.
     */
    public TabLayout[] tabLayouts = {null, null, null};
    public Ads adm;
    /**
     * Defaults to true but is overwritten in onCreate from the stored settings.
     */
    protected boolean settings_send_stat = true;
    public APIClient client;
    public MenuItem searchMenuItem;
    /**
     * Set by collapseSearchMenu and cleared by the collapse listener, so it suppresses exactly one
     * collapse.
     */
    private boolean searchHandlerBlocked = false;
    /**
     * Navigation header, assigned in onCreate before getUserInfo, which needs it to be non-null.
     */
    protected View header;

    public void setupDefaultFont() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .build()
        );
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Reloads the user, then shows the default resource labels unless user_author_id is non-empty
     * and not "-1"; an id of "" or "-1" keeps the defaults, while "42" shows the stored nick and
     * email.
     */
    public void getUserInfo() {
        User user = ((MyApplication) getApplicationContext()).user;
        user.loadUserData();

        String username = getString(R.string.username);
        String email = getString(R.string.email);

        String user_author_id = user.getData().optString("user_author_id");
        if (!user_author_id.isEmpty() && !user_author_id.equals("-1")) {
            username = user.getData().optString("user_nick");
            email = user.getData().optString("user_email");
        }

        TextView txtUsername = (TextView)header.findViewById(R.id.txtUsername);
        TextView txtEmail = (TextView)header.findViewById(R.id.txtEmail);

        txtUsername.setText(username);
        txtEmail.setText(email);
    }

    public boolean getSendStatistics() {
        return settings_send_stat;
    }

    public void setSendStatistics(boolean val) {
        settings_send_stat = val;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Statistics stay on only when the stored record is exactly "1"; any other value,
        // including an empty one, turns them off.
        settings_send_stat = (new Settings(this)).getRecord("settings_send_stats").equals("1");

        Utility.setCtx(this);

        client = new APIClient(this);

        Log.d(CLASS_NAME, "db version:" + db.getVersion());

        Configuration config = getResources().getConfiguration();

        // On screens narrower than 400dp, an enlarged font scale is reset to 1 and scaledDensity
        // is recomputed, e.g. density 2.0 with fontScale 1.3 drops scaledDensity from 2.6 to 2.0.
        // This runs before setContentView so the layout inflates with the new metrics.
        if (config.screenWidthDp < 400 && config.fontScale > 1) {
            config.fontScale = 1;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = config.fontScale * metrics.density;
            getResources().updateConfiguration(config, metrics);
        }

        // Narrow screens also get a default Calligraphy configuration built with no options.
        if (config.screenWidthDp < 400)
            setupDefaultFont();


        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appbar = (AppBarLayout) findViewById(R.id.appbar);

        setSupportActionBar(toolbar);


        Utility.getDisplaySize();

        FrameLayout adbreakContainer = (FrameLayout)findViewById(R.id.adContainer);
        adbreakContainer.setBackgroundColor(Color.TRANSPARENT);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState after attaching the listener makes the toolbar icon match the drawer's current
        // open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.setFitsSystemWindows(true);
        drawer.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue));

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 is the drawer header holding the user and version text views.
        header = navigationView.getHeaderView(0);
        getUserInfo();

        // Any failure while showing the version, such as the package not being found, is only
        // printed, so startup continues.
        try {
            TextView txtAppVersionName = (TextView) header.findViewById(R.id.txtAppVersionName);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtAppVersionName
                    .setText(String.format("v%s (%d)", info.versionName, info.versionCode));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfigurationDetails();
                }
            };
            txtAppVersionName.setOnClickListener(listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before getFragmentTablayout and any changeContentFragment call, which rely on
        // the activity and container given here.
        FragmentsManager.Init(this, R.id.fragmentContainer);

        TabLayout tabLayout = FragmentsManager.getFragmentTablayout(FragmentsManager.TL_MAIN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // FRM_NONE means "do not switch fragment"; it is passed on to changeContentFragment
                // as is.
                int fragment_num = FragmentsManager.FRM_NONE;
                Log.d(CLASS_NAME, "call onTabSelected " + tab.getText());
                // Tab positions map to fragments through the TL_MAIN_ and FRM_ constants; an
                // unknown position leaves FRM_NONE.
                switch (tab.getPosition()) {
                    case FragmentsManager.TL_MAIN_BEGIN:
                        fragment_num = FragmentsManager.FRM_BEGIN;
                        break;
                    case FragmentsManager.TL_MAIN_CATS:
                        fragment_num = FragmentsManager.FRM_CATEGORIES;
                        // A tab tagged "NO_CLICK" is selected without switching fragment; the tag
                        // is cleared so the next selection switches normally.
                        if (tab.getTag() != null && tab.getTag().toString().equals("NO_CLICK")) {
                            fragment_num = FragmentsManager.FRM_NONE;
                            tab.setTag(null);
                        }
                        break;
                    case FragmentsManager.TL_MAIN_MENUS:
                        // The menus tab opens FRM_MENUS and the favourites tab FRM_FAVORITY, so tab
                        // order differs from fragment numbering.
                        fragment_num = FragmentsManager.FRM_MENUS;
                        if (tab.getTag() != null && tab.getTag().toString().equals("NO_CLICK")) {
                            fragment_num = FragmentsManager.FRM_NONE;
                            tab.setTag(null);
                        }
                        break;
                    case FragmentsManager.TL_MAIN_FAVORITY:
                        fragment_num = FragmentsManager.FRM_FAVORITY;
                        break;
                }

                FragmentsManager.changeContentFragment(fragment_num);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabUnselected " + tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabReselected " + tab);

                // Reselecting the categories or menus tab reloads that fragment; reselecting any
                // other tab does nothing.
                switch (tab.getPosition()) {
                    case FragmentsManager.TL_MAIN_CATS:
                        FragmentsManager.changeContentFragment(FragmentsManager.FRM_CATEGORIES);
                        break;
                    case FragmentsManager.TL_MAIN_MENUS:
                        FragmentsManager.changeContentFragment(FragmentsManager.FRM_MENUS);
                        break;
                }
            }
        });

        // Opening fragment is FRM_INIT, and the second argument is false for this first load only.
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_INIT, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initAdvertising(String pagename, String cfg_url) {
        Log.d(CLASS_NAME, "call initAdvertising cfg_url:" + cfg_url);
        // A null config URL is replaced by an empty string before it reaches Ads.
        cfg_url = cfg_url == null ? "" : cfg_url;

        // The first call only creates Ads with the config URL and container, without calling
        // showAds; later calls only show ads for the page and ignore cfg_url.
        if (adm == null) {
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.adContainer);

            adm = new Ads(this, cfg_url);
            adm.setAdContainer(adContainer);
        } else {
            adm.showAds(pagename, null);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer is closed first; otherwise the current fragment handles back, and the
        // activity's default back runs only when the fragment returns false.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            MyFragment fragment = FragmentsManager.getFragment(FragmentsManager.getCurFragment());
            if (!fragment.onBackPressed()) {
                try {
                    // Any exception from the default back handling is only printed.
                    super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void collapseSearchMenu() {
        Log.d(CLASS_NAME, "call collapseSearchMenu");
        // The flag must be set before collapsing so the collapse listener skips the fragment's
        // back handling; searchMenuItem is assigned only in onCreateOptionsMenu, which must have
        // run first.
        searchHandlerBlocked = true;
        searchMenuItem.collapseActionView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setQueryHint(getString(R.string.searchQueryHint));
        searchMenuItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // Expanding the search field switches to the search fragment; returning
                        // true lets the field expand.
                        showSearchFragment();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // A collapse by the user acts as a back press on the current fragment; the
                        // flag is reset after every collapse, so a blocked collapse suppresses
                        // only itself.
                        if (!searchHandlerBlocked) {
                            MyFragment fragment = FragmentsManager.getFragment(FragmentsManager.getCurFragment());
                            if (fragment != null) fragment.onBackPressed();
                        }

                        searchHandlerBlocked = false;
                        return true;
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is handled by its expand listener
        if (id == R.id.action_search) {
            // Returning true consumes the click.
            return true;
        } else if (id == R.id.action_shopping) {
            showShoppingList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Log.d(CLASS_NAME, "call onNavigationItemSelected item:" + item);
        int id = item.getItemId();

        if (id == R.id.nav_begin) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_BEGIN);
        } else if (id == R.id.nav_categories) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_CATEGORIES);
        } else if (id == R.id.nav_menu) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_MENUS);
        } else if (id == R.id.nav_favority) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_FAVORITY);
        } else if (id == R.id.nav_my_recipes) {
        } else if (id == R.id.nav_settings) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_SETTINGS);
        } else if (id == R.id.nav_cart) {
            showShoppingList();
        } else if (id == R.id.nav_profile) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
        } else if (id == R.id.nav_feedback) {
          FragmentsManager.changeContentFragment(FragmentsManager.FRM_FEEDBACK);
        }

        // The drawer is closed after every item, whether or not the item changed the fragment.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void showSearchFragment() {
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_SEARCH);
    }

    public void showShoppingList() {
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_SHOPPING);
    }

    public void changeTablayout(int num) {
        if (tabLayouts.length > 0) {
            for (int i = 0; i < tabLayouts.length; i++) {
                // Only the layout at index num stays visible and all others are hidden; a num
                // outside 0 to 2 hides all three.
                tabLayouts[i].setVisibility(i == num ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void showConfigurationDetails() {
        try {
            Configuration config = getResources().getConfiguration();

            // The pixel ratio is densityDpi / 160 rounded up, e.g. 480 gives 3 and 420 gives
            // 2.625, rounded up to 3.
            String s = "locale: " + config.locale +
                    "\ndensityDpi: " + config.densityDpi +
                    "\nsmallestScreenWidthDp: " + config.smallestScreenWidthDp +
                    "\nscreenWidthDp: " + config.screenWidthDp +
                    "\nscreenHeightDp: " + config.screenHeightDp +
                    "\nqualifer: " + this.getString(R.string.qualifier) +
                    "\n\n" + "Пиксельный коэффициент: " + (int) Math.ceil(config.densityDpi / 160.0);

            // Errors while building or showing the dialog are only printed.
            Utility.showAlert("Внимание!", s, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inside this class, calls to Log.d resolve to this nested class, which forwards them to
     * MyClass.Log.d instead of android.util.Log.
     */
    public static class Log {
        public static int d(String DEBUG_TAG, String text) {
            return MyClass.Log.d(DEBUG_TAG, text);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(@ColorInt int color) {
        // On API 21 and later, the translucent status flag is cleared and system bar background
        // drawing is enabled, which setStatusBarColor needs to take effect; older versions leave
        // the status bar unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
