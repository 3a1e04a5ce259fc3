/*
 * Opens the app from an invite link as the system would deliver it, and checks that it ends in
 * GameActivity set to join a friends game with the link's code. Without a stored name, the link
 * first shows the profile dialog and then the friends screen. With a name set, it goes straight to
 * the game. Both tests build their intent through linkIntent, which fails early if the link does
 * not resolve to MainActivity.
 */
package com.melredex.melredex;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.melredex.melredex.model.GameType;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.PlayWithFriendsActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {
    /**
     * The code query parameter is what the joined game receives as inviteCode.
     */
    private static final Uri LINK = Uri.parse("https://quizapp.example/invite/?code=AB12");

    @Test
    public void linkWithoutNameGoesThroughProfileAndFriendsScreenToTheGame() {
        MainActivity main = StandIns.startApp(linkIntent()).get();

        // No name yet: the profile dialog first, then the friends screen holding the code
        StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        DialogFragment avatar = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Done with the default profile moves on to the friends screen.
        avatar.getView().findViewById(R.id.btnDone).performClick();
        // Waits until the dialog is gone before following the next started activity.
        StandIns.waitFor(() -> avatar.isRemoving() || !avatar.isAdded());
        PlayWithFriendsActivity friends = StandIns.follow(main, PlayWithFriendsActivity.class).get();
        // Joining uses the code the friends screen took from the link, as the assertion on
        // inviteCode checks.
        friends.findViewById(R.id.btnJoinGame).performClick();

        assertJoinsFriendsGame(StandIns.follow(friends, GameActivity.class).get());
    }

    @Test
    public void linkWithNameGoesStraightToTheGame() {
        // Set before the app starts, so MainActivity finds a name from its first launch.
        PrefUtils.setLastNameUsed(RuntimeEnvironment.getApplication(), "Alice");
        MainActivity main = StandIns.startApp(linkIntent()).get();

        assertJoinsFriendsGame(StandIns.follow(main, GameActivity.class).get());
    }

    /** The link as the system delivers it: the manifest's filter must pick MainActivity for it. */
    private static Intent linkIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, LINK).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limiting the intent to this package makes resolveActivity choose among the app's own
        // activities.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private static void assertJoinsFriendsGame(GameActivity game) {
        Intent intent = game.getIntent();
        assertEquals(GameType.FRIENDS.name(), intent.getStringExtra("gameType"));
        // The default is true, so a false result means the extra was set explicitly for a joiner.
        assertFalse(intent.getBooleanExtra("isCreator", true));
        assertEquals("AB12", intent.getStringExtra("inviteCode"));
        assertEquals("Game Lobby", game.getTitle().toString());
    }
}
