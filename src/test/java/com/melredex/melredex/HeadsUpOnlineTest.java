/*
 * Runs Heads Up games against the multiplayer server at StandIns.servers().multiplayerUrl over
 * socket.io. One test matches two app clients, switching the device identity between them, and
 * checks that their summaries mirror each other. Another uses a bare socket.io client scripted by
 * the test as the opponent, to check how the app scores and schedules that opponent's answers. The
 * last points the app at a closed port and expects a computer opponent with no snackbar.
 * startHeadsUp drives the new game dialog as a user would; player, answer and rightAnswer build
 * and read the JSON the server exchanges.
 */
package com.melredex.melredex;

import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import io.socket.client.IO;
import io.socket.client.Socket;

import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HeadsUpOnlineTest {
    @Test
    public void twoClientsMatchedOnlinePlayTheSameQuestions() throws Exception {
        MainActivity main = StandIns.startApp().get();
        // With a name set, New Game opens the category dialog directly, and the opponent sees
        // Alice.
        PrefUtils.setLastNameUsed(main, "Alice");
        GameActivity alice = startHeadsUp(main, Category.BASKETBALL);
        // Gives the next game a new device identity named Bobby, so the server sees two different
        // players from one app.
        Online.switchToNewDevice(main, "Bobby");
        GameActivity bobby = startHeadsUp(main, Category.BASKETBALL);

        // Matched before the computer opponent's 5 seconds are up
        Online.waitSlowly(() -> text(alice, R.id.lblOpponentLoadingName).equals("Bobby")
                && text(bobby, R.id.lblOpponentLoadingName).equals("Alice"));
        Online.playTen(alice, bobby);
        Online.assertMirroredSummaries(alice, bobby);
    }

    @Test
    public void opponentAnswersCountOnlyValidScoresAndWaitForTheirQuestion() throws Exception {
        MainActivity main = StandIns.startApp().get();
        PrefUtils.setLastNameUsed(main, "Alice");
        // The opponent is a plain socket.io client that answers whatever the test says
        String[] robo = Online.newDevice("Robo");
        // Filled by the questions_received handler; the one-element array lets the lambda store
        // the list.
        JSONArray[] questions = {null};
        IO.Options options = new IO.Options();
        // Websocket only, with no polling transport.
        options.transports = new String[]{"websocket"};
        Socket opponent = IO.socket(StandIns.servers().multiplayerUrl, options);
        opponent.on("questions_received", args -> {
            questions[0] = (JSONArray) args[0];
            // Tells the server the questions are loaded, as a player client must before play goes
            // on.
            opponent.emit("questions_loaded");
        });
        // Asks for a match only once connected, in the same category Alice picks, so the two are
        // paired.
        opponent.on(Socket.EVENT_CONNECT, args -> opponent.emit("find_opponent", player(robo, Category.FOOTBALL)));
        opponent.connect();
        try {
            GameActivity alice = startHeadsUp(main, Category.FOOTBALL);
            Online.waitSlowly(() -> text(alice, R.id.lblOpponentLoadingName).equals("Robo"));
            StandIns.waitFor(() -> "Question 1/10".contentEquals(alice.getTitle()));

            // Right answers to question 1 with a score out of range (counted as 0) and, early, to question 2
            opponent.emit("answer_question", answer(questions[0], 0, 99));
            // Sent while the app is still on question 1; the checks at question 2 show it is held
            // and applied only then, giving 12.
            opponent.emit("answer_question", answer(questions[0], 1, 12));
            Online.answer(alice, 0);
            // Waits until an indicator shows and the score label no longer starts with '+', so the
            // settled opponent score is read.
            StandIns.waitFor(() -> Online.indicator(alice) >= 0 && !text(alice, R.id.lblOpponentScore).startsWith("+"));
            assertEquals(rightAnswer(questions[0], 0), text(alice, StandIns.ANSWER_LABELS[Online.indicator(alice)]));
            assertEquals("0", text(alice, R.id.lblOpponentScore));

            // The indicator must clear first, which shows question 2 starts with no opponent pick.
            StandIns.waitFor(() -> "Question 2/10".contentEquals(alice.getTitle()) && Online.indicator(alice) < 0);
            Online.answer(alice, 0);
            StandIns.waitFor(() -> Online.indicator(alice) >= 0 && text(alice, R.id.lblOpponentScore).equals("12"));
            assertEquals(rightAnswer(questions[0], 1), text(alice, StandIns.ANSWER_LABELS[Online.indicator(alice)]));

            // An answer to a question further on ends the game as a disconnect
            StandIns.waitFor(() -> "Question 3/10".contentEquals(alice.getTitle()) && text(alice, R.id.lblTimeLeft).equals("13'"));
            // Index 4 is question 5, two past the current one.
            opponent.emit("answer_question", answer(questions[0], 4, 15));
            StandIns.waitFor(alice::isFinishing);
            assertEquals("disconnect", StandIns.follow(alice, SummaryActivity.class).get().getIntent().getStringExtra("reason"));
        } finally {
            // Disconnects even when an assertion fails, so this client does not stay connected
            // into later tests.
            opponent.disconnect();
        }
    }

    @Test
    public void unreachableServerFallsBackToComputerOpponent() throws Exception {
        MainActivity main = StandIns.startApp().get();
        PrefUtils.setLastNameUsed(main, "Alice");
        int closedPort;
        // Port 0 binds a free port, and closing it at once leaves that port with no listener, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PrefUtils.setMultiplayerUrl(main, "http://localhost:" + closedPort);

        GameActivity alice = startHeadsUp(main, Category.BASKETBALL);
        StandIns.waitFor(() -> "Question 1/10".contentEquals(alice.getTitle()));
        assertFalse(text(alice, R.id.lblOpponent).isEmpty());
        // The failed connection is not reported to the player with a snackbar.
        assertNull(StandIns.snackbar(alice));
        // The computer answers within the 15 seconds
        Online.answer(alice, 0);
        StandIns.waitFor(() -> Online.indicator(alice) >= 0);
    }

    /** New Game, the category, Heads Up, Play. */
    static GameActivity startHeadsUp(MainActivity main, Category category) {
        // Remembered so that the wait below ignores a dialog fragment left from an earlier game.
        Fragment old = main.getSupportFragmentManager().findFragmentByTag("dialog");
        main.findViewById(R.id.btnNewGame).performClick();
        StandIns.waitFor(() -> {
            Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
            return dialog != null && dialog != old && dialog.getView() != null;
        });
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((GridView) dialog.findViewById(R.id.gvCategoryList)).performItemClick(null, category.ordinal(), 0);
        dialog.findViewById(R.id.btnHeadsUp).performClick();
        dialog.findViewById(R.id.btnPlay).performClick();
        return StandIns.follow(main, GameActivity.class).get();
    }

    private static JSONObject player(String[] device, Category category) {
        try {
            // JSONObject.put declares a checked exception, so it is wrapped here, which lets the
            // method be called inside the connect listener.
            return new JSONObject().put("deviceId", Integer.parseInt(device[0])).put("token", device[1])
                    .put("name", device[2]).put("avatar", "default").put("categoryId", category.getId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(JSONArray questions, int index, int questionScore) throws Exception {
        return new JSONObject().put("questionIndex", index)
                .put("answeredId", questions.getJSONObject(index).getInt("answerId")).put("questionScore", questionScore);
    }

    private static String rightAnswer(JSONArray questions, int index) throws Exception {
        JSONObject question = questions.getJSONObject(index);
        JSONArray answers = question.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            // Matches the question's answerId against each answer and returns that answer's text,
            // which is what the screen labels show.
            if (answers.getJSONObject(i).getInt("answerId") == question.getInt("answerId")) {
                return answers.getJSONObject(i).getString("answerText");
            }
        }
        throw new AssertionError("No right answer");
    }
}
