package com.melredex.melredex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.NewGameDialog;
import com.melredex.melredex.ui.PlayWithFriendsActivity;
import com.melredex.melredex.utils.NamesHelper;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The avatar dialog picks an avatar and a name; the drawer header and friends screen show them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void firstNewGamePicksAvatarAndNameShownInDrawerAndFriendsScreen() {
        MainActivity activity = StandIns.startApp().get();
        View header = ((NavigationView) activity.findViewById(R.id.nvView)).getHeaderView(0);
        assertEquals(View.GONE, header.findViewById(R.id.headerText).getVisibility());

        // No name yet: New Game opens the avatar dialog first
        activity.findViewById(R.id.btnNewGame).performClick();
        Dialog dialog = StandIns.dialogFragment(activity, "dialog").getDialog();
        GridView grid = dialog.findViewById(R.id.gvAvatars);
        StandIns.waitFor(() -> grid.getChildCount() > 3); // avatars load in the background
        assertEquals(8, grid.getCount());
        String avatar = shown(grid.getChildAt(3).findViewById(R.id.avatar_image));
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(avatar, activity.getResources().getResourceEntryName(PrefUtils.getAvatarResourceId(activity)));
        assertEquals(avatar, shown(dialog.findViewById(R.id.avatar)));

        // A blank name is refused, a valid one kept
        String generated = PrefUtils.getLastNameUsed(activity);
        assertTrue(generated.startsWith("Player"));
        enterName(dialog, "   ");
        assertEquals("Invalid name.", StandIns.texts(ShadowDialog.getLatestDialog()).get(0));
        assertEquals(generated, PrefUtils.getLastNameUsed(activity));
        enterName(dialog, "Dana");
        assertEquals("Dana", PrefUtils.getLastNameUsed(activity));
        assertEquals("Dana", ((TextView) dialog.findViewById(R.id.name)).getText().toString());

        // Done goes on to the new game dialog; the drawer header shows the profile
        dialog.findViewById(R.id.btnDone).performClick();
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewGameDialog);
        assertEquals("Dana", ((TextView) header.findViewById(R.id.headerText)).getText().toString());
        assertEquals(avatar, shown(header.findViewById(R.id.drawer_avatar)));
        Dialog newGame = StandIns.dialogFragment(activity, "dialog").getDialog();
        newGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);

        // The header's avatar opens the dialog again, with the profile
        header.findViewById(R.id.ripple_avatar).performClick();
        Dialog again = StandIns.dialogFragment(activity, "dialog").getDialog();
        assertEquals("Dana", ((TextView) again.findViewById(R.id.name)).getText().toString());
        assertEquals(avatar, shown(again.findViewById(R.id.avatar)));
        again.findViewById(R.id.btnDone).performClick();

        // The friends screen shows them too
        activity.findViewById(R.id.btnPlayWithFriends).performClick();
        PlayWithFriendsActivity friends = StandIns.follow(activity, PlayWithFriendsActivity.class).get();
        assertEquals("Dana", ((TextView) friends.findViewById(R.id.name)).getText().toString());
        assertEquals(avatar, shown(friends.findViewById(R.id.avatar)));
    }

    @Test
    public void namesAreCheckedAndCleanedAsTheAppNeeds() {
        for (String valid : new String[] {"Dana", " Dana ", "Zoë O'Neil-Åberg", "12345678901234567890",
                "  12345678901234567890  ", "\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0"}) {
            assertTrue(valid, NamesHelper.isValidName(valid));
        }
        for (String invalid : new String[] {null, "", "   ", "123456789012345678901", "Da\nna", "Da\tna", "Da\u0000na",
                "\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0\uD83C\uDFC0"}) {
            assertFalse(String.valueOf(invalid), NamesHelper.isValidName(invalid));
        }
        assertEquals("Dana van Dijk", NamesHelper.cleanName("  Dana   van\t Dijk "));
        assertEquals("", NamesHelper.cleanName(null));
    }

    /** Clicks the edit-name button, types the name and submits it. */
    private static void enterName(Dialog avatarDialog, String name) {
        avatarDialog.findViewById(R.id.btnEditName).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.getWindow().getDecorView().findFocus()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> !nameDialog.isShowing());
    }

    /** The name of the (scaled) drawable the image view shows. */
    private static String shown(ImageView view) {
        String description = shadowOf(((RoundedDrawable) view.getDrawable()).getSourceBitmap()).getDescription();
        return description.replaceFirst("(?s).*:drawable/(\\w+).*", "$1");
    }
}
