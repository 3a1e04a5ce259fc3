/*
 * Drives a Heads Up game in which no online player is found, so the computer plays, through the
 * real activities under Robolectric. play answers the ten questions, alternating right and wrong.
 * After each answer it waits for one of the four opponent indicators to show, and it counts the
 * opponent's right picks by comparing that label with the right answer. The first test checks the
 * summary scores, the stored win, loss and tie counts, and the game record the API server holds.
 * The second presses REMATCH on summary screens until it has seen both an accepted and a refused
 * rematch.
 */
package com.melredex.melredex;

import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.Opponent;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HeadsUpComputerTest {
    /**
     * Indexed like StandIns.ANSWER_LABELS, so the position of the visible indicator names the
     * answer label the opponent chose.
     */
    private static final int[] INDICATORS = {R.id.opponentIndicatorA, R.id.opponentIndicatorB, R.id.opponentIndicatorC, R.id.opponentIndicatorD};

    @Test
    public void withNobodyToMatchTheComputerPlaysAndTheResultIsRecorded() {
        MainActivity main = StandIns.startApp().get();
        int device = PrefUtils.getDeviceId(main);
        // Taken before the game starts, so the elapsed time below covers the whole search.
        long start = SystemClock.uptimeMillis();
        GameActivity game = StandIns.newGame(main, Category.BASEBALL, R.id.btnHeadsUp);
        assertEquals("Searching for opponent...", text(game, R.id.lblMatchup));
        StandIns.waitFor(() -> !text(game, R.id.lblOpponentLoadingName).isEmpty());
        // The name appears only after at least Constants.FIND_OPPONENT_MAX_WAIT milliseconds, so
        // the computer is not chosen early.
        assertTrue(SystemClock.uptimeMillis() - start >= Constants.FIND_OPPONENT_MAX_WAIT);
        String opponent = text(game, R.id.lblOpponentLoadingName);

        int opponentCorrect = play(game);
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
        assertEquals(opponent, text(summary, R.id.lblOpponent));
        assertEquals("5", text(summary, R.id.lblYouCorrect));
        // Five right answers at 15 points each (10 plus the full bonus for answering at 15
        // seconds, as NormalGameTest shows) give 75.
        assertEquals("75", text(summary, R.id.lblYouFinalScore));
        assertEquals(String.valueOf(opponentCorrect), text(summary, R.id.lblOpponentCorrect));
        int opponentScore = Integer.parseInt(text(summary, R.id.lblOpponentFinalScore));
        // Each right opponent answer is worth 10 to 15 points, so 4 right must give 40 to 60, and
        // zero right allows only 0.
        assertTrue(opponentScore >= 10 * opponentCorrect && opponentScore <= 15 * opponentCorrect);

        // The result is from the player's side: W when the opponent scored below the player's 75,
        // L when above, T when equal.
        String result = opponentScore < 75 ? "W" : opponentScore > 75 ? "L" : "T";
        if (result.equals("T")) {
            assertEquals(View.VISIBLE, summary.findViewById(R.id.lblResultTie).getVisibility());
        } else {
            assertEquals(result.equals("W") ? "WIN" : "LOSS", text(summary, R.id.lblResultYou));
        }
        assertEquals(result.equals("W") ? 1 : 0, PrefUtils.getWinCount(main, Category.BASEBALL));
        assertEquals(result.equals("L") ? 1 : 0, PrefUtils.getLossCount(main, Category.BASEBALL));
        assertEquals(result.equals("T") ? 1 : 0, PrefUtils.getTieCount(main, Category.BASEBALL));
        // The record arrives some time after the summary shows, so the test polls until exactly
        // one game from this device is present.
        StandIns.waitFor(() -> NormalGameTest.sent(StandIns.servers().api.getGames(), device).size() == 1);
        JsonObject sent = NormalGameTest.sent(StandIns.servers().api.getGames(), device).get(0);
        assertEquals("M", sent.get("type").getAsString());
        assertEquals(result, sent.get("result").getAsString());
        assertEquals(opponentScore, sent.get("scoreOpponent").getAsInt());
        assertFalse(sent.get("isOnline").getAsBoolean());
    }

    /** After a game against the computer, REMATCH plays the same opponent again, or is refused. */
    @Test
    public void rematchPlaysTheSameOpponentOrIsRejected() {
        MainActivity main = StandIns.startApp().get();
        GameActivity first = StandIns.newGame(main, Category.SOCCER, R.id.btnHeadsUp);
        play(first);
        SummaryActivity summary = StandIns.follow(first, SummaryActivity.class).get();
        // The first game's opponent, kept to compare against the rematch.
        Opponent opponent = summary.getIntent().getParcelableExtra("opponent");
        boolean accepted = false, rejected = false;
        // The reply to a rematch varies, so up to 40 attempts are made, stopping once both
        // outcomes are seen; every attempt after the first opens a new summary from the same
        // intent.
        for (int i = 0; i < 40 && !(accepted && rejected); i++) {
            SummaryActivity s = i == 0 ? summary : Robolectric.buildActivity(SummaryActivity.class, summary.getIntent()).setup().get();
            Button rematch = s.findViewById(R.id.btnSecondary);
            assertEquals("REMATCH", rematch.getText().toString());
            rematch.performClick();
            // message returns an empty string until the dialog is shown, so this polls for its
            // text.
            StandIns.waitFor(() -> message(s).startsWith("Rematch "));
            if (message(s).equals("Rematch rejected.")) {
                // A refusal disables the button and leaves the summary open.
                assertFalse(rematch.isEnabled());
                assertFalse(s.isFinishing());
                rejected = true;
                continue;
            }
            assertEquals("Rematch accepted!", message(s));
            StandIns.waitFor(s::isFinishing);
            ActivityController<GameActivity> controller = StandIns.follow(s, GameActivity.class);
            GameActivity game = controller.get();
            assertEquals("Heads Up!", game.getTitle().toString());
            assertEquals(opponent.getName(), text(game, R.id.lblOpponentLoadingName));
            // Only the first accepted rematch is played through; later accepted games are closed
            // through their lifecycle.
            if (accepted) {
                controller.pause().stop().destroy();
                continue;
            }
            // Played through, the summary shows the same opponent: name, avatar and difficulty
            play(game);
            Opponent again = StandIns.follow(game, SummaryActivity.class).get().getIntent().getParcelableExtra("opponent");
            assertEquals(opponent.getName(), again.getName());
            assertEquals(opponent.getAvatarResourceId(), again.getAvatarResourceId());
            assertEquals(opponent.getDifficulty(), again.getDifficulty());
            accepted = true;
        }
        assertTrue(accepted && rejected);
    }

    private static String message(SummaryActivity summary) {
        DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("dialog");
        // Empty while the fragment or its dialog is absent, so callers can poll with startsWith
        // without a null check.
        return dialog == null || dialog.getDialog() == null ? ""
                : ((TextView) dialog.getDialog().findViewById(R.id.lblMessage)).getText().toString();
    }

    /** Plays the 10 questions, right on odd ones and wrong on even ones; returns how many the opponent got right. */
    private static int play(GameActivity game) {
        int opponentCorrect = 0;
        for (int n = 1; n <= 10; n++) {
            StandIns.nextQuestion(game);
            // The right answer is read while the question is showing, before the player answers.
            String right = StandIns.correctAnswer(StandIns.question(game));
            // n % 2 == 1 holds for questions 1, 3, 5, 7 and 9, which makes five right answers.
            StandIns.answer(game, n % 2 == 1);
            // A one-element array lets the lambda store the chosen position; -1 means no indicator
            // is shown yet.
            int[] picked = {-1};
            StandIns.waitFor(() -> {
                for (int i = 0; i < 4; i++) {
                    if (game.findViewById(INDICATORS[i]).getVisibility() == View.VISIBLE) picked[0] = i;
                }
                return picked[0] >= 0;
            });
            // The opponent's pick counts as right when its label's text equals the right answer's
            // text.
            if (text(game, StandIns.ANSWER_LABELS[picked[0]]).equals(right)) opponentCorrect++;
        }
        // After the tenth question the activity finishes by itself, so callers can follow it to
        // the summary.
        StandIns.waitFor(game::isFinishing);
        return opponentCorrect;
    }
}
