/*
 * A Robolectric test of a game with friends from start to end. One player creates a game and
 * shares its four-character invite code. A second player is refused a wrong code and then a denied
 * request, then is accepted with the code in lowercase. Each lobby shows the other's name. The
 * creator starts, ten questions are played, and the summaries are compared. The static helpers for
 * each step are shared with FriendsLobbyTest.
 */
package com.melredex.melredex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.PlayWithFriendsActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.melredex.melredex.StandIns.snackbar;
import static com.melredex.melredex.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsGameTest {
    @Test
    public void createJoinAcceptStartPlayAndSummaries() throws Exception {
        MainActivity main = StandIns.startApp().get();
        // The creator's saved name is the one the joiner later sees in the lobby.
        PrefUtils.setLastNameUsed(main, "Alice");
        PlayWithFriendsActivity friends = playWithFriends(main);
        GameActivity creator = createGame(friends);
        // Waits until the invite code is four uppercase letters or digits.
        StandIns.waitFor(() -> text(creator, R.id.lblInviteCode).matches("[A-Z0-9]{4}"));
        String code = text(creator, R.id.lblInviteCode);

        creator.findViewById(R.id.btnLobby).performClick();   // Share Invite Code
        // A one-element array lets the lambda keep the intent it read.
        Intent[] chooser = {null};
        StandIns.waitFor(() -> (chooser[0] = shadowOf(creator).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds the code, as in "invite code AB12.".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("invite code " + code + "."));

        // From here on, the app acts as a second player with its own name.
        Online.switchToNewDevice(main, "Bobby");
        GameActivity joiner = joinGame(friends);
        // A three-character prefix of a valid code is refused as invalid.
        enterCode(joiner, code.substring(0, 3));
        StandIns.waitFor(() -> "Invalid invite code.".equals(snackbar(joiner)));

        joiner.findViewById(R.id.btnLobby).performClick();   // Enter Invite Code
        enterCode(joiner, code);
        // The creator denies the request, and the joiner sees the denial.
        answerJoinRequest(DialogInterface.BUTTON_NEGATIVE);
        StandIns.waitFor(() -> "Request to join the game has been denied.".equals(snackbar(joiner)));

        joiner.findViewById(R.id.btnLobby).performClick();
        // The lowercase code is still accepted.
        enterCode(joiner, code.toLowerCase());
        answerJoinRequest(DialogInterface.BUTTON_POSITIVE);
        // Waits for both sides: the creator's button turns to Start Game and the joiner waits for
        // the start.
        StandIns.waitFor(() -> "Start Game".contentEquals(((Button) creator.findViewById(R.id.btnLobby)).getText())
                && text(joiner, R.id.lblLobbyMessage).equals("Waiting for the creator to start the game..."));
        // Each lobby shows the other player's name.
        assertEquals("Bobby", text(creator, R.id.name_opponent_lobby));
        assertEquals("Alice", text(joiner, R.id.name_opponent_lobby));

        creator.findViewById(R.id.btnLobby).performClick();   // Start Game
        Online.playTen(creator, joiner);
        Online.assertMirroredSummaries(creator, joiner);
    }

    static PlayWithFriendsActivity playWithFriends(MainActivity main) {
        main.findViewById(R.id.btnPlayWithFriends).performClick();
        return StandIns.follow(main, PlayWithFriendsActivity.class).get();
    }

    /** Create Game, then the first category in the new game dialog. */
    static GameActivity createGame(PlayWithFriendsActivity friends) {
        // Create Game opens the new game dialog as fragment "dialog". Its view must exist before
        // the category grid can be clicked.
        friends.findViewById(R.id.btnCreateGame).performClick();
        StandIns.waitFor(() -> {
            Fragment dialog = friends.getSupportFragmentManager().findFragmentByTag("dialog");
            return dialog != null && dialog.getView() != null;
        });
        View dialog = friends.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((GridView) dialog.findViewById(R.id.gvCategoryList)).performItemClick(null, 0, 0);
        return StandIns.follow(friends, GameActivity.class).get();
    }

    static GameActivity joinGame(PlayWithFriendsActivity friends) {
        friends.findViewById(R.id.btnJoinGame).performClick();
        return StandIns.follow(friends, GameActivity.class).get();
    }

    /** Types the code into the invite code dialog (once it shows) and presses Join. */
    static void enterCode(GameActivity joiner, String code) {
        // The invite code prompt is an androidx AlertDialog, unlike the framework AlertDialog used
        // for the join request.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the first EditText in the dialog's views, the code field.
        EditText input = Online.first(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The creator answers the join request dialog. */
    static void answerJoinRequest(int button) {
        // Checks the title, so only the "Join Request" dialog is answered and not another dialog
        // still showing.
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Join Request".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }
}
