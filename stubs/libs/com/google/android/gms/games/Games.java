// Stand-in for Play Games' Games entry point (play-services-games): the signed-in player's
// achievements and leaderboard scores are kept on the device, per account, in this
// stand-in's own SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Games {
    private static final String PREFS = "play_games_stand_in";

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(prefs(context), playerId(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(prefs(context), playerId(account));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(prefs(context), account);
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stable player id for an account name. */
    static String playerId(GoogleSignInAccount account) {
        byte[] name = account.getEmail().getBytes(StandardCharsets.UTF_8);
        return "g" + (UUID.nameUUIDFromBytes(name).getMostSignificantBits() & Long.MAX_VALUE);
    }

    static Uri iconImageUri(String playerId) {
        return Uri.parse("content://com.google.android.gms.games/players/" + playerId + "/icon");
    }
}
