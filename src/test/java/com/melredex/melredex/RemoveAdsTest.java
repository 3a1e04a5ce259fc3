package com.melredex.melredex;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.QuizApplication;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.melredex.melredex.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    @Test
    public void unpaidPurchaseKeepsAdsFromDrawerAndNewGameDialog() {
        // Stored before startApp, so it is in the application's preferences before any activity
        // exists.
        PrefUtils.setLastNameUsed(RuntimeEnvironment.getApplication(), "Dana");
        MainActivity main = StandIns.startApp().get();
        QuizApplication app = (QuizApplication) main.getApplication();
        NavigationView nav = main.findViewById(R.id.nvView);
        // The store supports billing and nothing was bought
        waitFor(() -> nav.getMenu().findItem(R.id.nav_remove_ads).isVisible());

        // Opens the drawer, performs the item, then runs the looper until the drawer has slid
        // shut.
        StandIns.openDrawerItem(main, R.id.nav_remove_ads);
        waitFor(() -> "Purchase was NOT completed.".equals(StandIns.snackbar(main)));
        assertTrue(app.displayAds());
        // The item stays offered after a failed purchase.
        assertTrue(nav.getMenu().findItem(R.id.nav_remove_ads).isVisible());

        // If the first snackbar stayed, its text would satisfy the wait below at once.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> StandIns.snackbar(main) == null);

        main.findViewById(R.id.btnNewGame).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The button belongs to the dialog's window, so it is looked up on the Dialog.
        View removeAds = dialog.getDialog().findViewById(R.id.btnRemoveAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        waitFor(() -> "Purchase was NOT completed.".equals(StandIns.snackbar(main)));
        // Both states are accepted because the dismissing transaction may not have run yet.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        assertTrue(app.displayAds());
    }
}
