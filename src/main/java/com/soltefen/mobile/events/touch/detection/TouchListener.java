package com.soltefen.mobile.events.touch.detection;

import android.view.View;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.touch.Pointers;

/**
 * Told of the touches a window's callback sees: a single touch, or a move from one position to
 * another.
 */
public interface TouchListener {

    void onDetectorConnected(Object detector);

    void onTouch(Object source, Pointers pointers, EventAction action, View rootView);

    void onTouchTransition(Object source, Pointers pointers, Pointers oldPointers, EventAction action, View rootView);
}
