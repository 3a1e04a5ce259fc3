package com.melredex.melredex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.ui.AvatarDialog;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.NewGameDialog;
import com.melredex.melredex.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        // Frames follow the looper's clock, as on a device: an animation that never ends
        // (a paused timer bar) runs once per frame instead of racing the clock ahead
        ShadowChoreographer.setPaused(true);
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
        // The system hands the intent over as a parcel
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            keepWaitingSnackbar();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        keepWaitingSnackbar();
    }

    /** Lets the given time pass on the main looper, a frame's worth at a time. */
    public static void pass(Duration duration) {
        for (long passed = 0; passed < duration.toMillis(); passed += 16) {
            keepWaitingSnackbar();
            ShadowLooper.idleMainLooper(Math.min(16, duration.toMillis() - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        keepWaitingSnackbar();
    }

    private static Object waitingSnackbar;

    /**
     * Material's SnackbarManager keeps a Snackbar that waits for the one showing to slide out by a
     * weak reference alone. This JVM collects garbage often enough to drop it in those 250 ms, and
     * its message then never shows; so the host keeps it until it shows.
     */
    private static void keepWaitingSnackbar() {
        try {
            Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            Method instance = manager.getDeclaredMethod("getInstance");
            Field next = manager.getDeclaredField("nextSnackbar");
            instance.setAccessible(true);
            next.setAccessible(true);
            Object record = next.get(instance.invoke(null));
            if (record == null) {
                waitingSnackbar = null;
                return;
            }
            Field callback = record.getClass().getDeclaredField("callback");
            callback.setAccessible(true);
            waitingSnackbar = ((Reference<?>) callback.get(record)).get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** The text of the Snackbar the activity shows last, or null. */
    public static String snackbar(Activity activity) {
        View view = findLast(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static View findLast(View view, int id) {
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = findLast(((ViewGroup) view).getChildAt(i), id);
                if (child != null) found = child;
            }
        }
        return found;
    }

    // ---- Games

    public static final int[] ANSWER_BUTTONS = {R.id.btnAnswerA, R.id.btnAnswerB, R.id.btnAnswerC, R.id.btnAnswerD};
    public static final int[] ANSWER_LABELS = {R.id.lblAnswerA, R.id.lblAnswerB, R.id.lblAnswerC, R.id.lblAnswerD};
    private static Map<String, JsonObject> questions;

    /** Home screen: New Game (unless its dialog shows; past the first-time profile dialog), category, game type, Play. */
    public static GameActivity newGame(MainActivity main, Category category, int gameTypeButton) {
        if (!(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewGameDialog)) {
            main.findViewById(R.id.btnNewGame).performClick();
        }
        waitFor(() -> dialogView(main) != null);
        if (main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AvatarDialog) {
            View avatar = dialogView(main);
            avatar.findViewById(R.id.btnDone).performClick();
            waitFor(() -> dialogView(main) != null && dialogView(main) != avatar);
        }
        View dialog = dialogView(main);
        ((GridView) dialog.findViewById(R.id.gvCategoryList)).performItemClick(null, category.ordinal(), 0);
        dialog.findViewById(gameTypeButton).performClick();
        dialog.findViewById(R.id.btnPlay).performClick();
        return follow(main, GameActivity.class).get();
    }

    private static View dialogView(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null || f.isRemoving() ? null : f.getView();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The question shown, as the question bank holds it (id, answerId, answers). */
    public static JsonObject question(Activity game) {
        if (questions == null) {
            questions = new HashMap<>();
            JsonObject bank = new JsonParser().parse(new InputStreamReader(
                    StandIns.class.getResourceAsStream("/questions.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement q : bank.getAsJsonArray("questions")) {
                questions.put(q.getAsJsonObject().get("questionText").getAsString(), q.getAsJsonObject());
            }
        }
        boolean image = game.findViewById(R.id.lblImageQuestion).getVisibility() == View.VISIBLE;
        return questions.get(text(game, image ? R.id.lblImageQuestion : R.id.lblQuestion));
    }

    public static String correctAnswer(JsonObject question) {
        for (JsonElement a : question.getAsJsonArray("answers")) {
            if (a.getAsJsonObject().get("answerId").getAsInt() == question.get("answerId").getAsInt()) {
                return a.getAsJsonObject().get("answerText").getAsString();
            }
        }
        throw new AssertionError("No correct answer");
    }

    /** Waits until a new question has slid in and can be answered. */
    public static void nextQuestion(Activity game) {
        waitFor(() -> game.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE
                && game.findViewById(R.id.lblResult).getVisibility() != View.VISIBLE
                && game.findViewById(R.id.layoutAnswerD).getTranslationX() == 0);
    }

    /** Waits for the next question and clicks its correct answer, or else a wrong one still shown; returns the index. */
    public static int answer(Activity game, boolean correct) {
        nextQuestion(game);
        int[] clicked = {-1};
        waitFor(() -> {
            String right = correctAnswer(question(game));
            for (int i = 0; i < 4; i++) {
                String label = text(game, ANSWER_LABELS[i]);
                if (label.equals(right) == correct && !label.isEmpty() && !label.equals("-")) {
                    clicked[0] = i;
                    game.findViewById(ANSWER_BUTTONS[i]).performClick();
                    break;
                }
            }
            return game.findViewById(R.id.lblResult).getVisibility() == View.VISIBLE;
        });
        return clicked[0];
    }
}
