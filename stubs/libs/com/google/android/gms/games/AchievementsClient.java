// Stand-in for Play Games' AchievementsClient (play-services-games): unlocks and increments
// are kept on the device for the signed-in player; the achievements screen is a plain intent.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    /** Action of the (plain) achievements screen intent. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final SharedPreferences mPrefs;
    private final String mPlayerId;

    AchievementsClient(SharedPreferences prefs, String playerId) {
        mPrefs = prefs;
        mPlayerId = playerId;
    }

    public void unlock(String id) {
        mPrefs.edit().putBoolean(key(id) + "_unlocked", true).apply();
    }

    public void increment(String id, int numSteps) {
        String key = key(id) + "_steps";
        mPrefs.edit().putInt(key, mPrefs.getInt(key, 0) + numSteps).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    private String key(String id) {
        return "achievement_" + mPlayerId + "_" + id;
    }
}
