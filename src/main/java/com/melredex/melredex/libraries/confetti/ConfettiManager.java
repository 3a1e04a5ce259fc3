package com.melredex.melredex.libraries.confetti;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.melredex.melredex.libraries.confetti.confetto.BitmapConfetto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Emits confetti from a {@link ConfettiSource} and animates them over a container.
 * The confetti are drawn by a view added to the container; a ValueAnimator moves them every frame.
 * <ul>
 * <li> An initial count of confetti appear when the animation starts
 * <li> More are emitted at the emission rate for the emission duration
 * <li> Each moves at a random velocity and rotates at a random rotational velocity
 * <li> Confetti that leave the bound are dropped
 * </ul>
 */
public class ConfettiManager {
    private final ConfettoGenerator mConfettoGenerator;
    private final ConfettiSource mConfettiSource;
    private final ViewGroup mParentView;
    private final ConfettiView mConfettiView;
    private final List<BitmapConfetto> mConfetti;
    private final Random mRandom;

    private int mNumInitialCount;
    private long mEmissionDuration;
    private float mEmissionRate;
    private float mVelocityX;
    private float mVelocityXDeviation;
    private float mVelocityY;
    private float mVelocityYDeviation;
    private float mRotationalVelocity;
    private float mRotationalVelocityDeviation;
    private Rect mBound;

    private ValueAnimator mAnimator;
    private Rect mActiveBound;
    private long mElapsedTime;
    private long mLastFrameTime;
    private int mNumEmitted;

    /**
     * Create a manager for confetti animated over a container
     *
     * @param context           - the context to create the confetti view with
     * @param confettoGenerator - provides each confetto
     * @param confettiSource    - the line along which the confetti appear
     * @param parentView        - the container the confetti are drawn over
     */
    public ConfettiManager(Context context, ConfettoGenerator confettoGenerator,
                           ConfettiSource confettiSource, ViewGroup parentView) {
        mConfettoGenerator = confettoGenerator;
        mConfettiSource = confettiSource;
        mParentView = parentView;
        mConfetti = new ArrayList<>();
        mConfettiView = new ConfettiView(context, mConfetti);
        mRandom = new Random();
    }

    /**
     * @param numInitialCount - the number of confetti emitted as soon as the animation starts
     * @return this manager
     */
    public ConfettiManager setNumInitialCount(int numInitialCount) {
        mNumInitialCount = numInitialCount;
        return this;
    }

    /**
     * @param emissionDuration - how long confetti are emitted, in milliseconds
     * @return this manager
     */
    public ConfettiManager setEmissionDuration(long emissionDuration) {
        mEmissionDuration = emissionDuration;
        return this;
    }

    /**
     * @param emissionRate - the number of confetti emitted per second
     * @return this manager
     */
    public ConfettiManager setEmissionRate(float emissionRate) {
        mEmissionRate = emissionRate;
        return this;
    }

    /**
     * @param mean      - the mean horizontal velocity, in pixels per second
     * @param deviation - how far a velocity may be from the mean
     * @return this manager
     */
    public ConfettiManager setVelocityX(float mean, float deviation) {
        mVelocityX = mean;
        mVelocityXDeviation = deviation;
        return this;
    }

    /**
     * @param mean      - the mean vertical velocity, in pixels per second
     * @param deviation - how far a velocity may be from the mean
     * @return this manager
     */
    public ConfettiManager setVelocityY(float mean, float deviation) {
        mVelocityY = mean;
        mVelocityYDeviation = deviation;
        return this;
    }

    /**
     * @param mean      - the mean rotational velocity, in degrees per second
     * @param deviation - how far a rotational velocity may be from the mean
     * @return this manager
     */
    public ConfettiManager setRotationalVelocity(float mean, float deviation) {
        mRotationalVelocity = mean;
        mRotationalVelocityDeviation = deviation;
        return this;
    }

    /**
     * @param touchEnabled - true to push confetti near a touch away from it (touches still reach the views below)
     * @return this manager
     */
    public ConfettiManager setTouchEnabled(boolean touchEnabled) {
        mConfettiView.setTouchEnabled(touchEnabled);
        return this;
    }

