package com.melredex.melredex;

import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app in its host, Robolectric, against the stand-in
 * servers and prints what the home screen shows. Not a test; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = StandIns.startApp().get();
        System.out.println("API server: " + StandIns.servers().apiUrl);
        System.out.println("Multiplayer server: " + StandIns.servers().multiplayerUrl);
        System.out.println("Registered device " + PrefUtils.getDeviceId(activity));
        System.out.println("Home screen of " + activity.getTitle() + ":");
        for (String text : StandIns.visibleTexts(activity.findViewById(R.id.content_frame))) {
            System.out.println("  " + text);
        }
    }
}
