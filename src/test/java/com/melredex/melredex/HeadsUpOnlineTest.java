package com.melredex.melredex;

import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melredex.melredex.Online.text;

@RunWith(RobolectricTestRunner.class)
public class HeadsUpOnlineTest {
    @Test
    public void twoClientsMatchedOnlinePlayTheSameQuestions() throws Exception {
        Online.pauseFrames();
        MainActivity main = StandIns.startApp().get();
        PrefUtils.setLastNameUsed(main, "Alice");
        GameActivity alice = startHeadsUp(main);
        Online.switchToNewDevice(main, "Bobby");
        GameActivity bobby = startHeadsUp(main);

        // Matched before the computer opponent's 5 seconds are up
        Online.waitSlowly(() -> text(alice, R.id.lblOpponentLoadingName).equals("Bobby")
                && text(bobby, R.id.lblOpponentLoadingName).equals("Alice"));
        Online.playTen(alice, bobby);
        Online.assertMirroredSummaries(alice, bobby);
    }

    /** New Game, the first category, Heads Up, Play. */
    static GameActivity startHeadsUp(MainActivity main) {
        Fragment old = main.getSupportFragmentManager().findFragmentByTag("dialog");
        main.findViewById(R.id.btnNewGame).performClick();
        StandIns.waitFor(() -> {
            Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
            return dialog != null && dialog != old && dialog.getView() != null;
        });
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((GridView) dialog.findViewById(R.id.gvCategoryList)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btnHeadsUp).performClick();
        dialog.findViewById(R.id.btnPlay).performClick();
        return StandIns.follow(main, GameActivity.class).get();
    }
}
