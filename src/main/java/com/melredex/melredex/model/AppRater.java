/*
 * Decides on each call to launch whether to ask the player to rate the app, using a show flag, a
 * launch count and a start date kept through PrefUtils. The start date is recorded the first time
 * it is found unset. The dialog is shown only once both the launch and day thresholds are passed.
 * Each dialog button then updates those stored values, so they control whether and when launch
 * asks again.
 */
package com.melredex.melredex.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.melredex.melredex.R;
import com.melredex.melredex.utils.PrefUtils;

/**
 * Asks the player to rate the app once it has been launched often enough over a few days.
 * "Later" starts the wait again, "No, thanks" stops asking for good.
 */
public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void launch(Context context) {
        // The flag is turned off by both "Rate" and "No, thanks", so after either choice this
        // returns at once on every later launch.
        if (!PrefUtils.getShowRater(context)) {
            return;
        }

        long lastLaunchDate = PrefUtils.getRaterLastLaunchDate(context);
        // A stored date of 0 means no date has been recorded yet, so the wait starts from now and
        // the dialog cannot show on this launch.
        if (lastLaunchDate == 0) {
            lastLaunchDate = System.currentTimeMillis();
            PrefUtils.setRaterLastLaunchDate(lastLaunchDate, context);
        }

        // The launch count is only read here, never changed. The day threshold is 3 × 24 × 60 × 60
        // × 1000 = 259,200,000 ms, kept in long arithmetic by the 24L. For example, with 7
        // launches and a date 2 days ago, the time check fails.
        if (PrefUtils.getAppLaunchCount(context) >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= lastLaunchDate + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context);
        }
    }

    private static void showRateDialog(final Context context) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy playing " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turned off before the store is opened, so the prompt stops even if
                        // starting the activity fails.
                        PrefUtils.setShowRater(false, context);
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Moving the date to now restarts the day wait; the launch count is left
                        // as is here.
                        PrefUtils.setRaterLastLaunchDate(System.currentTimeMillis(), context);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.setShowRater(false, context);
                    }
                })
                .show();
    }
}
