package com.soltefen.fasterxml.uuid;

import java.io.IOException;
import java.util.Random;

/**
 * Holds the random source and clock sequence state of a time-based UUID generator.
 */
public final class UUIDTimer
{

    public final Random a;

    /**
     * Clock sequence to use, to avoid collisions
     */
    public int b;

    /**
     * High byte of the clock sequence
     */
    public int f = 0;

    public long c = 0L;

    public long d = 0L;

    public long e = Long.MAX_VALUE;

    public UUIDTimer(Random entropySource) throws IOException
    {
        // b starts as a full random int, and f keeps bits 16 to 23 of it.
        Random r = this.a = entropySource;

        b = r.nextInt();
        f = (b >> 16) & 0xFF;
        c = 0L;
        d = 0L;
        // e ends at zero, replacing its field initializer value.
        e = 0L;
    }
}
