/*
 * Robolectric tests that play games from the home screen and check the ads. Each ad callback is
 * counted by its exact log message in ShadowLog. The tests also check the "npa" key in the game
 * and summary ad bundles, the native ad on the summary screen, and the Keep Playing video in
 * survival. One test turns ads off and expects none. Another sets an EEA debug geography, so the
 * consent form opens before the new game dialog and ads are requested non-personalized.
 */
package com.melredex.melredex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.NewGameDialog;
import com.melredex.melredex.ui.QuizApplication;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static com.melredex.melredex.StandIns.answer;
import static com.melredex.melredex.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Robolectric's application, used for preferences and consent information before any activity
     * exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by survivalUpToKeepPlaying just before the wrong answer, then compared with the question
     * asked again after the video.
     */
    private String failedQuestion;

    /**
     * Runs before each test, so every game starts with a last-used name already saved.
     */
    @Before
    public void returningPlayer() {
        PrefUtils.setLastNameUsed(app, "Dana");
    }

    /** How often the app logged the message (it logs each ad callback it gets). */
    private static int logged(String tag, String message) {
        // Both tag and message must match exactly, so "Ad was shown." and "The ad was shown." are
        // counted apart.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    private static String question(GameActivity game) {
        CharSequence text = ((TextView) game.findViewById(R.id.lblQuestion)).getText();
        // An image question leaves lblQuestion empty, so the image label's text is used instead.
        return (text.length() > 0 ? text : ((TextView) game.findViewById(R.id.lblImageQuestion)).getText()).toString();
    }

    /** Plays survival from the home screen: four right answers, a wrong one, then Play Video on "Keep Playing?". */
    private GameActivity survivalUpToKeepPlaying(MainActivity main) {
        GameActivity game = StandIns.newGame(main, Category.BASKETBALL, R.id.btnSurvival);
        for (int i = 0; i < 4; i++) {
            answer(game, true);
        }
        // Waits until the result label is hidden, so the question read next is the one being
        // answered, not the previous one.
        StandIns.waitFor(() -> game.findViewById(R.id.lblResult).getVisibility() != View.VISIBLE);
        failedQuestion = question(game);
        answer(game, false);
        // Waits for a framework AlertDialog that is showing, which after the wrong answer is "Keep
        // Playing?".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog keepPlaying = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first visible text is its title.
        assertEquals("Keep Playing?", StandIns.visibleTexts(keepPlaying.getWindow().getDecorView()).get(0));
        // The positive button is Play Video, which starts the rewarded ad unless ads are off.
        keepPlaying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return game;
    }

    @Test
    public void interstitialRewardedAndNativeAdsRunThroughTheirStandIns() {
        MainActivity main = StandIns.startApp().get();
        // Outside the EEA consent is personalized without a form
        waitFor(() -> ConsentInformation.getInstance(app).getConsentStatus() == ConsentStatus.PERSONALIZED);
        // Outside the EEA the drawer's Ad settings item stays hidden.
        assertFalse(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.nav_ad_settings).isVisible());

        GameActivity game = StandIns.newGame(main, Category.BASKETBALL, R.id.btnNormal);
        // No "npa" key means personalized ads are requested.
        assertFalse(game.getAdsBundle().containsKey("npa"));
        // Odd questions are answered wrong and even ones right, so a normal game goes on past
        // wrong answers.
        for (int i = 1; i <= 5; i++) {
            answer(game, i % 2 == 0);
        }
        // Mid-game interstitial after question 5; the game goes on once it is dismissed
        waitFor(() -> logged("GameActivity", "The ad was dismissed.") == 1);
        assertEquals(1, logged("GameActivity", "The ad was shown."));
        for (int i = 6; i <= 10; i++) {
            answer(game, i % 2 == 0);
        }
        waitFor(game::isFinishing);
        // Ten questions give two interstitials: one mid-game and one as the game ends.
        assertEquals(2, logged("GameActivity", "The ad was shown."));
        assertEquals(2, logged("GameActivity", "The ad was dismissed."));
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
        assertFalse(summary.getAdsBundle().containsKey("npa"));
        waitFor(() -> summary.findViewById(R.id.layout_ad).getVisibility() == View.VISIBLE);
        // The native ad view's only visible text is "[Ad]".
        assertEquals("[Ad]", StandIns.visibleTexts(summary.findViewById(R.id.my_native_ad_view)).toString());
        // Done returns to the home screen, where the survival helper starts the next game.
        summary.findViewById(R.id.btnDone).performClick();

        // Survival: the "Keep Playing?" video is shown, rewards, is dismissed and the question comes again
        GameActivity survival = survivalUpToKeepPlaying(main);
        // Rewarded video callbacks log without "The", so these counts stay apart from the
        // interstitial counts.
        waitFor(() -> logged("GameActivity", "Ad was dismissed.") == 1);
        assertEquals(1, logged("GameActivity", "Ad was shown."));
        assertEquals(1, logged("GameActivity", "The user earned the reward."));
        // The title shows question 5 again, the question failed before the video.
        waitFor(() -> "Question 5".contentEquals(survival.getTitle()) && survival.findViewById(R.id.lblResult).getVisibility() != View.VISIBLE);
        assertEquals(failedQuestion, question(survival));
        answer(survival, false);
        waitFor(survival::isFinishing);
        // Ending survival adds a third interstitial to the two from the normal game.
        assertEquals(3, logged("GameActivity", "The ad was shown."));
    }

    @Test
    public void noAdsWhenDisplayAdsIsOff() {
        MainActivity main = StandIns.startApp().get();
        ((QuizApplication) main.getApplication()).setDisplayAds(false);
        // "Keep Playing?" still resumes the game, without a video
        GameActivity survival = survivalUpToKeepPlaying(main);
        waitFor(() -> "Question 5".contentEquals(survival.getTitle()) && survival.findViewById(R.id.lblResult).getVisibility() != View.VISIBLE);
        answer(survival, false);
        waitFor(survival::isFinishing);
        SummaryActivity summary = StandIns.follow(survival, SummaryActivity.class).get();
        // Lets a second pass, so an ad loading late would have logged before the counts are
        // checked.
        StandIns.pass(Duration.ofSeconds(1));
        assertEquals(0, logged("GameActivity", "Ad was shown."));
        assertEquals(0, logged("GameActivity", "The ad was shown."));
        assertEquals(View.GONE, summary.findViewById(R.id.layout_ad).getVisibility());
    }

    @Test
    public void consentFormInTheEeaComesBeforeNewGameAndAdsAreNonPersonalized() {
        // The debug geography is set before the app starts, so the consent request at startup sees
        // the EEA.
        ConsentInformation.getInstance(app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        MainActivity main = StandIns.startApp().get();
        NavigationView nav = main.findViewById(R.id.nvView);
        waitFor(() -> nav.getMenu().findItem(R.id.nav_ad_settings).isVisible());
        // At startup the drawer item is shown but the form has not opened yet.
        assertEquals(0, logged("quiz_MainActivity", "Requesting Consent: onConsentFormOpened"));

        main.findViewById(R.id.btnNewGame).performClick();
        // The form opens first; closing it goes on to the new game dialog
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewGameDialog);
        assertEquals(1, logged("quiz_MainActivity", "Requesting Consent: onConsentFormOpened"));
        // Closing the form without a choice leaves the status UNKNOWN, which leads to the
        // "npa"="1" requests below.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());

        GameActivity game = StandIns.newGame(main, Category.BASKETBALL, R.id.btnSurvival);
        assertEquals("1", game.getAdsBundle().getString("npa"));
        answer(game, false);
        waitFor(game::isFinishing);
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
        assertEquals("1", summary.getAdsBundle().getString("npa"));
        summary.findViewById(R.id.btnDone).performClick();

        // The drawer's "Ad settings" opens the form again
        StandIns.openDrawerItem(main, R.id.nav_ad_settings);
        // A second closed message shows that the drawer item reopened the form and it was closed
        // again.
        waitFor(() -> logged("quiz_MainActivity", "Requesting Consent: onConsentFormClosed") == 2);
        assertEquals(2, logged("quiz_MainActivity", "Requesting Consent: onConsentFormOpened"));
    }
}
