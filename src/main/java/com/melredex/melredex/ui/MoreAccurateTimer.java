/*
 * Countdown timer driven by a Handler on the thread that constructs it: onTick gets the remaining
 * milliseconds and onFinish runs once the stop time passes. start fixes the stop time and the
 * first tick time and posts one message. Each handled message schedules the next one on a grid of
 * whole intervals from the start, so slow onTick calls skip ticks instead of making them drift.
 * cancel removes pending messages and sets a flag the handler checks.
 */
package com.melredex.melredex.ui;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public abstract class MoreAccurateTimer {

    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;

    private long mStopTimeInFuture;
    private boolean mIsCancelled;

    private long mNextTime;

    private Handler mHandler = new MyHandler(this);

    /**
     * Holds the timer weakly so a pending message does not keep it reachable; once the timer is
     * collected, messages do nothing.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MoreAccurateTimer> classReference;

        MyHandler(MoreAccurateTimer classInstance) {
            classReference = new WeakReference<>(classInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            MoreAccurateTimer classInstance = classReference.get();
            if (classInstance == null) {
                return;
            }

            if (classInstance.mIsCancelled) {
                removeMessages(MSG);
                return;
            }

            synchronized (classReference) {
                // Measured with uptimeMillis, the same clock sendMessageAtTime uses.
                final long millisLeft = classInstance.mStopTimeInFuture - SystemClock.uptimeMillis();
                if (millisLeft <= 0) {
                    classInstance.onFinish();
                } else {
                    classInstance.onTick(millisLeft);
                    long lastTickStart = SystemClock.uptimeMillis();

                    // take into account user's onTick taking time to execute
                    do {
                        // Advances by whole intervals until past the moment onTick returned.
                        // Example: start 0, interval 1000, onTick returns at 2300 with mNextTime
                        // 1000, which steps to 2000 and then 3000, so the next tick is at 3000.
                        classInstance.mNextTime += classInstance.mCountdownInterval;
                    } while (lastTickStart > classInstance.mNextTime);

                    // The final message is clamped to the stop time, e.g. stop 3500 with next 4000
                    // schedules at 3500.
                    if (classInstance.mNextTime < classInstance.mStopTimeInFuture) {
                        sendMessageAtTime(obtainMessage(MSG), classInstance.mNextTime);
                    }
                    else {
                        sendMessageAtTime(obtainMessage(MSG), classInstance.mStopTimeInFuture);
                    }
                }
            }
        }
    }

    public final void cancel() {
        mHandler.removeMessages(MSG);
        mIsCancelled = true;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    MoreAccurateTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mIsCancelled = false;
    }

    public final synchronized MoreAccurateTimer start() {
        // A non-positive duration calls onFinish synchronously and posts nothing.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }

        mIsCancelled = false;

        long now = SystemClock.uptimeMillis();
        mStopTimeInFuture = now + mMillisInFuture;
        // The first tick comes one interval after start, not immediately.
        mNextTime = now + mCountdownInterval;

        mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG), mNextTime);
        return this;
    }
}
