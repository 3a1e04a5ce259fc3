package com.melredex.melredex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.ui.NewGameDialog;
import com.melredex.melredex.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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

    /** Taps a drawer item: the app opens it once the drawer has closed (its animation ended at once). */
    public static void drawerItem(Activity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        pass(Duration.ofMillis(100));
    }

    /** The text of the Snackbar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Plays a game from the home screen: New Game (unless its dialog shows), the first sport, the game type, Play. */
    public static ActivityController<GameActivity> newGame(MainActivity main, int gameTypeButton) {
        if (!(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewGameDialog)) {
            main.findViewById(R.id.btnNewGame).performClick();
        }
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewGameDialog);
        android.app.Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        android.widget.GridView categories = dialog.findViewById(R.id.gvCategoryList);
        categories.performItemClick(categories, 1, 1);
        dialog.findViewById(gameTypeButton).performClick();
        dialog.findViewById(R.id.btnPlay).performClick();
        return follow(main, GameActivity.class);
    }

    private static final int[] ANSWER_BUTTONS = {R.id.btnAnswerA, R.id.btnAnswerB, R.id.btnAnswerC, R.id.btnAnswerD};
    private static final int[] ANSWER_LABELS = {R.id.lblAnswerA, R.id.lblAnswerB, R.id.lblAnswerC, R.id.lblAnswerD};
    private static Map<String, String> rightAnswers;

    /** Answers the question on screen, right or wrong (as the stand-in bank says), once it takes answers. */
    public static void answer(GameActivity game, boolean right) {
        View result = game.findViewById(R.id.lblResult);
        waitFor(() -> game.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE && result.getVisibility() != View.VISIBLE);
        String question = text(game, R.id.lblQuestion).isEmpty() ? text(game, R.id.lblImageQuestion) : text(game, R.id.lblQuestion);
        String rightAnswer = rightAnswers().get(question);
        int pick = 0;
        while (right != text(game, ANSWER_LABELS[pick]).equals(rightAnswer) || text(game, ANSWER_LABELS[pick]).equals("-")) {
            pick++;
        }
        View button = game.findViewById(ANSWER_BUTTONS[pick]);
        waitFor(() -> {
            button.performClick();
            return result.getVisibility() == View.VISIBLE;
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static synchronized Map<String, String> rightAnswers() {
        if (rightAnswers == null) {
            rightAnswers = new HashMap<>();
            JsonObject bank = new JsonParser().parse(new InputStreamReader(
                    StandIns.class.getResourceAsStream("/questions.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : bank.getAsJsonArray("questions")) {
                JsonObject question = element.getAsJsonObject();
                for (JsonElement answer : question.getAsJsonArray("answers")) {
                    if (answer.getAsJsonObject().get("answerId").equals(question.get("answerId"))) {
                        rightAnswers.put(question.get("questionText").getAsString(), answer.getAsJsonObject().get("answerText").getAsString());
                    }
                }
            }
        }
        return rightAnswers;
    }
}
