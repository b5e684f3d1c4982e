/*
 * Starts MainActivity through Host.start and checks the first screen: the home fragment is
 * current, the drawer is present with the home item checked, and the main tab bar is visible with
 * its first tab selected. A second test waits for the home card's photo to finish loading from
 * TestApp.server.
 */
package ru.dalnoto.myrecipes;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalnoto.myrecipes.classes.FragmentsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensHomeWithDrawerAndMainTabs() throws Exception {
        MainActivity activity = Host.start();

        assertEquals(FragmentsManager.FRM_BEGIN, FragmentsManager.getCurFragment());
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_begin).isChecked());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs0);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The main tab bar has four tabs.
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        View home = FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView();
        TextView fact = (TextView) home.findViewById(R.id.txtFactDescription);
        // The fact card's text is filled as soon as the start returns.
        assertFalse(fact.getText().toString().isEmpty());
    }

    /** The home card's photo is the picture the API server replacement serves, loaded by Picasso. */
    @Test
    public void homeCardPhotoIsLoadedFromServer() throws Exception {
        Host.start();
        ImageView photo = (ImageView) FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView()
                .findViewById(R.id.imgRecipeImage);
        // Picasso loads asynchronously, so the test waits until the image view holds a
        // PicassoDrawable, not just any drawable.
        assertTrue(Host.idleUntil(() -> photo.getDrawable() != null
                && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"), 10000));
    }
}
