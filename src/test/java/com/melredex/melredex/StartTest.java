package com.melredex.melredex;

import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.melredex.melredex.ui.HomeFragment;
import com.melredex.melredex.ui.MainActivity;
import com.melredex.melredex.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensHomeScreenAndRegistersDevice() {
        MainActivity activity = StandIns.startApp().get();

        assertTrue(PrefUtils.getDeviceId(activity) > 0);
        assertNotNull(PrefUtils.getToken(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        System.out.println(StandIns.visibleTexts(activity.findViewById(R.id.content_frame)));
        NavigationView drawer = activity.findViewById(R.id.nvView);
        assertNotNull(drawer.getHeaderView(0).findViewById(R.id.drawer_avatar));
        ViewGroup confetti = activity.findViewById(R.id.confetti_container);
        System.out.println("confetti children " + confetti.getChildCount());
    }
}
