/*
 * A Robolectric test of the ways joining a friends game is refused. A third player with an unknown
 * code gets "Game doesn't exist.". Once a second player has been accepted, the same third player
 * gets "Lobby is full.". After the creator starts the game, the third player gets "Game already in
 * progress.". Setup reuses the FriendsGameTest helpers.
 */
package com.melredex.melredex;

import android.content.DialogInterface;

import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.PlayWithFriendsActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melredex.melredex.FriendsGameTest.answerJoinRequest;
import static com.melredex.melredex.FriendsGameTest.enterCode;
import static com.melredex.melredex.StandIns.snackbar;
import static com.melredex.melredex.StandIns.text;

@RunWith(RobolectricTestRunner.class)
public class FriendsLobbyTest {
    @Test
    public void joiningRefusesUnknownCodesFullLobbiesAndStartedGames() throws Exception {
        MainActivity main = StandIns.startApp().get();
        PrefUtils.setLastNameUsed(main, "Alice");
        PlayWithFriendsActivity friends = FriendsGameTest.playWithFriends(main);
        GameActivity creator = FriendsGameTest.createGame(friends);
        StandIns.waitFor(() -> text(creator, R.id.lblInviteCode).matches("[A-Z0-9]{4}"));
        String code = text(creator, R.id.lblInviteCode);

        Online.switchToNewDevice(main, "Carol");
        GameActivity carol = FriendsGameTest.joinGame(friends);
        // Picks a code that differs from the real one; a real "ZZZZ" gives "YYYY".
        enterCode(carol, code.equals("ZZZZ") ? "YYYY" : "ZZZZ");
        StandIns.waitFor(() -> "Game doesn't exist.".equals(snackbar(carol)));

        Online.switchToNewDevice(main, "Bobby");
        GameActivity bobby = FriendsGameTest.joinGame(friends);
        enterCode(bobby, code);
        answerJoinRequest(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> text(bobby, R.id.name_opponent_lobby).equals("Alice"));

        // The lobby button reopens the code prompt for another attempt.
        carol.findViewById(R.id.btnLobby).performClick();
        enterCode(carol, code);
        StandIns.waitFor(() -> "Lobby is full.".equals(snackbar(carol)));

        // The creator starts the game; the first question title confirms it began before the last
        // join attempt.
        creator.findViewById(R.id.btnLobby).performClick();
        StandIns.waitFor(() -> "Question 1/10".contentEquals(creator.getTitle()));
        carol.findViewById(R.id.btnLobby).performClick();
        enterCode(carol, code);
        StandIns.waitFor(() -> "Game already in progress.".equals(snackbar(carol)));
    }
}
