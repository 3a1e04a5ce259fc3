/*
 * Seeds stats through PrefUtils before the app starts, so the stats pages read them when they
 * load. openStats uses the home button and waits for all five tab pages. page clicks a tab, finds
 * that page's child fragment by class, and waits until the page shows text. cards flattens the
 * first two list rows into strings. The first test reads each tab and then deletes the stats. The
 * second checks the combined totals and the best-first order of categories.
 */
package com.melredex.melredex;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.StatsAnswersFragment;
import com.melredex.melredex.ui.StatsFragment;
import com.melredex.melredex.ui.StatsGooglePlayFragment;
import com.melredex.melredex.ui.StatsRecordFragment;
import com.melredex.melredex.ui.StatsScoresFragment;
import com.melredex.melredex.ui.StatsSurvivalFragment;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The statistics tabs show the stats the games keep; delete wipes them. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * The single text each wiped page shows.
     */
    private static final List<String> EMPTY = Arrays.asList("No stats yet. Play a game!");
    /**
     * PrefUtils writes go to the application context, so they need no activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsShowStatsAndDeleteWipesThem() {
        // As finished games keep them
        answers(Category.FOOTBALL, 3, 1);
        PrefUtils.incrementWinCount(app, Category.BASKETBALL);
        PrefUtils.setHighScore(app, 120, Category.SOCCER);
        PrefUtils.setSurvivalStreak(app, 7, Category.BASEBALL);
        MainActivity activity = StandIns.startApp().get();
        StatsFragment stats = openStats(activity);

        // The TabLayout's first child holds one view per tab, so getChildAt(tab) on it reaches the
        // clickable tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) stats.getView().findViewById(R.id.tabsStats)).getChildAt(0);
        assertEquals(Arrays.asList("Answers", "Record", "High Scores", "Survival", "Google Play"), StandIns.visibleTexts(tabs));
        // Worked: 3 correct and 1 wrong give 3/4 = 75%, shown with grade B.
        assertEquals(Arrays.asList("Football", "3", "Correct", "1", "Wrong", "75%", "Rate", "B", "Grade"),
                page(stats, StatsAnswersFragment.class, tabs, 0));
        // 1 win, 0 losses and 0 ties give 100%.
        assertEquals(Arrays.asList("Basketball", "1", "Wins", "0", "Losses", "0", "Ties", "100%", "Win %"),
                page(stats, StatsRecordFragment.class, tabs, 1));
        assertEquals(Arrays.asList("Soccer", "120", "High Score"), page(stats, StatsScoresFragment.class, tabs, 2));
        assertEquals(Arrays.asList("Baseball", "7", "Longest Streak"), page(stats, StatsSurvivalFragment.class, tabs, 3));
        // Only the presence of Sign In is checked on this tab.
        assertTrue(page(stats, StatsGooglePlayFragment.class, tabs, 4).contains("Sign In"));

        // Delete, confirmed, wipes every tab
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Robolectric keeps the last AlertDialog shown, which is the delete confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> !confirm.isShowing());
        // Each page is clicked and read again after the delete.
        assertEquals(EMPTY, page(stats, StatsAnswersFragment.class, tabs, 0));
        assertEquals(EMPTY, page(stats, StatsRecordFragment.class, tabs, 1));
        assertEquals(EMPTY, page(stats, StatsScoresFragment.class, tabs, 2));
        assertEquals(EMPTY, page(stats, StatsSurvivalFragment.class, tabs, 3));
    }

    @Test
    public void severalCategoriesAreTotalledBestFirst() {
        // Worked totals: 3+5 = 8 correct and 1 wrong, so 8/9 = 88.9%, shown as 89%. Soccer's 5/5 =
        // 100% puts it ahead of Football.
        answers(Category.FOOTBALL, 3, 1);
        answers(Category.SOCCER, 5, 0);
        // Basketball gets 1 win and 1 loss, Baseball 2 wins and 1 tie, so the totals are 3 wins, 1
        // loss and 1 tie.
        PrefUtils.incrementWinCount(app, Category.BASKETBALL);
        PrefUtils.incrementLossCount(app, Category.BASKETBALL);
        PrefUtils.incrementWinCount(app, Category.BASEBALL);
        PrefUtils.incrementWinCount(app, Category.BASEBALL);
        PrefUtils.incrementTieCount(app, Category.BASEBALL);
        StatsFragment stats = openStats(StandIns.startApp().get());

        // Totals first, then the category with more correct answers (Soccer) though Football comes first
        assertEquals(Arrays.asList(
                "[Combined Totals, 8, Correct, 1, Wrong, 89%, Rate, A, Grade]",
                "[Soccer, 5, Correct, 0, Wrong, 100%, Rate, A, Grade]"), cards(stats, StatsAnswersFragment.class));
        // A tie counts half a win
        ((ViewGroup) ((ViewGroup) stats.getView().findViewById(R.id.tabsStats)).getChildAt(0)).getChildAt(1).performClick();
        // Worked: the totals give (3 + 0.5) / 5 = 70%, and Baseball gives (2 + 0.5) / 3 = 83.3%,
        // shown as 83%.
        assertEquals(Arrays.asList(
                "[Combined Totals, 3, Wins, 1, Losses, 1, Ties, 70%, Win %]",
                "[Baseball, 2, Wins, 0, Losses, 1, Ties, 83%, Win %]"), cards(stats, StatsRecordFragment.class));
    }

    /**
     * Adds to the counters one at a time, the way answered questions would.
     */
    private void answers(Category category, int correct, int wrong) {
        for (int i = 0; i < correct; i++) {
            PrefUtils.incrementCorrectAnswerCount(app, category);
        }
        for (int i = 0; i < wrong; i++) {
            PrefUtils.incrementWrongAnswerCount(app, category);
        }
    }

    /** Opens the statistics with the home screen's button. */
    private static StatsFragment openStats(MainActivity activity) {
        activity.findViewById(R.id.btnStats).performClick();
        // Five child fragments means every tab page exists, so child() can find any of them.
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment
                && ((StatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getChildFragmentManager().getFragments().size() == 5);
        return (StatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks the tab and returns what its page shows once loaded. */
    private static List<String> page(StatsFragment stats, Class<? extends Fragment> type, ViewGroup tabs, int tab) {
        // The page fills in after the click, so its texts are waited for before they are read.
        tabs.getChildAt(tab).performClick();
        Fragment page = child(stats, type);
        StandIns.waitFor(() -> !StandIns.visibleTexts(page.getView()).isEmpty());
        return StandIns.visibleTexts(page.getView());
    }

    /** The texts of the first two cards the page shows. */
    private static List<String> cards(StatsFragment stats, Class<? extends Fragment> type) {
        RecyclerView list = child(stats, type).getView().findViewById(R.id.recycler_view_highscores);
        // More than one row must be laid out before the first two are read.
        StandIns.waitFor(() -> list.getChildCount() > 1);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // List.toString renders a card as "[a, b, ...]", the form the assertions compare.
            cards.add(StandIns.visibleTexts(list.getChildAt(i)).toString());
        }
        return cards;
    }

    /**
     * Returns the first child page of the given class and fails the test if none exists.
     */
    private static Fragment child(StatsFragment stats, Class<? extends Fragment> type) {
        for (Fragment fragment : stats.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }
}
