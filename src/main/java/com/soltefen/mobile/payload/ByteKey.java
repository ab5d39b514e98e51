/*
 * Key made of an int code and a byte array, compared, hashed and ordered through one string form.
 */
package com.soltefen.mobile.payload;

public class ByteKey implements Comparable {

    public final int code;
    public final byte[] data;

    public ByteKey(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    /**
     * The code in decimal followed by the bytes decoded with the default charset; code 12 with
     * bytes decoding to "ab" gives "12ab".
     */
    public String toKey() {
        return String.format("%s%s", code, new String(data));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ByteKey) {
            return toKey().equals(((ByteKey) other).toKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toKey().hashCode();
    }

    /**
     * Plain string order, so "10a" sorts before "9a"; a null argument gives 1.
     */
    @Override
    public int compareTo(Object other) {
        int result = 1;
        ByteKey that = (ByteKey) other;
        if (that != null) {
            result = this.toKey().compareTo(that.toKey());
        }
        return result;
    }
}
