// Stand-in for Play Games' LeaderboardScore (play-services-games): a player's raw score.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long mRawScore;

    public LeaderboardScore(long rawScore) {
        mRawScore = rawScore;
    }

    public long getRawScore() {
        return mRawScore;
    }
}