    /**
     * @param bound - the area the confetti live in; confetti that leave it are dropped.
     *              If not set, the size of the container when the animation starts is used.
     */
    public void setBound(Rect bound) {
        mBound = bound;
    }

    /**
     * Start the animation from the beginning, emitting the initial count of confetti
     *
     * @return this manager
     */
    public ConfettiManager animate() {
        stopAnimator();
        mConfetti.clear();
        if (mConfettiView.getParent() == null) {
            mParentView.addView(mConfettiView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mActiveBound = mBound != null ? mBound : new Rect(0, 0, mParentView.getWidth(), mParentView.getHeight());
        mElapsedTime = 0;
        mLastFrameTime = AnimationUtils.currentAnimationTimeMillis();
        mNumEmitted = 0;
        emit(mNumInitialCount);

        // The animator only provides the frames; the confetti keep their own time (see update).
        // It repeats forever rather than having a huge duration, as repeat times differ between versions.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                update();
            }
        });
        mAnimator.start();
        mConfettiView.invalidate();
        return this;
    }

    /**
     * Stop the animation, drop all confetti and remove the confetti view from the container
     */
    public void terminate() {
        stopAnimator();
        mConfetti.clear();
        mConfettiView.invalidate();
        // The view is removed on the next loop unless animate() has been called by then: removing it and
        // adding it straight back would make the container lay out again (and its layout listeners restart us).
        mParentView.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimator == null && mConfettiView.getParent() != null) {
                    ((ViewGroup) mConfettiView.getParent()).removeView(mConfettiView);
                }
            }
        });
    }

    /**
     * Pause the animation, leaving the confetti where they are
     */
    public void pauseAnimations() {
        if (mAnimator != null) {
            mAnimator.pause();
        }
    }

    /**
     * Continue a paused animation from where it stopped
     */
    public void resumeAnimations() {
        if (mAnimator != null && mAnimator.isPaused()) {
            mLastFrameTime = AnimationUtils.currentAnimationTimeMillis();      // The paused time does not count
            mAnimator.resume();
        }
    }

    /**
     * Move the confetti by the time since the last frame, drop those that left the bound and emit
     * new ones as the emission rate asks
     */
    private void update() {
        long frameTime = AnimationUtils.currentAnimationTimeMillis();
        long frameDuration = Math.max(0, frameTime - mLastFrameTime);
        mLastFrameTime = frameTime;
        mElapsedTime += frameDuration;
        float seconds = frameDuration / 1000f;

        Iterator<BitmapConfetto> iterator = mConfetti.iterator();
        while (iterator.hasNext()) {
            BitmapConfetto confetto = iterator.next();
            confetto.move(seconds);
            if (confetto.hasLeft(mActiveBound)) {
                iterator.remove();
            }
        }

        long emissionTime = Math.min(mElapsedTime, mEmissionDuration);
        int numDue = (int) (mEmissionRate * emissionTime / 1000f);
        if (numDue > mNumEmitted) {
            emit(numDue - mNumEmitted);
            mNumEmitted = numDue;
        }

        if (mElapsedTime >= mEmissionDuration && mConfetti.isEmpty()) {
            stopAnimator();     // Nothing left to emit or draw
        }
        mConfettiView.invalidate();
    }

    /**
     * Add confetti at random points of the source
     *
     * @param count - the number of confetti to add; null ones from the generator are skipped
     */
    private void emit(int count) {
        for (int i = 0; i < count; i++) {
            BitmapConfetto confetto = mConfettoGenerator.generateConfetto(mRandom);
            if (confetto == null) {
                continue;
            }
            float[] point = mConfettiSource.randomPoint(mRandom);
            confetto.start(point[0], point[1],
                    randomAround(mVelocityX, mVelocityXDeviation),
                    randomAround(mVelocityY, mVelocityYDeviation),
                    randomAround(mRotationalVelocity, mRotationalVelocityDeviation));
            mConfetti.add(confetto);
        }
    }

    /**
     * @param mean      - the middle of the range
     * @param deviation - the distance from the middle to either end of the range
     * @return a random value between mean - deviation and mean + deviation
     */
    private float randomAround(float mean, float deviation) {
        return mean + deviation * (2 * mRandom.nextFloat() - 1);
    }

    /**
     * Stop the animator if there is one
     */
    private void stopAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
