package com.soltefen.mobile.payload;

public class Point2 {

    public int posX;
    public int posY;

    public Point2() {
        this(0, 0);
    }

    public Point2(int x, int y) {
        posX = x;
        posY = y;
    }

    @Override
    public boolean equals(Object other) {
        // Only exact Point2 instances compare equal, never subclasses.
        if (other == null || Point2.class != other.getClass()) {
            return false;
        }

        Point2 otherPoint = (Point2) other;
        if (posX != otherPoint.posX) {
            return false;
        }
        return (posY == otherPoint.posY);
    }

    @Override
    public int hashCode() {
        // For example (2, 3) hashes to 2 * 31 + 3 = 65.
        return posX * 31 + posY;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{x=");
        sb.append(posX)
          .append(", y=").append(posY)
          .append('}');
        return sb.toString();
    }
}
