package com.soltefen.mobile.events.touch;

import android.graphics.Point;

/**
 * The pointers of one touch, as handed to the touch listeners.
 */
public interface Pointers {

    /**
     * @return The position of the touch on the screen.
     */
    Point getPosition();
}
