/*
 * A mutable x/y pair compared by value, defaulting to (0, 0).
 */
package com.soltefen.mobile.payload;

public class ScrollOffset {

    public int posX;
    public int posY;

    public ScrollOffset() {
        this(0, 0);
    }

    public ScrollOffset(int x, int y) {
        posX = x;
        posY = y;
    }

    @Override
    public boolean equals(Object other) {
        // Only exact ScrollOffset instances compare equal, never subclasses.
        if (other == null || ScrollOffset.class != other.getClass()) {
            return false;
        }

        ScrollOffset otherPoint = (ScrollOffset) other;
        if (posX != otherPoint.posX) {
            return false;
        }
        return (posY == otherPoint.posY);
    }

    /**
     * Matches equals; example (2, 3) hashes to 2*31+3 = 65.
     */
    @Override
    public int hashCode() {
        return posX * 31 + posY;
    }

    @Override
    public String toString() {
        // Example: (2, 3) prints as {x=2, y=3}.
        final StringBuilder sb = new StringBuilder("{x=");
        sb.append(posX)
          .append(", y=").append(posY)
          .append('}');
        return sb.toString();
    }
}
