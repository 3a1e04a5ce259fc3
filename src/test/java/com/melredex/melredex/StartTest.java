/*
 * Starts the app through StandIns.startApp, which already waits for a device id. It then checks
 * the stored credentials, the home fragment and its button texts, the drawer header and the menu
 * items. visibleTexts walks the views depth-first and skips hidden ones, so the list is in layout
 * order and a hidden button drops out.
 */
package com.melredex.melredex;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.ui.HomeFragment;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher opens the home screen with its drawer and registers the device with the API. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensHomeScreenAndRegistersDevice() {
        MainActivity activity = StandIns.startApp().get();

        assertTrue(PrefUtils.getDeviceId(activity) > 0);
        assertNotNull(PrefUtils.getToken(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals(Arrays.asList("New Game", "Play with Friends", "Statistics", "Leaderboards", "Achievements", "Sign In"),
                StandIns.visibleTexts(activity.findViewById(R.id.content_frame)));

        NavigationView drawer = activity.findViewById(R.id.nvView);
        assertNotNull(drawer.getHeaderView(0).findViewById(R.id.drawer_avatar));
        // The header shows one text when a last-used name is stored and none otherwise.
        assertEquals(PrefUtils.getLastNameUsed(activity) == null ? 0 : 1,
                StandIns.visibleTexts(drawer.getHeaderView(0)).size());
        Menu menu = drawer.getMenu();
        assertTrue(menu.findItem(R.id.nav_home).isVisible());
        assertTrue(menu.findItem(R.id.nav_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.nav_sign_out).isVisible());
        // Waited for rather than asserted at once, as in the remove-ads test.
        StandIns.waitFor(() -> menu.findItem(R.id.nav_remove_ads).isVisible());
    }
}
