/*
 * Holds app-wide state that screens share through getters and setters: the signed-in Play Games
 * player, the current opponent, the latest win count and whether ads are shown. It also holds one
 * Billing object, built when the application object is constructed. onCreate then registers a list
 * of test device ids with MobileAds and starts the ads SDK. Nothing here reads or checks the
 * stored values, so their meaning is up to the callers.
 */
package com.melredex.melredex.ui;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.games.Player;
import com.melredex.melredex.utils.Security;

import java.util.Arrays;
import java.util.List;

import org.solovyev.android.checkout.Billing;

/*
 * Application class for this app.Stores following Google Play
 * game services and Google play billing data
 * 
 * <ul><li>Google Play games player object
 * <li>Google Play games opponent object
 * <li>Latest win count
 * <li>Advertisement is displayed if true
 * <li>Google play billing object
 * </ul>
 */
public class QuizApplication extends MultiDexApplication {
    private Player mPlayer;
    private Player mOpponent;
    /**
     * Starts at -1 and stays there until setPlayWinCount is first called, so a count that was
     * never set differs from a real count of zero.
     */
    private int mPlayWinCount;
    /**
     * Starts true, so ads are shown unless a caller turns them off through setDisplayAds.
     */
    private boolean mDisplayAds;
    private final Billing mBilling;

    public QuizApplication() {
        mPlayer = null;
        mOpponent = null;
        mPlayWinCount = -1;
        mDisplayAds = true;

        // Created once in the constructor and kept final, so every caller of getBilling shares the
        // same Billing instance. The public key the library asks for is built by joining three
        // pieces from Security in start, middle, end order.
        mBilling = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return Security.getStartBit() + Security.getMiddleBit() + Security.getEndBit();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These ids are registered as test devices in the request configuration, which is set
        // before initialize is called so it already applies when the SDK starts.
        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB",
                "B1CEEC1E444244BC805801F9CEEF844F", "3E3E9800163FAC222DBE1B729DB6E37A",
                "04326BC7745DA43A147779FB93A6DE63",
                "1639259E34B86510526F0AD18CAE5F83", "89C2837630F0449EDA507CB4E7B84B4D", "77C35C99323C06FACA17821024D4C6CE",
                "F46C68B63C9CCA3F088253BF9BBDA446");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // The completion callback is empty, so startup neither waits for initialization nor reacts
        // to its status.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player mPlayer) {
        this.mPlayer = mPlayer;
    }

    public Player getOpponentPlayer() {
        return mOpponent;
    }

    public void setOpponentPlayer(Player mOpponent) {
        this.mOpponent = mOpponent;
    }

    public int getPlayWinCount() {
        return mPlayWinCount;
    }

    public void setPlayWinCount(int mPlayWinCount) {
        this.mPlayWinCount = mPlayWinCount;
    }

    public boolean displayAds() {
        return mDisplayAds;
    }

    public void setDisplayAds(boolean mDisplayAds) {
        this.mDisplayAds = mDisplayAds;
    }

    public Billing getBilling() {
        return mBilling;
    }
}
