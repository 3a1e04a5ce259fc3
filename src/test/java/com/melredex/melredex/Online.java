package com.melredex.melredex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melredex.melredex.ui.GameActivity;
import com.melredex.melredex.ui.SummaryActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the online tests share: a second device in the same process, playing two clients, reading the screens. */
final class Online {
    private static final int[] INDICATORS = {R.id.opponentIndicatorA, R.id.opponentIndicatorB, R.id.opponentIndicatorC, R.id.opponentIndicatorD};

    private Online() {
    }


    /** Registers another device with the API stand-in and makes it, with the name, the one the app uses next. */
    static void switchToNewDevice(Activity activity, String name) throws Exception {
        String[] device = newDevice(name);
        PrefUtils.setDeviceId(Integer.parseInt(device[0]), activity);
        PrefUtils.setToken(device[1], activity);
        PrefUtils.setLastNameUsed(activity, name);
    }

    /** Registers another device with the API stand-in: {deviceId, token, name}. */
    static String[] newDevice(String name) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIns.servers().apiUrl + "/v1/devices").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"deviceId\":\"\",\"token\":\"\"}".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject data = new JsonParser().parse(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
        return new String[]{data.get("deviceId").getAsString(), data.get("token").getAsString(), name};
    }

    /** Both answer all ten questions; each sees the same question, the other's answer and the same scores. */
    static void playTen(GameActivity one, GameActivity two) {
        for (int n = 1; n <= 10; n++) {
            String title = "Question " + n + "/10";
            StandIns.waitFor(() -> title.contentEquals(one.getTitle()) && title.contentEquals(two.getTitle()));
            assertEquals(question(one), question(two));
            int first = answer(one, n % 4);
            int second = answer(two, (n + 1) % 4);
            StandIns.waitFor(() -> indicator(one) >= 0 && indicator(two) >= 0);
            assertEquals(StandIns.text(two, StandIns.ANSWER_LABELS[second]), StandIns.text(one, StandIns.ANSWER_LABELS[indicator(one)]));
            assertEquals(StandIns.text(one, StandIns.ANSWER_LABELS[first]), StandIns.text(two, StandIns.ANSWER_LABELS[indicator(two)]));
            StandIns.waitFor(() -> StandIns.text(one, R.id.lblYouScore).equals(StandIns.text(two, R.id.lblOpponentScore))
                    && StandIns.text(one, R.id.lblOpponentScore).equals(StandIns.text(two, R.id.lblYouScore)));
        }
        StandIns.waitFor(() -> one.isFinishing() && two.isFinishing());
    }

    /** Both summaries show the same two scores, each from its own side. */
    static void assertMirroredSummaries(GameActivity one, GameActivity two) {
        SummaryActivity first = StandIns.follow(one, SummaryActivity.class).get();
        SummaryActivity second = StandIns.follow(two, SummaryActivity.class).get();
        assertEquals(StandIns.text(first, R.id.lblYouFinalScore), StandIns.text(second, R.id.lblOpponentFinalScore));
        assertEquals(StandIns.text(first, R.id.lblOpponentFinalScore), StandIns.text(second, R.id.lblYouFinalScore));
        assertEquals(StandIns.text(first, R.id.lblYouCorrect), StandIns.text(second, R.id.lblOpponentCorrect));
        assertEquals(StandIns.text(first, R.id.lblOpponentCorrect), StandIns.text(second, R.id.lblYouCorrect));
    }

    private static String question(GameActivity game) {
        return StandIns.text(game, R.id.lblQuestion) + StandIns.text(game, R.id.lblImageQuestion);
    }

    /** Clicks the given answer (or the next real one) once the question takes answers. */
    static int answer(GameActivity game, int index) {
        int i = index;
        while (StandIns.text(game, StandIns.ANSWER_LABELS[i]).equals("-")) {
            i = (i + 1) % 4;
        }
        int choice = i;
        StandIns.waitFor(() -> {
            game.findViewById(StandIns.ANSWER_BUTTONS[choice]).performClick();
            return game.findViewById(R.id.lblResult).getVisibility() == View.VISIBLE;
        });
        return choice;
    }

    static int indicator(GameActivity game) {
        for (int i = 0; i < 4; i++) {
            if (game.findViewById(INDICATORS[i]).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }



    /** The first view of the type below the given one. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }


    /** Waits with the main looper's clock moving at about real speed (for what must come before a timeout). */
    static void waitSlowly(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
