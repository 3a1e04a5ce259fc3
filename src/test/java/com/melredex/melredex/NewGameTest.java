package com.melredex.melredex;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The new game dialog (categories, recent ones, remembered game type) starts a game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewGameTest.EndlessAnimator.class)
public class NewGameTest {
    private MainActivity activity;

    @Before
    public void start() {
        // A returning player (a name is set), so New Game goes straight to the dialog
        PrefUtils.setLastNameUsed(RuntimeEnvironment.getApplication(), "Dana");
        // Frames come only as time passes, as on a device (see EndlessAnimator)
        ShadowChoreographer.setPaused(true);
        // The animation clock never goes back, and it kept the last test's reading while the test
        // clock started again: read it once so that it follows this test's clock
        AnimationUtils.currentAnimationTimeMillis();
        activity = StandIns.startApp().get();
    }

    @Test
    public void dialogPicksCategoryAndTypeAndStartsGame() {
        // The confetti fall, pause while the dialog shows and fall again once it is closed
        assertConfettiMoving(true);
        Dialog dialog = openNewGame();
        assertConfettiMoving(false);
        assertEquals(Category.values().length, ((GridView) dialog.findViewById(R.id.gvCategoryList)).getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutRecentContainer).getVisibility());
        close(dialog);
        assertConfettiMoving(true);

        // Football, Normal (Heads-Up is chosen at first), Play
        Dialog first = chooseCategory(Category.FOOTBALL);
        assertEquals("Football", text(first, R.id.lblCategoryName));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgCheck1).getVisibility());
        assertGame(play(first, R.id.btnNormal), "NORMAL", Category.FOOTBALL);

        // Next time Football is recent and Normal is chosen already
        Dialog second = openNewGame();
        GridView recent = second.findViewById(R.id.gvCategoryListRecent);
        assertEquals(View.VISIBLE, second.findViewById(R.id.layoutRecentContainer).getVisibility());
        assertEquals(1, recent.getCount());
        click(recent, 0);
        assertEquals("Football", text(second, R.id.lblCategoryName));
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgCheck2).getVisibility());
        assertEquals(activity.getString(R.string.game_desc_normal), text(second, R.id.lblGameDesc));
        assertGame(play(second, 0), "NORMAL", Category.FOOTBALL);
    }

    @Test
    public void recentCategoriesShowTheLastTwoMostRecentFirst() {
        play(chooseCategory(Category.FOOTBALL), 0);
        play(chooseCategory(Category.SOCCER), 0);
        play(chooseCategory(Category.SOCCER), 0);
        assertEquals(Arrays.asList("Soccer", "Football"), recent());
        play(chooseCategory(Category.BASKETBALL), 0);
        assertEquals(Arrays.asList("Basketball", "Soccer"), recent());
    }

    private Dialog openNewGame() {
        activity.findViewById(R.id.btnNewGame).performClick();
        return StandIns.dialogFragment(activity, "dialog").getDialog();
    }

    private Dialog chooseCategory(Category category) {
        Dialog dialog = openNewGame();
        click(dialog.findViewById(R.id.gvCategoryList), category.ordinal());
        return dialog;
    }

    /** Picks the game type (0: as chosen), plays, and returns the game the dialog started. */
    private Intent play(Dialog dialog, int gameTypeButton) {
        if (gameTypeButton != 0) {
            dialog.findViewById(gameTypeButton).performClick();
        }
        dialog.findViewById(R.id.btnPlay).performClick();
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!GameActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    /** The recent categories the dialog shows. */
    private List<String> recent() {
        Dialog dialog = openNewGame();
        GridView recent = dialog.findViewById(R.id.gvCategoryListRecent);
        StandIns.waitFor(() -> recent.getChildCount() == recent.getCount());
        List<String> names = StandIns.visibleTexts(recent);
        close(dialog);
        return names;
    }

    private void close(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** Scrolls the grid to the item, as far as needed, and clicks it. */
    private static void click(GridView grid, int position) {
        grid.setSelection(position);
        StandIns.waitFor(() -> grid.getChildCount() > 0 && grid.getLastVisiblePosition() >= position);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertGame(Intent game, String gameType, Category category) {
        assertEquals(gameType, game.getStringExtra("gameType"));
        assertEquals(category.getId(), game.getIntExtra("categoryId", -1));
    }

    /** Whether the confetti drawn on the home screen move within half a second. */
    private void assertConfettiMoving(boolean moving) {
        List<String> before = confetti();
        StandIns.pass(Duration.ofMillis(500));
        List<String> after = confetti();
        assertNotEquals(0, before.size());
        if (moving) {
            assertNotEquals(before, after);
        } else {
            assertEquals(before, after);
        }
    }

    private List<String> confetti() {
        ViewGroup container = activity.findViewById(R.id.confetti_container);
        List<String> drawn = new ArrayList<>();
        container.getChildAt(container.getChildCount() - 1).draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(left + "," + top);
            }
        });
        return drawn;
    }

    /**
     * Robolectric stops an endless animator after two runs (and, with frames not paused, runs it
     * to its end whenever the looper idles). On a device the confetti animator repeats until the
     * app stops it, and so it does here; frames come as the test lets time pass.
     */
    @Implements(ValueAnimator.class)
    public static class EndlessAnimator extends ShadowValueAnimator {
        @RealObject
        private ValueAnimator animator;

        @Implementation
        @Override
        protected void setRepeatCount(int count) {
            reflector(AnimatorReflector.class, animator).setRepeatCount(count);
        }

        /** In place of ShadowValueAnimator's, which no longer runs: a fresh animation handler per test. */
        @Resetter
        public static void reset() {
            ShadowValueAnimator.reset();
        }

        @ForType(ValueAnimator.class)
        interface AnimatorReflector {
            @Direct
            void setRepeatCount(int count);
        }
    }
}
