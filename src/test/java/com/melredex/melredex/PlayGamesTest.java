/*
 * Drives the app under Robolectric through Google sign-in, the Play Games screens, score and
 * achievement submission after a game, and sign-out. Sign-in is answered by handing a result to
 * the sign-in intent the activity started for result, and Play Games screens are recognised only
 * as started intents with a given action. Submitted scores are read back through the leaderboards
 * client, and achievement progress through a shared preferences file keyed by player id and
 * achievement id. The last test builds SummaryActivity directly and rewrites that file's per-span
 * period keys, so that earlier bests count as belonging to past weeks or days.
 */
package com.melredex.melredex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.Game;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.model.Player;
import com.melredex.melredex.model.Question;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.QuizApplication;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.melredex.melredex.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /** Answers the sign-in screen the app has started with the given account. */
    static void signIn(MainActivity main, String account) {
        // This is null unless the app has already started the sign-in screen, that is, unless the
        // silent sign-in failed.
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // Hands back RESULT_OK with the account name extra, as the sign-in screen would.
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account));
        // The result is handled later, so the visible name button is what marks sign-in as done.
        waitFor(() -> main.findViewById(R.id.btnPlayerName).getVisibility() == View.VISIBLE);
    }

    /** Waits until the activity starts an intent of the given action (the Play Games screens are plain intents). */
    static Intent started(Activity activity, String action) {
        // A one-element array, because the lambda cannot assign a captured local.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains the queue of started intents until one matches. Intents that do not
            // match are consumed and dropped, so a later call sees only intents started after this
            // one.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(activity).getNextStartedActivity()) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        });
        // This is reached only once waitFor has seen a match, so the result is never null here.
        return found[0];
    }

    @Test
    public void signInSubmitAfterGameAndSignOut() {
        MainActivity main = StandIns.startApp().get();
        // The silent sign-in fails, so the app shows the sign-in screen
        signIn(main, "dana@example.com");
        // After sign-in, the name button replaces the sign-in button, and the drawer swaps sign-in
        // for sign-out, leaderboards and achievements.
        assertEquals("dana", ((TextView) main.findViewById(R.id.btnPlayerName)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.btnSignIn).getVisibility());
        NavigationView nav = main.findViewById(R.id.nvView);
        assertTrue(nav.getMenu().findItem(R.id.nav_sign_out).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_leaderboards).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_achievements).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_sign_in).isVisible());
        assertEquals("dana", ((TextView) nav.getHeaderView(0).findViewById(R.id.headerText)).getText().toString());

        // started() consumes each intent it finds, so the achievements check cannot match the
        // leaderboards intent.
        StandIns.openDrawerItem(main, R.id.nav_leaderboards);
        started(main, LeaderboardsClient.ACTION_SHOW_LEADERBOARDS);
        StandIns.openDrawerItem(main, R.id.nav_achievements);
        started(main, AchievementsClient.ACTION_SHOW_ACHIEVEMENTS);

        // A short survival game: one right answer, then a wrong one
        GameActivity game = StandIns.newGame(main, Category.BASKETBALL, R.id.btnSurvival);
        // One right answer, so the survival score checked below is 1.
        StandIns.answer(game, true);
        StandIns.answer(game, false);
        waitFor(game::isFinishing);
        ActivityController<SummaryActivity> summaryScreen = StandIns.follow(game, SummaryActivity.class);
        SummaryActivity summary = summaryScreen.get();
        // The snackbar comes only after the submission's answer, so the Play Games checks below
        // follow it.
        waitFor(() -> "New Personal Best!".equals(StandIns.snackbar(summary)));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.layoutGamesButtons).getVisibility());

        // What SummaryActivity submitted reached Play Games
        Context app = main.getApplication();
        // getResult() reads the loaded score without waiting, which works only because the
        // snackbar showed that the submission had finished.
        LeaderboardScore best = Games.getLeaderboardsClient(app, GoogleSignIn.getLastSignedInAccount(app))
                .loadCurrentPlayerLeaderboardScore(app.getString(R.string.leaderboard_survival),
                        LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).getResult().get();
        assertEquals(1, best.getRawScore());
        String playerId = ((QuizApplication) main.getApplication()).getPlayer().getPlayerId();
        SharedPreferences kept = app.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
        // Keys take the form achievement_<playerId>_<achievementId>_unlocked or _steps. One right
        // answer gives one step.
        assertTrue(kept.getBoolean("achievement_" + playerId + "_" + app.getString(R.string.achievement_play_first_game_single) + "_unlocked", false));
        assertEquals(1, kept.getInt("achievement_" + playerId + "_" + app.getString(R.string.achievement_correct_10_questions) + "_steps", 0));

        summary.findViewById(R.id.btnDone).performClick();
        // As on a device, the finished summary goes, and its Snackbar with it
        summaryScreen.pause().stop().destroy();
        StandIns.openDrawerItem(main, R.id.nav_sign_out);
        waitFor(() -> "You have successfully signed out.".equals(StandIns.snackbar(main)));
        // Signing out clears the last signed-in account, so the drawer shows sign-in again.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertTrue(nav.getMenu().findItem(R.id.nav_sign_in).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_leaderboards).isVisible());
        // The home button updates after the sign-out callback, hence the wait.
        waitFor(() -> main.findViewById(R.id.btnSignIn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cancelledSignInIsCountedAndStopsTheAutomaticPrompt() {
        // Each launch prompts sign-in automatically and is cancelled, up to the limit.
        for (int i = 0; i < Constants.MAX_SIGN_IN_CANCELLED_COUNT; i++) {
            ActivityController<MainActivity> launch = StandIns.startApp();
            MainActivity main = launch.get();
            int cancelled = PrefUtils.getSignInCancelledCount(main);
            ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
            // A cancelled result carries no data intent.
            shadowOf(main).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            assertEquals(cancelled + 1, PrefUtils.getSignInCancelledCount(main));
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignIn).getVisibility());
            // Destroying the activity makes the next startApp a fresh launch that checks the count
            // again.
            launch.pause().stop().destroy();
        }
        MainActivity main = StandIns.startApp().get();
        // Gives a delayed prompt a second to start, so the null below is meaningful.
        StandIns.pass(Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The home screen's button still signs in
        main.findViewById(R.id.btnSignIn).performClick();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void summaryTellsAllTimeWeeklyOrDailyBestFromTheSubmission() {
        MainActivity main = StandIns.startApp().get();
        signIn(main, "dana@example.com");
        Context app = main.getApplication();
        String playerId = ((QuizApplication) main.getApplication()).getPlayer().getPlayerId();
        SharedPreferences kept = app.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
        // This achievement is expected only when a score beats an earlier one.
        String beatOwnScore = "achievement_" + playerId + "_" + app.getString(R.string.achievement_beat_own_score) + "_unlocked";

        // 3 is the first score, so it is best in every span, and the all-time message wins.
        assertBest(survivalSummary(app, 3), "New Personal Best!", LeaderboardVariant.TIME_SPAN_ALL_TIME);
        assertFalse("no own score to beat yet", kept.getBoolean(beatOwnScore, false));
        // 2 is below the kept 3 in every span, so no snackbar is shown and the span is not
        // checked.
        assertBest(survivalSummary(app, 2), null, -1);
        // The kept bests of this week and today counted for earlier periods: 2 is this week's best
        forgetBest(kept, LeaderboardVariant.TIME_SPAN_WEEKLY);
        forgetBest(kept, LeaderboardVariant.TIME_SPAN_DAILY);
        // With the weekly and daily bests outdated, 2 is the best of both spans, and the weekly
        // message is chosen over the daily one.
        assertBest(survivalSummary(app, 2), "Weekly Personal Best!", LeaderboardVariant.TIME_SPAN_WEEKLY);
        forgetBest(kept, LeaderboardVariant.TIME_SPAN_DAILY);
        // Only the daily best is outdated, and 1 is below the weekly 2, so only the daily message
        // shows.
        assertBest(survivalSummary(app, 1), "Daily Personal Best!", LeaderboardVariant.TIME_SPAN_DAILY);
        // 4 beats the all-time 3, which also unlocks the beat-own-score achievement.
        assertBest(survivalSummary(app, 4), "New Personal Best!", LeaderboardVariant.TIME_SPAN_ALL_TIME);
        assertTrue(kept.getBoolean(beatOwnScore, false));
    }

    /** The summary GameActivity opens after a survival game with the given answer streak. */
    private static SummaryActivity survivalSummary(Context app, int rightAnswers) {
        // The right-answer count is the score submitted, as the first test's 1 right answer and
        // raw score of 1 show.
        Player you = new Player("dana");
        you.setCorrectCount(rightAnswers);
        you.setWrongCount(1);
        // The game carries no questions, because the summary needs only its type and category,
        // together with the player and the reason.
        Intent intent = new Intent(app, SummaryActivity.class)
                .putExtra("game", new Game(GameType.SURVIVAL, Category.BASKETBALL, new Question[0]))
                .putExtra("you", you)
                .putExtra("reason", "game_over");
        // setup() runs the activity up to resumed, which starts the submission.
        return Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
    }

    /** Makes the stand-in's kept best of a time span one of an earlier period. */
    private static void forgetBest(SharedPreferences kept, int span) {
        for (String key : kept.getAll().keySet()) {
            // Setting the period to -1 makes the kept best of that span look as if it came from an
            // earlier period, so any new score beats it.
            if (key.endsWith("_" + span + "_period")) {
                kept.edit().putLong(key, -1).apply();
            }
        }
    }

    private static void assertBest(SummaryActivity summary, String message, int span) {
        // A null message expects no snackbar, so looper time passes first to give a late one the
        // chance to appear.
        if (message == null) {
            StandIns.pass(Duration.ofSeconds(1));
            assertNull(StandIns.snackbar(summary));
        } else {
            waitFor(() -> message.equals(StandIns.snackbar(summary)));
            // The snackbar action opens the leaderboard, and its time-span extra must match the
            // span the message named.
            summary.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            Intent leaderboard = started(summary, LeaderboardsClient.ACTION_SHOW_LEADERBOARD);
            // -1 stands in for a missing extra, so a leaderboard opened without a span fails here.
            assertEquals(span, leaderboard.getIntExtra(LeaderboardsClient.EXTRA_TIME_SPAN, -1));
        }
    }
}
