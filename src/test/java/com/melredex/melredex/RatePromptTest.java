package com.melredex.melredex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.melredex.melredex.model.AppRater;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** The rate prompt after enough launches and days. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void promptComesAfterSevenLaunchesAndThreeDaysUntilDeclined() {
        long before = System.currentTimeMillis();
        StandIns.startApp();
        long firstLaunch = PrefUtils.getRaterLastLaunchDate(app);
        assertTrue(firstLaunch >= before && firstLaunch <= System.currentTimeMillis());
        PrefUtils.setAppLaunchCount(5, app); // as launches 2 to 5 would have counted
        threeDaysPass();
        assertNull(launch()); // the 6th
        AlertDialog prompt = launch();
        assertNotNull(prompt);

        // Later: the three days start again
        long later = System.currentTimeMillis();
        answer(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(PrefUtils.getRaterLastLaunchDate(app) >= later);
        assertNull(launch());
        threeDaysPass();
        prompt = launch();
        assertNotNull(prompt);

        // No, thanks: never again
        answer(prompt, AlertDialog.BUTTON_NEGATIVE);
        threeDaysPass();
        assertNull(launch());
        assertFalse(PrefUtils.getShowRater(app));
    }

    @Test
    public void promptNeedsSevenLaunchesAndFullThreeDays() {
        MainActivity activity = StandIns.startApp().get();
        long now = System.currentTimeMillis();

        // First time: the wait starts now, however many launches there were
        PrefUtils.setRaterLastLaunchDate(0, app);
        PrefUtils.setAppLaunchCount(50, app);
        assertFalse(prompted(activity));
        assertTrue(PrefUtils.getRaterLastLaunchDate(app) >= now);

        // Seven launches: three days less a minute are not enough
        PrefUtils.setAppLaunchCount(7, app);
        PrefUtils.setRaterLastLaunchDate(now - 3 * DAY + 60000, app);
        assertFalse(prompted(activity));
        PrefUtils.setRaterLastLaunchDate(now - 3 * DAY - 1000, app);
        assertTrue(prompted(activity));
    }

    /**
     * Moves the date the rater waits from three days back, as if they had passed (AppRater reads
     * the wall clock, which the test host does not move).
     */
    private void threeDaysPass() {
        PrefUtils.setRaterLastLaunchDate(PrefUtils.getRaterLastLaunchDate(app) - 3 * DAY, app);
    }

    private static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        StandIns.waitFor(() -> !prompt.isShowing());
    }

    /** Launches the app again; returns the rate prompt if it shows. */
    private static AlertDialog launch() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && StandIns.texts(dialog).contains("Rate Melredex Quiz")
                ? (AlertDialog) dialog : null;
    }

    private static boolean prompted(MainActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRater.launch(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && StandIns.texts(dialog).contains("Rate Melredex Quiz");
    }
}
