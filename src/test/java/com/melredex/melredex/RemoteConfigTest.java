/*
 * Checks that the API and multiplayer URLs stored in preferences come from the remote values,
 * which StandIns.servers() supplies through system properties. Without those properties, the app's
 * built-in URLs replace whatever was stored before.
 */
package com.melredex.melredex;

import android.content.Intent;

import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;

import static org.junit.Assert.*;

/** Remote config sets the API and multiplayer URLs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void remoteConfigSetsServerUrls() {
        // servers() also sets the api_url and multiplayer_url properties that the app reads as
        // remote values.
        Servers servers = StandIns.servers();
        MainActivity activity = StandIns.startApp().get();
        assertEquals(servers.apiUrl, PrefUtils.getApiUrl(activity));
        assertEquals(servers.multiplayerUrl, PrefUtils.getMultiplayerUrl(activity));
    }

    @Test
    public void withoutRemoteValuesTheInAppDefaultsHold() {
        // The stale URL lets the wait below tell when the app has written its own value.
        PrefUtils.setApiUrl(RuntimeEnvironment.getApplication(), "http://stale.example/api");
        // Clearing both properties leaves the app with no remote values.
        System.clearProperty("api_url");
        System.clearProperty("multiplayer_url");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // The values are fetched and stored after launch, so the test waits instead of reading
            // them at once.
            StandIns.waitFor(() -> !PrefUtils.getApiUrl(activity).startsWith("http://stale"));
            assertEquals("https://quiz-backend.example/api", PrefUtils.getApiUrl(activity));
            assertEquals("https://quiz-backend.example:8080", PrefUtils.getMultiplayerUrl(activity));
        } finally {
            // Restores the properties, so later tests in the same process get the servers' URLs.
            StandIns.servers(); // sets them again
        }
    }
}
