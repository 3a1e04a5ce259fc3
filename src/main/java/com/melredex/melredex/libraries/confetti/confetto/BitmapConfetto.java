package com.melredex.melredex.libraries.confetti.confetto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A single confetto drawn as a bitmap. It keeps its own position, velocity and rotation,
 * which the {@link com.melredex.melredex.libraries.confetti.ConfettiManager} updates every frame.
 */
public class BitmapConfetto {
    private final Bitmap mBitmap;
    private float mX;
    private float mY;
    private float mRotation;
    private float mVelocityX;
    private float mVelocityY;
    private float mRotationalVelocity;

    /**
     * Create a confetto that draws the given bitmap
     *
     * @param bitmap - the bitmap to draw
     */
    public BitmapConfetto(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Place the confetto and set how it moves
     *
     * @param x                  - left of the bitmap, in pixels
     * @param y                  - top of the bitmap, in pixels
     * @param velocityX          - horizontal velocity, in pixels per second
     * @param velocityY          - vertical velocity, in pixels per second
     * @param rotationalVelocity - rotation speed, in degrees per second
     */
    public void start(float x, float y, float velocityX, float velocityY, float rotationalVelocity) {
        mX = x;
        mY = y;
        mRotation = 0;
        mVelocityX = velocityX;
        mVelocityY = velocityY;
        mRotationalVelocity = rotationalVelocity;
    }

    /**
     * Move and rotate the confetto
     *
     * @param seconds - the time that has passed since the last move
     */
    public void move(float seconds) {
        mX += mVelocityX * seconds;
        mY += mVelocityY * seconds;
        mRotation = (mRotation + mRotationalVelocity * seconds) % 360;
    }

    /**
     * Check if the confetto has left the bound, i.e. it is fully past an edge and moving away from it
     *
     * @param bound - the area the confetto lives in
     * @return true if the confetto will not come back into the bound
     */
    public boolean hasLeft(Rect bound) {
        float radius = getRadius();
        float centerX = mX + mBitmap.getWidth() / 2f;
        float centerY = mY + mBitmap.getHeight() / 2f;
        return (centerX + radius < bound.left && mVelocityX <= 0)
                || (centerX - radius > bound.right && mVelocityX >= 0)
                || (centerY + radius < bound.top && mVelocityY <= 0)
                || (centerY - radius > bound.bottom && mVelocityY >= 0);
    }

    /**
     * Push the confetto away from a touch if the touch is near it
     *
     * @param touchX - x coordinate of the touch
     * @param touchY - y coordinate of the touch
     * @param speed  - the velocity added away from the touch, in pixels per second
     */
    public void nudge(float touchX, float touchY, float speed) {
        float dx = mX + mBitmap.getWidth() / 2f - touchX;
        float dy = mY + mBitmap.getHeight() / 2f - touchY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance == 0 || distance > getRadius() * 3) {
            return; // Exit this method, too far from the touch
        }
        mVelocityX += dx / distance * speed;
        mVelocityY += dy / distance * speed;
    }

    /**
     * Draw the confetto rotated around its center
     *
     * @param canvas - the canvas to draw on
     * @param paint  - the paint to draw the bitmap with
     */
    public void draw(Canvas canvas, Paint paint) {
        if (mBitmap.isRecycled()) {
            return; // Exit this method, the bitmap can no longer be drawn
        }
        canvas.save();
        canvas.rotate(mRotation, mX + mBitmap.getWidth() / 2f, mY + mBitmap.getHeight() / 2f);
        canvas.drawBitmap(mBitmap, mX, mY, paint);
        canvas.restore();
    }

    /**
     * @return half the diagonal of the bitmap, the farthest a corner gets from the center when rotated
     */
    private float getRadius() {
        return (float) Math.hypot(mBitmap.getWidth(), mBitmap.getHeight()) / 2f;
    }
}
