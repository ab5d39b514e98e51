package com.soltefen.fasterxml.uuid;

import java.io.IOException;
import java.util.Random;

/**
 * Holds the random source and clock sequence state of a time-based UUID generator.
 */
public final class UUIDTimer
{

    public final Random random;

    /**
     * Clock sequence to use, to avoid collisions
     */
    public int clockSequence;

    /**
     * High byte of the clock sequence
     */
    public int clockCounter = 0;

    public long lastSystemTimestamp = 0L;

    public long lastUsedTimestamp = 0L;

    public long firstUnsafeTimestamp = Long.MAX_VALUE;

    public UUIDTimer(Random entropySource) throws IOException
    {
        // clockSequence starts as a full random int, and clockCounter keeps bits 16 to 23 of it.
        this.random = entropySource;

        clockSequence = entropySource.nextInt();
        clockCounter = (clockSequence >> 16) & 0xFF;
        lastSystemTimestamp = 0L;
        lastUsedTimestamp = 0L;
        // firstUnsafeTimestamp ends at zero, replacing its field initializer value.
        firstUnsafeTimestamp = 0L;
    }
}
