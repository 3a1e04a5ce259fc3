package com.melredex.melredex.libraries.confetti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.melredex.melredex.libraries.confetti.confetto.BitmapConfetto;

import java.util.List;

/**
 * The view a {@link ConfettiManager} adds to its container to draw the live confetti on.
 * Touches are never consumed, so the views below still get them.
 */
class ConfettiView extends View {
    private final List<BitmapConfetto> mConfetti;
    private final Paint mPaint;
    private final float mNudgeSpeed;
    private boolean mTouchEnabled;

    /**
     * @param context  - the context the view runs in
     * @param confetti - the live confetti, owned by the manager
     */
    ConfettiView(Context context, List<BitmapConfetto> confetti) {
        super(context);
        mConfetti = confetti;
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mNudgeSpeed = 150 * context.getResources().getDisplayMetrics().density;    // 150dp per second
    }

    /**
     * @param touchEnabled - true to push the confetti near a touch away from it
     */
    void setTouchEnabled(boolean touchEnabled) {
        mTouchEnabled = touchEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (BitmapConfetto confetto : mConfetti) {
            confetto.draw(canvas, mPaint);
        }
    }

    /**
     * Push the confetti near a touch down away from it. Returns false so the touch goes on to the
     * views below.
     *
     * @param event - the touch event
     * @return false, the touch is not consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (BitmapConfetto confetto : mConfetti) {
                confetto.nudge(event.getX(), event.getY(), mNudgeSpeed);
            }
        }
        return false;
    }
}
