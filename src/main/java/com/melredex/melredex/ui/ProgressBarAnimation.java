/*
 * Animates a ProgressBar's progress from one value to another and can be paused and resumed
 * mid-run. Pausing pushes the animation's start time forward on every frame, so the elapsed time,
 * and with it the drawn progress, stays fixed until resume.
 */
package com.melredex.melredex.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;


    ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outtransformation) {
        // A zero mElapsedAtPause marks a fresh pause, so the elapsed time is captured only on the
        // first paused frame.
        if(mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - this.getStartTime();
        }
        if(mPaused)
            setStartTime(currentTime - mElapsedAtPause);
        return super.getTransformation(currentTime, outtransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear between from and to: from 20 to 80 at 0.5 gives 50, and the int cast drops any
        // fraction.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }
}
