/*
 * Robolectric tests of the main screen's navigation drawer. The sound row toggles the preference
 * and its icon while the drawer stays open. Each drawer item shows its fragment in content_frame,
 * and Suggest questions refuses an empty question and sends a written one as a mailto chooser.
 * Edit profile opens a cancelable avatar dialog. A second test checks that picking the shown item
 * keeps the same fragment, and that Back closes the drawer, then goes home, then finishes the
 * activity.
 */
package com.melredex.melredex;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.ui.AboutFragment;
import com.melredex.melredex.ui.AvatarDialog;
import com.melredex.melredex.ui.HomeFragment;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.StatsFragment;
import com.melredex.melredex.ui.SuggestQuestionsFragment;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = StandIns.startApp().get();
        NavigationView nav = activity.findViewById(R.id.nvView);

        // Sound: the row and its switch both toggle it and its icon; the drawer stays open
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        MenuItem sound = nav.getMenu().findItem(R.id.nav_sound_switch);
        // Acts as a tap on the row, which turns sound off.
        nav.getMenu().performIdentifierAction(R.id.nav_sound_switch, 0);
        assertFalse(PrefUtils.getSoundEnabled(activity));
        // The icon is identified by the drawable resource it was made from.
        assertEquals(R.drawable.ic_volume_off_black_24dp, shadowOf(sound.getIcon()).getCreatedFromResId());
        ((SwitchCompat) sound.getActionView()).performClick();
        assertTrue(PrefUtils.getSoundEnabled(activity));
        assertEquals(R.drawable.ic_volume_up_black_24dp, shadowOf(sound.getIcon()).getCreatedFromResId());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        StandIns.openDrawerItem(activity, R.id.nav_statistics);
        shown(activity, StatsFragment.class);
        StandIns.openDrawerItem(activity, R.id.nav_about);
        AboutFragment about = shown(activity, AboutFragment.class);
        // The visible texts of the About screen, in layout order.
        assertEquals("[Melredex Quiz, Version 1.5, Questions or feedback? Contact us at, " + Constants.CONTACT_EMAIL + "]",
                StandIns.visibleTexts(about.getView()).toString());

        // Suggest questions: an empty question is refused, a written one goes out by email
        StandIns.openDrawerItem(activity, R.id.nav_suggest);
        SuggestQuestionsFragment suggest = shown(activity, SuggestQuestionsFragment.class);
        // The question is empty, so sendSuggestion shows the snackbar and returns before starting
        // any activity.
        suggest.getView().findViewById(R.id.btnSendSuggestion).performClick();
        StandIns.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Please write a question first.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // No chooser was started, so email finds none and returns null.
        assertNull(email(activity));
        ((EditText) suggest.getView().findViewById(R.id.txtSuggestQuestion)).setText("Who won the 1998 World Cup?");
        ((EditText) suggest.getView().findViewById(R.id.txtSuggestCorrectAnswer)).setText("France");
        // Only the question and correct answer are filled in; the empty wrong answers still add
        // "Wrong answer n: " lines, so only the start of the body is compared.
        suggest.getView().findViewById(R.id.btnSendSuggestion).performClick();
        Intent email = email(activity);
        // The chooser wraps the ACTION_SENDTO intent, whose mailto data carries the contact
        // address.
        assertEquals(Uri.parse("mailto:" + Constants.CONTACT_EMAIL), email.getData());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Question: Who won the 1998 World Cup?\nCorrect answer: France\n"));

        StandIns.openDrawerItem(activity, R.id.nav_home);
        shown(activity, HomeFragment.class);

        // Edit profile opens the avatar dialog, which may be closed without choosing
        StandIns.openDrawerItem(activity, R.id.nav_edit_profile);
        // Avatar dialog is found by the fragment tag "dialog".
        DialogFragment profile = StandIns.dialogFragment(activity, "dialog");
        assertTrue(profile instanceof AvatarDialog);
        assertTrue(profile.isCancelable());
    }

    @Test
    public void backGoesHomeAndShownItemIsNotReopened() {
        MainActivity activity = StandIns.startApp().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        StandIns.openDrawerItem(activity, R.id.nav_about);
        AboutFragment about = shown(activity, AboutFragment.class);

        // Picking the shown item again keeps its screen
        StandIns.openDrawerItem(activity, R.id.nav_about);
        // executePendingTransactions returns false once nothing is pending, so the reselection has
        // settled.
        StandIns.waitFor(() -> !activity.getSupportFragmentManager().executePendingTransactions());
        // The same instance proves the fragment was not replaced.
        assertSame(about, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        // Back closes an open drawer first, then goes home from any item, then leaves
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // computeScroll moves the closing drawer forward until it reports closed.
        StandIns.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first Back only closed the drawer, and About is still shown.
        assertSame(about, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        activity.onBackPressed();
        // The second Back goes home without finishing the activity; from home, the third Back
        // finishes it.
        shown(activity, HomeFragment.class);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Waits until content_frame holds a fragment of the given type, then returns it cast to that
     * type.
     */
    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        StandIns.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** The email the app asked to send last, if any. */
    private static Intent email(MainActivity activity) {
        // Reads started activities in order and returns the intent inside the first chooser. Each
        // read removes that start from the queue, so starts that are not choosers are dropped and
        // a later call sees only newer starts.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        // Null when no chooser was started, as after the refused empty question.
        return null;
    }
}
