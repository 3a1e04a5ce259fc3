/*
 * Checks model rules that need no screen: a Game and an Opponent survive a Parcel round trip with
 * every field the test sets, computer opponents pick answers and difficulties within bounds, and
 * the per-category skill rank stays between 1 and 10. The parcelled helper writes a value, rewinds
 * the parcel and reads it back through the type's CREATOR. Each parcel assertion therefore
 * compares a fresh copy against the values set before writing.
 */
package com.melredex.melredex;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melredex.melredex.model.Answer;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Game;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.model.Opponent;
import com.melredex.melredex.model.Question;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Test
    public void parcelKeepsTheAnsweredQuestionsAndTheOpponent() {
        // The answers are listed out of id order, with the right id 72 at index 2, so the later
        // checks show that the parcel keeps array order rather than sorting by id.
        Question answered = new Question(7, "Who?", null, null, 2, 72,
                new Answer[]{new Answer(73, "C"), new Answer(71, "A"), new Answer(72, "B"), new Answer(74, "D")});
        answered.setAnsweredIndex(2);
        Question timedOut = new Question(8, "Where?", "http://img", "Someone", 1, 81,
                new Answer[]{new Answer(81, "E"), new Answer(82, "F"), new Answer(83, "G"), new Answer(84, "H")});
        // An index past the four answers, which the check on the second question shows is carried
        // through the parcel unchanged.
        timedOut.setAnsweredIndex(999);
        Game game = parcelled(new Game(GameType.MULTI, Category.SOCCER, new Question[]{answered, timedOut}), Game.CREATOR);
        assertEquals(GameType.MULTI, game.getGameType());
        assertEquals(Category.SOCCER, game.getCategory());
        Question first = game.getQuestions()[0];
        assertEquals(72, first.getAnswerId());
        assertEquals(2, first.getAnsweredIndex());
        assertEquals("B", first.getAnswers()[2].getAnswerText());
        // Index 0 still holds id 73, the first one written, so the answer order survives the round
        // trip.
        assertEquals(73, first.getAnswers()[0].getAnswerId());
        assertEquals(999, game.getQuestions()[1].getAnsweredIndex());
        assertEquals("http://img", game.getQuestions()[1].getImageUrl());

        Opponent opponent = new Opponent("Kai7", Opponent.Difficulty.DIFFICULTY_5);
        opponent.setGender(Opponent.Gender.FEMALE);
        opponent.setAvatarResourceId(R.drawable.avatar_default);
        opponent.setScore(42);
        opponent.setCorrectCount(3);
        opponent.setWrongCount(7);
        Opponent copy = parcelled(opponent, Opponent.CREATOR);
        assertEquals("Kai7", copy.getName());
        assertEquals(R.drawable.avatar_default, copy.getAvatarResourceId());
        assertEquals(Opponent.Difficulty.DIFFICULTY_5, copy.getDifficulty());
        assertEquals(Opponent.Gender.FEMALE, copy.getGender());
        assertEquals(42, copy.getScore());
        assertEquals(3, copy.getCorrectCount());
        assertEquals(7, copy.getWrongCount());
        // A restored computer opponent still takes its time to answer
        assertTrue(copy.getRandomTimeToAnswer() >= 0);
    }

    @Test
    public void computerOpponentAnswersWithinBoundsByItsDifficulty() {
        // The weakest still hits now and then, and misses on every wrong answer
        Opponent weak = new Opponent("Sam", Opponent.Difficulty.DIFFICULTY_1);
        // Each of the four positions takes a turn as the right one, and 2000 picks must reach
        // every position, so the weakest opponent both hits the right answer and picks each wrong
        // one at times.
        for (int correct = 0; correct < 4; correct++) {
            boolean[] seen = new boolean[4];
            for (int i = 0; i < 2000; i++) {
                // The result is used as an array index, so any value outside 0..3 fails the test
                // with an exception.
                seen[weak.getAnswerIndex(correct, 10, false, true)] = true;
            }
            for (int i = 0; i < 4; i++) {
                assertTrue("answer " + i + " when " + correct + " is right", seen[i]);
            }
        }
        // The strongest still misses now and then
        Opponent strong = new Opponent("Max", Opponent.Difficulty.DIFFICULTY_6);
        boolean missed = false;
        for (int i = 0; i < 2000; i++) {
            // A single pick other than the right index 1, in any of the 2000 tries, sets missed.
            missed |= strong.getAnswerIndex(1, 1, true, false) != 1;
        }
        assertTrue(missed);
        // Skill rank r picks one of the two difficulties around r / 2
        for (int rank = 1; rank <= 10; rank++) {
            for (int i = 0; i < 100; i++) {
                int level = Opponent.randomDifficulty(rank).ordinal();
                // Worked example: rank 7 gives (7 - 1) / 2 = 3, so only ordinals 3 or 4 pass; rank
                // 1 allows 0 or 1, and rank 10 allows 4 or 5.
                assertTrue("rank " + rank + " gave " + level, level == (rank - 1) / 2 || level == (rank - 1) / 2 + 1);
            }
        }
    }

    @Test
    public void skillRankStaysWithinOneToTen() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application has no stored rank, and it reads back as 3.
        assertEquals(3, PrefUtils.getSkillRank(context, Category.ALL));
        // Nine increments from 3 would reach 12, so reading 10 shows the rank is capped at the
        // top.
        for (int i = 0; i < 9; i++) {
            PrefUtils.incrementSkillRank(context, Category.ALL);
        }
        assertEquals(10, PrefUtils.getSkillRank(context, Category.ALL));
        // Eleven decrements from 10 would reach -1, so reading 1 shows the floor.
        for (int i = 0; i < 11; i++) {
            PrefUtils.decrementSkillRank(context, Category.ALL);
        }
        assertEquals(1, PrefUtils.getSkillRank(context, Category.ALL));
    }

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound before
        // reading.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read out of it.
        parcel.recycle();
        return copy;
    }
}
