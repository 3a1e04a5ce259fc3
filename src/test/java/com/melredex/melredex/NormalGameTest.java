/*
 * Plays single-player Normal games through the real screens and checks the lifelines, the timer
 * and per-question scoring. It also checks what the summary, the stored stats and the records held
 * by the API server show afterwards. sent filters those records by device id so only this
 * install's entries are counted; HeadsUpComputerTest uses it too.
 */
package com.melredex.melredex;

import android.view.View;

import com.google.gson.JsonObject;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NormalGameTest {
    /**
     * Percent labels beside answers A to D, in the same order as StandIns.ANSWER_LABELS.
     */
    private static final int[] PERCENTS = {R.id.lblPercentIndicatorA, R.id.lblPercentIndicatorB, R.id.lblPercentIndicatorC, R.id.lblPercentIndicatorD};

    @Test
    public void normalGameOfTenQuestionsWithLifelinesEndsInSummaryAndStats() {
        MainActivity main = StandIns.startApp().get();
        int device = PrefUtils.getDeviceId(main);
        GameActivity game = StandIns.newGame(main, Category.FOOTBALL, R.id.btnNormal);

        // 50/50 blanks two wrong answers and keeps the correct one
        StandIns.nextQuestion(game);
        assertEquals("Question 1/10", game.getTitle().toString());
        // Each question starts with 15 seconds.
        assertEquals("15'", text(game, R.id.lblTimeLeft));
        String right = StandIns.correctAnswer(StandIns.question(game));
        game.findViewById(R.id.fab50).performClick();
        List<String> left = new ArrayList<>();
        for (int id : StandIns.ANSWER_LABELS) {
            if (!text(game, id).isEmpty()) left.add(text(game, id));
        }
        // Two of the four remain: the right answer and one wrong one.
        assertEquals(2, left.size());
        assertTrue(left.contains(right));
        StandIns.answer(game, true);

        // Audience shows percentages that add up to 100
        StandIns.nextQuestion(game);
        game.findViewById(R.id.fabAudience).performClick();
        int sum = 0;
        for (int id : PERCENTS) {
            assertEquals(View.VISIBLE, game.findViewById(id).getVisibility());
            sum += Integer.parseInt(text(game, id).replace("%", ""));
        }
        assertEquals(100, sum);
        StandIns.answer(game, false);

        // The 15-second timer runs out; +time restarts it at 15
        StandIns.nextQuestion(game);
        // Lets two seconds pass before +time, so the reset back to 15 can be seen.
        StandIns.waitFor(() -> text(game, R.id.lblTimeLeft).equals("13'"));
        game.findViewById(R.id.fabTime).performClick();
        assertEquals("15'", text(game, R.id.lblTimeLeft));
        // No answer is given to question 3, so the restarted timer runs down to 0.
        StandIns.waitFor(() -> game.findViewById(R.id.lblResult).getVisibility() == View.VISIBLE);
        assertEquals("Time's up!", text(game, R.id.lblResult));
        assertEquals("0'", text(game, R.id.lblTimeLeft));

        // Questions 4 to 10 are seven right answers; with question 1 that makes 8 right, question
        // 2 wrong and question 3 unanswered.
        for (int n = 4; n <= 10; n++) {
            StandIns.answer(game, true);
        }
        StandIns.waitFor(game::isFinishing);
        SummaryActivity summary = StandIns.follow(game, SummaryActivity.class).get();

        // 8 correct, each answered with 15 seconds left: 10 points and 5 bonus
        assertEquals("8", text(summary, R.id.correctCount));
        assertEquals("80", text(summary, R.id.baseScore));
        assertEquals("40", text(summary, R.id.timeBonus));
        // 80 base plus 40 bonus gives 120.
        assertEquals("120", text(summary, R.id.finalScore));
        assertEquals(8, PrefUtils.getCorrectAnswerCount(main, Category.FOOTBALL));
        // The count of 2 includes the timed-out question 3 along with the wrongly answered
        // question 2.
        assertEquals(2, PrefUtils.getWrongAnswerCount(main, Category.FOOTBALL));
        // The rank starts at 3 and this game raises it to 4.
        assertEquals(4, PrefUtils.getSkillRank(main, Category.FOOTBALL));
        assertEquals(120, PrefUtils.getHighScore(main, Category.FOOTBALL));

        // The API stand-in has the answered questions (not the timed-out one) and the game
        StandIns.waitFor(() -> sent(StandIns.servers().api.getGames(), device).size() == 1
                && sent(StandIns.servers().api.getAnsweredQuestions(), device).size() == 9);
        List<JsonObject> answered = sent(StandIns.servers().api.getAnsweredQuestions(), device);
        // Nine records, for ten questions minus the timed-out one, and 8 of them are right.
        assertEquals(8, answered.stream().filter(a -> a.get("correct").getAsBoolean()).count());
        JsonObject sentGame = sent(StandIns.servers().api.getGames(), device).get(0);
        assertEquals("S", sentGame.get("type").getAsString());
        assertEquals(120, sentGame.get("score").getAsInt());
    }

    @Test
    public void correctAnswerScoresTenPlusSecondsLeftOverTenUnlessTimeWasAdded() {
        MainActivity main = StandIns.startApp().get();
        GameActivity game = StandIns.newGame(main, Category.BASEBALL, R.id.btnNormal);
        // Each reading is waited for before answering, so 4' takes eleven seconds of test time.
        for (String time : new String[]{"15'", "13'", "11'", "10'", "4'"}) {
            StandIns.nextQuestion(game);
            StandIns.waitFor(() -> text(game, R.id.lblTimeLeft).equals(time));
            StandIns.answer(game, true);
            int left = Integer.parseInt(time.replace("'", ""));
            // The shown score is max(secondsLeft, 10): with 13' left it is 10 + 3 = 13, and
            // anything from 10' down, such as 4', gives 10.
            assertEquals(time, "+" + Math.max(left, 10), text(game, R.id.lblResult));
        }
        // +time takes the bonus of that question only
        StandIns.nextQuestion(game);
        // Using +time on this question drops its bonus, so it scores +10 even with the timer at
        // 15.
        game.findViewById(R.id.fabTime).performClick();
        StandIns.answer(game, true);
        assertEquals("+10", text(game, R.id.lblResult));
        // The following answer scores +15 again, so the lost bonus does not carry over.
        StandIns.answer(game, true);
        assertEquals("+15", text(game, R.id.lblResult));
    }

    static List<JsonObject> sent(List<JsonObject> records, int deviceId) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject record : records) {
            // Keeps only the records whose deviceId matches, leaving out other devices' entries.
            if (record.get("deviceId").getAsInt() == deviceId) mine.add(record);
        }
        return mine;
    }
}
