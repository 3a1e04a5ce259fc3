/*
 * Shows a dialog that simulates asking an opponent for a rematch, where a random number decides
 * the outcome instead of any reply. onCreateDialog reads the opponent and category from the
 * arguments set by newInstance and shows a contacting message. It then posts timed Runnables on
 * one Handler, and an accepted outcome chains into startRematch, which launches GameActivity with
 * the same opponent and category. The host Activity, captured in onAttach, must implement
 * RematchListener, because both outcomes cast to it to report the result. onDismiss removes every
 * pending Runnable so none runs after the dialog is gone.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.utils.Utils;

public class RematchDialog extends DialogFragment {
    private Handler mHandler;
    private int mCategoryId = 1;
    private int mOpponentDifficulty;
    private int mAvatarResourceId;
    private String mOpponentName;
    private Activity mActivity;
    private TextView mMessageLabel;
    private ProgressWheel mProgressWheel;

    /**
     * Stores the four values in the arguments Bundle under the keys that onCreateDialog reads
     * back, so they survive the fragment being recreated.
     */
    static RematchDialog newInstance(String opponentName, int opponentAvatarResourceId, int opponentDifficulty,
            int categoryId) {
        RematchDialog f = new RematchDialog();
        // Supply the opponent and category as arguments.
        Bundle args = new Bundle();
        args.putString("opponentName", opponentName);
        args.putInt("opponentAvatarResourceId", opponentAvatarResourceId);
        args.putInt("opponentDifficulty", opponentDifficulty);
        args.putInt("categoryId", categoryId);
        f.setArguments(args);

        return f;
    }

    public Runnable requestRematchTask = new Runnable() {
        public void run() {
            mMessageLabel.setText("Requesting rematch...");
        }
    };

    /**
     * Posted only when the random draw accepts. It then waits another 1500 ms before startRematch,
     * keeping the accepted message on screen before the game starts.
     */
    public Runnable rematchAcceptedTask = new Runnable() {
        public void run() {
            mMessageLabel.setText("Rematch accepted!");
            mHandler.postDelayed(startRematch, 1500);
        }
    };

    /**
     * Leaves the dialog open with the wheel hidden and relabels the Cancel button to Ok, whose
     * click still just dismisses. The listener is told false.
     */
    public Runnable rematchRejectedTask = new Runnable() {
        public void run() {
            mMessageLabel.setText("Rematch rejected.");
            mProgressWheel.setVisibility(View.GONE);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setText("Ok");
            ((RematchListener) mActivity).onFinishRematchRequest(false);
        }
    };

    /**
     * Puts the opponent, difficulty and category from the arguments into the game Intent with
     * GameType.MULTI, reports true to the listener and then dismisses. The dismiss reaches
     * onDismiss, which removes any remaining callbacks.
     */
    public Runnable startRematch = new Runnable() {
        public void run() {
            Intent gameIntent = new Intent(mActivity, GameActivity.class);
            gameIntent.putExtra("questionCount", Constants.QUESTION_COUNT); // Number of questions
            gameIntent.putExtra("opponentName", mOpponentName);
            gameIntent.putExtra("opponentAvatarResourceId", mAvatarResourceId);
            gameIntent.putExtra("opponentDifficulty", mOpponentDifficulty);
            gameIntent.putExtra("gameType", GameType.MULTI.name());
            gameIntent.putExtra("categoryId", mCategoryId); // Category Id
            // Slide-up activity transition
            Bundle options = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_in_up, R.anim.hold).toBundle();
            mActivity.startActivity(gameIntent, options);
            ((RematchListener) mActivity).onFinishRematchRequest(true);
            getDialog().dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys fall back to Unknown for the name and 0 for the other values. mActivity
        // must already be set by onAttach, because the builder and the inflater below use it.
        mOpponentName = getArguments().getString("opponentName", "Unknown");
        mAvatarResourceId = getArguments().getInt("opponentAvatarResourceId", 0);
        mOpponentDifficulty = getArguments().getInt("opponentDifficulty", 0);
        mCategoryId = getArguments().getInt("categoryId", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Get the layout inflater
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.fragment_rematch_dialog, null);
        mMessageLabel = rootView.findViewById(R.id.lblMessage);
        mProgressWheel = rootView.findViewById(R.id.progress_wheel);
        // Created here, so a handler exists only while a dialog does; onDismiss sets it back to
        // null.
        mHandler = new Handler();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(rootView);
        AlertDialog alertDialog = builder.create();
        // The Cancel color is set in the show listener because an AlertDialog's buttons can only
        // be fetched once it is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button cancelButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ContextCompat.getColor(mActivity, R.color.wrong_label));
                cancelButton.invalidate();
            }
        });
        mMessageLabel.setText("Contacting " + mOpponentName + "...");
        // Both delays count from this moment: the requesting text appears at 1500 ms, and the
        // outcome task is posted with a delay from Utils.randInt(3000, 4000).
        mHandler.postDelayed(requestRematchTask, 1500);
        // Accepts when Utils.randInt(1, 3) returns 2 or more and rejects otherwise, so only one of
        // the two outcome tasks is posted.
        if (Utils.randInt(1, 3) >= 2) {
            mHandler.postDelayed(rematchAcceptedTask, Utils.randInt(3000, 4000));
        }
        else {
            mHandler.postDelayed(rematchRejectedTask, Utils.randInt(3000, 4000));
        }
        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The check skips cleanup when no handler exists, for example after an earlier dismiss
        // already cleared it. Removing startRematch too stops a game from launching if the user
        // cancels during the 1500 ms pause after acceptance.
        if (mHandler != null) {
            mHandler.removeCallbacks(requestRematchTask);
            mHandler.removeCallbacks(rematchAcceptedTask);
            mHandler.removeCallbacks(rematchRejectedTask);
            mHandler.removeCallbacks(startRematch);
            mHandler.removeMessages(0);
            mHandler = null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only an Activity context is kept, and the dialog building and every task depend on
        // mActivity being set.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Implemented by the host Activity. success is true after the game is started and false after
     * a rejection, and cancelling the dialog does not call it.
     */
    public interface RematchListener {
        void onFinishRematchRequest(Boolean success);
    }

}
