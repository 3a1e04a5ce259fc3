package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melredex.melredex.R;
import com.melredex.melredex.utils.Utils;

/**
 * This class displays the player's scores on the Google Play Games leaderboards
 * <ul>
 * <li> High score
 * <li> Survival
 * <li> Wins
 * </ul>
 * When the player is not signed in, a sign in button is shown instead.
 */
public class StatsGooglePlayFragment extends Fragment {
    protected Activity mActivity;
    private View mLayoutStats;
    private View mLayoutSignIn;
    private TextView mLblHighScore;
    private TextView mLblSurvival;
    private TextView mLblWins;

    public StatsGooglePlayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StatsGooglePlayFragment.
     */
    public static StatsGooglePlayFragment newInstance() {
        return new StatsGooglePlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stats_google_play, container, false);
        mLayoutStats = rootView.findViewById(R.id.layoutGooglePlayStats);
        mLayoutSignIn = rootView.findViewById(R.id.layoutGooglePlaySignIn);
        mLblHighScore = rootView.findViewById(R.id.lblGooglePlayHighScore);
        mLblSurvival = rootView.findViewById(R.id.lblGooglePlaySurvival);
        mLblWins = rootView.findViewById(R.id.lblGooglePlayWins);

        rootView.findViewById(R.id.btnGooglePlaySignIn).setOnClickListener(new View.OnClickListener() {
            /**
             * Start the sign in intent
             * @param view - the view responsible for the callback
             */
            @Override
            public void onClick(View view) {
                ((ToolbarActivity) mActivity).startSignInIntent();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Refresh the scores whenever the fragment is shown again (e.g. after signing in)
     */
    @Override
    public void onResume() {
        super.onResume();
        prepareStats();
    }

    /**
     * Show the sign in button, or load the leaderboard scores of the signed in player
     */
    private void prepareStats() {
        if (GoogleSignIn.getLastSignedInAccount(mActivity) == null) {
            mLayoutStats.setVisibility(View.GONE);
            mLayoutSignIn.setVisibility(View.VISIBLE);
            return;
        }
        mLayoutSignIn.setVisibility(View.GONE);
        mLayoutStats.setVisibility(View.VISIBLE);
        loadScore(R.string.leaderboard_highscore, mLblHighScore);
        loadScore(R.string.leaderboard_survival, mLblSurvival);
        loadScore(R.string.leaderboard_wins, mLblWins);
    }

    /**
     * Load the player's all time public score on a leaderboard and show it, or "-" if there is none
     *
     * @param leaderboardId - the string resource of the leaderboard id
     * @param label         - the label to show the score in
     */
    private void loadScore(int leaderboardId, final TextView label) {
        Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .loadCurrentPlayerLeaderboardScore(getString(leaderboardId),
                        LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(mActivity, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> data) {
                        label.setText(Utils.isScoreResultValid(data) ? String.valueOf(data.get().getRawScore()) : "-");
                    }
                });
    }
}
