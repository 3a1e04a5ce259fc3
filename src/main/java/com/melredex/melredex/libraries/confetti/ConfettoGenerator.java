package com.melredex.melredex.libraries.confetti;

import com.melredex.melredex.libraries.confetti.confetto.BitmapConfetto;

import java.util.Random;

/**
 * Provides the confetti emitted by a {@link ConfettiManager}
 */
public interface ConfettoGenerator {
    /**
     * Create the next confetto to emit
     *
     * @param random - the random number generator to pick the confetto with
     * @return the confetto to emit, or null to skip this one
     */
    BitmapConfetto generateConfetto(Random random);
}
