// Stand-in for Play Games' LeaderboardsClient (play-services-games): the signed-in player's
// best score per leaderboard and time span (daily, weekly, all time) is kept on the device;
// the leaderboard screens are plain intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.TimeZone;

public class LeaderboardsClient {
    /** Action of the (plain) all-leaderboards screen intent. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    /** Action of the (plain) one-leaderboard screen intent, with the two extras below. */
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    public static final String EXTRA_TIME_SPAN = "com.google.android.gms.games.TIME_SPAN";

    private static final int[] SPANS = {
            LeaderboardVariant.TIME_SPAN_DAILY,
            LeaderboardVariant.TIME_SPAN_WEEKLY,
            LeaderboardVariant.TIME_SPAN_ALL_TIME};

    private final SharedPreferences mPrefs;
    private final String mPlayerId;

    LeaderboardsClient(SharedPreferences prefs, String playerId) {
        mPrefs = prefs;
        mPlayerId = playerId;
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        ScoreSubmissionData data = new ScoreSubmissionData();
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int span : SPANS) {
            Long best = best(leaderboardId, span);
            boolean newBest = best == null || score > best;
            if (newBest) {
                String key = key(leaderboardId, span);
                editor.putLong(key, score).putLong(key + "_period", period(span));
            }
            data.putScoreResult(span, new ScoreSubmissionData.Result(score, newBest));
        }
        editor.apply();
        return Tasks.forResult(data);
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int span, int leaderboardCollection) {
        Long best = best(leaderboardId, span);
        return Tasks.forResult(new AnnotatedData<>(best == null ? null : new LeaderboardScore(best)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_TIME_SPAN, timeSpan));
    }

    /** The kept best score of the span's current period (today, this week, ever), or null. */
    private Long best(String leaderboardId, int span) {
        String key = key(leaderboardId, span);
        if (!mPrefs.contains(key) || mPrefs.getLong(key + "_period", -1) != period(span)) {
            return null;
        }
        return mPrefs.getLong(key, 0);
    }

    private String key(String leaderboardId, int span) {
        return "score_" + mPlayerId + "_" + leaderboardId + "_" + span;
    }

    /** Number of the current day or week (weeks starting on Sunday) in local time; 0 for all time. */
    private static long period(int span) {
        long now = System.currentTimeMillis();
        long day = (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
        switch (span) {
            case LeaderboardVariant.TIME_SPAN_DAILY:
                return day;
            case LeaderboardVariant.TIME_SPAN_WEEKLY:
                return (day + 4) / 7; // day 0 (1 Jan 1970) was a Thursday
            default:
                return 0;
        }
    }
}
