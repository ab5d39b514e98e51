package com.soltefen.mobile.events.touch;

import android.graphics.Point;

import java.util.Arrays;

/**
 * The screen points of a touch, one per pointer; the first one is the touch position.
 */
public class PointerArray implements Pointers {

    public final Point[] points;
    public final int count;
    public final float touchX;
    public final float touchY;
    public final String description;

    public PointerArray(Point[] points, int count, String description) {
        this.points = points;
        this.count = count;
        this.description = description;
        Point first = firstPoint();
        touchX = first != null ? first.x : -1;
        touchY = first != null ? first.y : -1;
    }

    public Point firstPoint() {
        return count > 0 ? points[0] : null;
    }

    @Override
    public Point getPosition() {
        return firstPoint();
    }

    public Point getLocation() {
        return firstPoint();
    }

    public Point[] getPointerData() {
        return Arrays.copyOf(points, count);
    }
}
