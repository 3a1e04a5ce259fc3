/*
 * Robolectric tests of the survival game mode, run through StandIns helpers: each test starts the
 * app, opens a survival game, makes answer calls, waits on the dialogs the game shows, then reads
 * the SummaryActivity the game moves to. The first test covers the reload after ten answers, one
 * accepted retry and the end of the game. The second checks when the keep-playing offer first
 * appears and that its neutral button ends the game. The third runs a local ApiServer whose
 * question bank points one image at a port nobody answers on, and checks the game still gets past
 * the next batch.
 */
package com.melredex.melredex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import stubs.ApiServer;
import stubs.QuestionBank;

import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurvivalGameTest {
    @Test
    public void survivalLoadsMoreQuestionsOffersToKeepPlayingAndShowsTheStreak() {
        MainActivity main = StandIns.startApp().get();
        GameActivity game = StandIns.newGame(main, Category.BASEBALL, R.id.btnSurvival);
        for (int n = 1; n <= 10; n++) {
            StandIns.answer(game, true);
            // After each call the title gives the number of answers so far, so the loop ends on
            // "Question 10".
            assertEquals("Question " + n, game.getTitle().toString());
        }
        // After the batch of 10, more questions are loaded
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading more questions...", shadowOf(loading).getMessage().toString());
        // Going on only once the dialog hides keeps the next steps from running while questions
        // are still loading.
        StandIns.waitFor(() -> !loading.isShowing());

        // A wrong answer after 4+ correct offers a video to try the question again
        // (an image question's label shows the image's attribution once answered: read it before)
        StandIns.nextQuestion(game);
        String question = StandIns.question(game).get("questionText").getAsString();
        StandIns.answer(game, false);
        // The wrong answer still counts, so the title moves to 11.
        assertEquals("Question 11", game.getTitle().toString());
        AlertDialog offer = keepPlayingOffer();
        // The positive button takes the offer.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.nextQuestion(game);
        // The retry leaves the count at 11 and, as the next line checks, brings back the same
        // question text read before the wrong answer.
        assertEquals("Question 11", game.getTitle().toString());
        assertEquals(question, StandIns.question(game).get("questionText").getAsString());
        StandIns.answer(game, true);

        // Only one second chance: the next wrong answer ends the game
        StandIns.answer(game, false);
        StandIns.waitFor(game::isFinishing);
        // assertSame holds only if no later alert dialog was shown, so the second wrong answer
        // made no new offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
        assertEquals("SURVIVAL", text(summary, R.id.gameTypeLabel));
        assertEquals("ANSWER STREAK", text(summary, R.id.finalScoreLabel));
        // Worked through: ten right answers, then an eleventh answered wrong, retried and answered
        // right, gives 11; the last wrong answer adds nothing.
        assertEquals("11", text(summary, R.id.finalScore));
        // The same 11 is the streak stored for baseball.
        assertEquals(11, PrefUtils.getSurvivalStreak(main, Category.BASEBALL));
    }

    @Test
    public void keepPlayingIsOfferedFromFourCorrectAnswersAndQuitEndsTheGame() {
        MainActivity main = StandIns.startApp().get();
        // The 3 run must come first: the assertNull below holds only while this test has shown no
        // alert dialog yet, and the 4 run leaves its offer as the latest one.
        for (int correct = 3; correct <= 4; correct++) {
            GameActivity game = StandIns.newGame(main, Category.SOCCER, R.id.btnSurvival);
            for (int n = 0; n < correct; n++) {
                StandIns.answer(game, true);
            }
            StandIns.answer(game, false);
            if (correct == 4) {
                // The neutral button quits instead of retrying.
                keepPlayingOffer().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            } else {
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            }
            StandIns.waitFor(game::isFinishing);
            SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
            // The score is the number of answers given before the wrong one: 3, then 4.
            assertEquals(String.valueOf(correct), text(summary, R.id.finalScore));
        }
    }

    @Test
    public void aQuestionImageThatFailsDoesNotStopLaterBatchesWithImages() throws Exception {
        // An API whose first batch with images has one that can't be loaded (no one answers there); later ones
        // load. Each batch's images get their own address: Ion doesn't take up again a cancelled load of an address
        int closedPort;
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket
        // before the port is used, so unless something else takes it, connections there are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiServer api = new ApiServer(0, new QuestionBank() {
            // Counts the pick calls that asked for images; every call on this bank shares it.
            private int batches;

            @Override
            public synchronized List<Map<String, Object>> pick(int categoryId, int count, boolean images, String apiBaseUrl) {
                List<Map<String, Object>> picked = super.pick(categoryId, count, images, apiBaseUrl);
                if (images) {
                    // batches is raised before it is used, so the first image batch gets the
                    // segment 1, the next 2, and so on.
                    String image = apiBaseUrl + "/" + ++batches + IMAGE_PATH;
                    for (Map<String, Object> question : picked) {
                        // Only questions that already had an image get the batch's address.
                        if (question.get("image") != null) question.put("image", image);
                    }
                    // The first question of every image batch gets an image, even if it had none;
                    // only batch 1's points at the closed port. An empty picked list would throw
                    // IndexOutOfBoundsException here.
                    picked.get(0).put("image", batches == 1 ? "http://localhost:" + closedPort + IMAGE_PATH : image);
                }
                return picked;
            }
        });
        api.start();
        try {
            MainActivity main = StandIns.startApp().get();
            PrefUtils.setApiUrl(main, api.getBaseUrl());
            GameActivity game = StandIns.newGame(main, Category.BASEBALL, R.id.btnSurvival);
            for (int n = 1; n <= 10; n++) {
                StandIns.answer(game, true);
            }
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            StandIns.waitFor(() -> !loading.isShowing());
            // One more answer past the reload must still move the title to 11, as in the first
            // test, showing the failed image did not stop the game.
            StandIns.answer(game, true);
            assertEquals("Question 11", game.getTitle().toString());
        } finally {
            api.stop();
        }
    }

    /**
     * isShowing is checked as well, so a dialog that exists but is not yet on screen does not
     * pass; the title check makes sure it is the keep-playing offer.
     */
    private static AlertDialog keepPlayingOffer() {
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep Playing?", shadowOf(offer).getTitle().toString());
        return offer;
    }
}
