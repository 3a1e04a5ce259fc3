package com.melredex.melredex.libraries.confetti;

import java.util.Random;

/**
 * The line along which new confetti appear. Each confetto starts at a random point on the line
 * from (x0, y0) to (x1, y1).
 */
public class ConfettiSource {
    private final int mX0;
    private final int mY0;
    private final int mX1;
    private final int mY1;

    /**
     * Create a source line for the confetti
     *
     * @param x0 - x coordinate of the start of the line, in pixels
     * @param y0 - y coordinate of the start of the line, in pixels
     * @param x1 - x coordinate of the end of the line, in pixels
     * @param y1 - y coordinate of the end of the line, in pixels
     */
    public ConfettiSource(int x0, int y0, int x1, int y1) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
    }

    /**
     * Pick a random point on the line
     *
     * @param random - the random number generator to use
     * @return the x and y coordinates of the point
     */
    float[] randomPoint(Random random) {
        float position = random.nextFloat();
        return new float[] {mX0 + position * (mX1 - mX0), mY0 + position * (mY1 - mY0)};
    }
}
