package com.melredex.melredex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PlayStore;
import stubs.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start command share: the stand-in servers (started once), the settings
 * that point the app at them, the Play store stand-in, and ways to drive the app's main looper
 * while the servers answer in real time.
 */
public final class StandIns {
    private static Servers servers;

    public static synchronized Servers servers() {
        if (servers == null) {
            try {
                servers = Servers.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Remote config reads these system properties over its defaults
        System.setProperty("api_url", servers.apiUrl);
        System.setProperty("multiplayer_url", servers.multiplayerUrl);
        return servers;
    }

    /** Starts the app as its launcher does and waits until the device is registered. */
    public static ActivityController<MainActivity> startApp(Intent intent) {
        servers();
        PlayStore.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> PrefUtils.getDeviceId(controller.get()) > 0);
        return controller;
    }

    public static ActivityController<MainActivity> startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the activity that the given one started last, the way the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main looper. */
    public static void pass(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the drawer, picks the item and lets the drawer close, which opens the item. The test
     * host draws no frames, so the drawer's slide is moved on as drawing would (computeScroll).
     */
    public static void openDrawerItem(AppCompatActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(itemId, 0);
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    /** The dialog fragment with the given tag, once it shows. */
    public static DialogFragment dialogFragment(AppCompatActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts a dialog shows. */
    public static List<String> texts(Dialog dialog) {
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The texts of the visible text views below the given view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
