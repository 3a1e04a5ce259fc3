package com.melredex.melredex;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    @Test
    public void summaryReviewsReportsRanksAndPlaysAgain() throws Exception {
        MainActivity main = StandIns.startApp().get();
        // Registers a second device straight with the API; its returned id and token authorise the
        // rival's scores.
        JsonObject rival = post("/v1/devices", "{\"deviceId\":\"\",\"token\":\"\"}");
        String auth = "?deviceId=" + rival.get("deviceId").getAsInt() + "&token=" + rival.get("token").getAsString();
        // The scores run from 212 down by 5 to 97: 16 of them (212 to 137) beat 135 and 8 (132 to
        // 97) fall below.
        for (int i = 0; i < 24; i++) {
            post("/v1/highscores" + auth, "{\"type\":\"S\",\"categoryId\":5,\"questionCount\":10,\"name\":\"Rival\",\"score\":" + (212 - 5 * i) + "}");
        }

        // Question 1 wrong, the rest right with 15 seconds left: 135 points
        GameActivity game = StandIns.newGame(main, Category.SOCCER, R.id.btnNormal);
        List<JsonObject> questions = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        for (int n = 1; n <= 10; n++) {
            StandIns.nextQuestion(game);
            // Recorded before answering, since answering moves the game on to the next question.
            questions.add(StandIns.question(game));
            // answer clicks a wrong label for question 1 and the correct one after that; the
            // clicked label's text is kept.
            answers.add(text(game, StandIns.ANSWER_LABELS[StandIns.answer(game, n > 1)]));
        }
        // The game finishes by itself after the tenth answer; follow then starts the summary it
        // launched.
        StandIns.waitFor(game::isFinishing);
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();
        assertEquals("135", text(summary, R.id.finalScore));

        // Answer review: the questions with your answers, and the right one where you missed
        summary.findViewById(R.id.btnShowQuestions).performClick();
        RecyclerView review = summary.findViewById(R.id.recycler_view_review);
        // A holder at position 9 means all ten review rows are bound.
        StandIns.waitFor(() -> review.findViewHolderForAdapterPosition(9) != null);
        for (int n = 0; n < 10; n++) {
            View row = review.findViewHolderForAdapterPosition(n).itemView;
            String question = questions.get(n).get("questionText").getAsString();
            // The row's question text only has to begin with the bank's text.
            assertTrue(((TextView) row.findViewById(R.id.question)).getText().toString().startsWith(question));
            assertEquals(answers.get(n), ((TextView) row.findViewById(R.id.yourAnswer)).getText().toString());
            // Only the missed first row shows a correct-answer line.
            assertEquals(n == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.correctAnswer).getVisibility());
        }
        assertEquals(StandIns.correctAnswer(questions.get(0)), rowText(review, 0, R.id.correctAnswer));

        // Report a question
        review.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnReport).performClick();
        int reported = questions.get(0).get("questionId").getAsInt();
        StandIns.waitFor(() -> StandIns.servers().api.getReportedQuestionIds().contains(reported));

        // High scores: 20, then the next page
        RecyclerView highscores = summary.findViewById(R.id.recycler_view_highscores);
        StandIns.waitFor(() -> highscores.getAdapter().getItemCount() > 0);
        // The first page holds 20 entries, fewer than the 24 rival scores.
        assertEquals(20, highscores.getAdapter().getItemCount());
        View loadMore = summary.findViewById(R.id.btnLoadMoreHighscores);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        StandIns.waitFor(() -> highscores.getAdapter().getItemCount() > 20);
        // Once more is loaded, the load-more button is gone.
        assertEquals(View.GONE, loadMore.getVisibility());
        int rows = highscores.getAdapter().getItemCount();
        // The last row must be bound before every row's score can be read.
        StandIns.waitFor(() -> highscores.findViewHolderForAdapterPosition(rows - 1) != null);
        for (int i = 1; i < rows; i++) {
            assertTrue(score(highscores, i - 1) >= score(highscores, i));
        }

        // Submitting: an invalid name is refused, a valid one lands at its rank
        int count = StandIns.servers().api.getHighscoreCount();
        // A name of blanks is refused with "Invalid name." and adds nothing on the server.
        nameDialog(summary, "   ");
        StandIns.waitFor(() -> StandIns.visibleTexts(summary.getWindow().getDecorView()).contains("Invalid name."));
        assertEquals(count, StandIns.servers().api.getHighscoreCount());
        nameDialog(summary, "Dana");
        StandIns.waitFor(() -> summary.findViewById(R.id.btnSubmitHighscore).getVisibility() == View.GONE);
        assertEquals(count + 1, StandIns.servers().api.getHighscoreCount());
        // The rank label's first character is dropped before parsing the number.
        int rank = Integer.parseInt(text(summary, R.id.rank).substring(1));
        StandIns.waitFor(() -> highscores.findViewHolderForAdapterPosition(rank - 1) != null);
        assertEquals("Dana", rowText(highscores, rank - 1, R.id.name));
        assertEquals(135, score(highscores, rank - 1));
        // The entry above must score strictly more unless the rank is first.
        assertTrue(rank == 1 || score(highscores, rank - 2) > 135);
        assertEquals("Dana", PrefUtils.getLastNameUsed(main));

        // Play again starts a new game; Done (on the summary opened again) finishes
        summary.findViewById(R.id.btnSecondary).performClick();
        // Play again finishes the summary and starts a new Normal game.
        assertTrue(summary.isFinishing());
        GameActivity again = StandIns.follow(summary, GameActivity.class).get();
        assertEquals("Normal", again.getTitle().toString());
        // A fresh summary from the same intent is built so that Done can be tried on a screen that
        // is not finishing.
        SummaryActivity reopened = Robolectric.buildActivity(SummaryActivity.class, summary.getIntent()).setup().get();
        assertFalse(reopened.isFinishing());
        reopened.findViewById(R.id.btnDone).performClick();
        assertTrue(reopened.isFinishing());
    }

    /**
     * Callers wait for the holder first, since an unbound position has none.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Opens the submit dialog, types into its first EditText and confirms; the dialog must close
     * even for a refused name.
     */
    private static void nameDialog(SummaryActivity summary, String name) {
        summary.findViewById(R.id.btnSubmitHighscore).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search for the first EditText, or null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static int score(RecyclerView list, int position) {
        return Integer.parseInt(rowText(list, position, R.id.score));
    }

    private static JsonObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIns.servers().apiUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JsonParser().parse(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
    }
}
