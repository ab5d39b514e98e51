package com.soltefen.fasterxml.uuid.impl;

import java.security.SecureRandom;

public class RandomBasedGenerator
    extends com.soltefen.fasterxml.uuid.NoArgGenerator
{
    /** Holder of a shared secure random source. */
    public static final class LazyRandom
    {
        public static final SecureRandom SHARED = new SecureRandom();
    }

    /** Reads four big-endian bytes starting at the given position. */
    public static final long toInt(byte[] hash, int pos)
    {
        // The first byte is cast without masking, so it is sign-extended. A top bit of 1 yields a
        // negative result.
        return ((((long) hash[pos]) << 24)
                + ((hash[pos + 1] & 0xFF) << 16)
                + ((hash[pos + 2] & 0xFF) << 8)
                + ((hash[pos + 3] & 0xFF)));
    }

    /** Reads eight big-endian bytes starting at the given position. */
    public static final long toLong(byte[] hash, int pos)
    {
        long high = toInt(hash, pos) << 32;
        // Shifting up and then logically down drops the sign extension, keeping only the low 32
        // bits.
        long low = toInt(hash, pos + 4) << 32 >>> 32;
        return high | low;
    }
}
