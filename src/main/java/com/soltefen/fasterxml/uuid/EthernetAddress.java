package com.soltefen.fasterxml.uuid;

import java.io.Serializable;
import java.util.Random;

/**
 * Simple representation of an Ethernet MAC address.
 */
public class EthernetAddress
        implements Serializable, Cloneable, Comparable {

    /**
     * Holds a 48-bit hardware address in the low bits of a long.
     */
    public static final long serialVersionUID = 1L;

    /**
     * An array containing all symbols (hex digits) that are considered
     * valid for mac address portions.
     */
    public final static char[] HEX_CHARS = "0123456789abcdefABCDEF".toCharArray();

    /**
     * MAC address is essentially a six-byte value. Java does not have built-in
     * unsigned types, so let's approximate with next best alternative, long.
     */
    public final long address;

    /**
     * Since string representation can be used multiple times, let's cache
     * it once it has been constructed.
     */
    public volatile String asString;

    public EthernetAddress(long value) { this.address = value; }

    /**
     * Packs six bytes big-endian into the low 48 bits. For example, bytes 01 02 03 04 05 06 give
     * 0x010203040506.
     */
    public EthernetAddress(byte[] bytes) throws NumberFormatException {
        if (bytes.length != 6) { // array too short/long
            throw new NumberFormatException("Ethernet address has to consist of 6 bytes");
        }

        long value = bytes[0] & 0xFF;
        for (int i = 1; i < 6; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        this.address = value;
    }

    /**
     * Appends the two hex digits of the lowest byte of the given value.
     */
    public final void appendHex(StringBuilder sb, int hex) {
        // Only the first sixteen symbols of HEX_CHARS are ever indexed, so output is always lowercase hex.
        sb.append(HEX_CHARS[(hex >> 4) & 0xF]);
        sb.append(HEX_CHARS[hex & 0xF]);
    }

    @Override
    public Object clone() { return new EthernetAddress(address); }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        // Requires the exact class, so an instance of a subclass never equals an EthernetAddress.
        if (o.getClass() != EthernetAddress.class) return false;
        return ((EthernetAddress) o).address == address;
    }

    @Override
    public int hashCode() {
        return (int) (address ^ (address >>> 32));
    }

    @Override
    public String toString() {
        // The cache is filled without locking. Two threads may both build the string, but they
        // build the same text.
        String str = asString;
        if (str == null) {
            // l holds bits 32 to 63, of which only bits 32 to 47 are printed. For 0x010203040506,
            // l is 0x0102 and r is 0x03040506.
            int l = (int) (address >> 32);
            int r = (int) address;
            StringBuilder sb = new StringBuilder(17);

            appendHex(sb, l >> 8);
            sb.append(':');
            appendHex(sb, l);
            sb.append(':');
            appendHex(sb, r >> 24);
            sb.append(':');
            appendHex(sb, r >> 16);
            sb.append(':');
            appendHex(sb, r >> 8);
            sb.append(':');
            appendHex(sb, r);

            str = sb.toString();
            asString = str;
        }
        return str;
    }

    @Override
    public int compareTo(Object o) {
        // Cast not strictly needed, but has benefit of verifying type
        EthernetAddress other = (EthernetAddress) o;
        // When built from six bytes, both values are below 2^48, so this subtraction cannot
        // overflow.
        long diff = address - other.address;

        return (diff < 0L) ? -1 : ((diff == 0L) ? 0 : 1);
    }

    /** Shared random source for generated addresses, created on first use. */
    public static Random random = null;

}
