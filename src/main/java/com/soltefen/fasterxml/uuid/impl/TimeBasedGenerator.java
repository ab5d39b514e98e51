package com.soltefen.fasterxml.uuid.impl;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generator that prepares the clock sequence and node part of time-based UUIDs.
 */
public class TimeBasedGenerator
    extends com.soltefen.fasterxml.uuid.NoArgGenerator
{
    public final long uuidL2;

    /**
     * Object that stores the current state of generator
     */
    public final com.soltefen.fasterxml.uuid.UUIDTimer timer;

    /**
     * @param ethernetAddress Hardware address to use as the spatial component;
     *   if <code>null</code>, a random multicast address is used instead.
     * @param state Clock sequence state
     */
    public TimeBasedGenerator(com.soltefen.fasterxml.uuid.EthernetAddress ethernetAddress, com.soltefen.fasterxml.uuid.UUIDTimer state)
    {
        // Only bytes 8 to 15 are filled below; bytes 0 to 7 stay zero.
        byte[] uuidBytes = new byte[4 + 4 + 8];

        if (ethernetAddress == null) {
            Random random;
            // The shared random source is created once under the class lock and reused by later
            // generators.
            synchronized (com.soltefen.fasterxml.uuid.EthernetAddress.class) {
                if (com.soltefen.fasterxml.uuid.EthernetAddress.random == null) {
                    com.soltefen.fasterxml.uuid.EthernetAddress.random = new SecureRandom();
                }
                random = com.soltefen.fasterxml.uuid.EthernetAddress.random;
            }
            byte[] addressBytes = new byte[6];
            // Locks the shared source so that concurrent generators draw bytes one at a time.
            synchronized (random) {
                random.nextBytes(addressBytes);
            }
            // mark the random address as multicast
            addressBytes[0] |= 1;
            ethernetAddress = new com.soltefen.fasterxml.uuid.EthernetAddress(addressBytes);
        }

        long address = ethernetAddress.address;
        int high = (int) (address >> 32);
        // Bytes 10 to 15 hold the 48-bit address, most significant byte first.
        uuidBytes[10] = (byte) (high >> 8);
        uuidBytes[11] = (byte) high;

        // and the remaining 4 bytes of the address
        int low = (int) address;
        uuidBytes[12] = (byte) (low >> 24);
        uuidBytes[13] = (byte) (low >> 16);
        uuidBytes[14] = (byte) (low >> 8);
        uuidBytes[15] = (byte) low;

        // Only the low 16 bits of the random clock sequence are kept, stored in bytes 8 and 9.
        int clockSeq = state.clockSequence & 0xFFFF;

        uuidBytes[8] = (byte) (clockSeq >> 8);
        uuidBytes[9] = (byte) clockSeq;

        long upperHalf = RandomBasedGenerator.toInt(uuidBytes, 8) << 32;
        long lowerHalf = RandomBasedGenerator.toInt(uuidBytes, 12) << 32 >>> 32;

        // clear the two top bits, then set the variant
        uuidL2 = (lowerHalf | upperHalf) << 2 >>> 2 | 0x8000000000000000L;

        this.timer = state;
    }
}
