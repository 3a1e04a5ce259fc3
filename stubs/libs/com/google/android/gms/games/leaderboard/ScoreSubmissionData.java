// Stand-in for Play Games' ScoreSubmissionData (play-services-games): for each time span, the
// submitted score and whether it is the player's new best.
package com.google.android.gms.games.leaderboard;

import android.util.SparseArray;

public final class ScoreSubmissionData {
    private final SparseArray<Result> mResults = new SparseArray<>();

    public ScoreSubmissionData() {
    }

    public void putScoreResult(int timeSpan, Result result) {
        mResults.put(timeSpan, result);
    }

    public Result getScoreResult(int timeSpan) {
        return mResults.get(timeSpan);
    }

    public static final class Result {
        public final long rawScore;
        public final boolean newBest;

        public Result(long rawScore, boolean newBest) {
            this.rawScore = rawScore;
            this.newBest = newBest;
        }
    }
}
