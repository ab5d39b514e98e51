/*
 * Contract for a configurable event queue: add event infos, take the next bulk for upload, and
 * report whether the store flag is enabled.
 */
package com.soltefen.mobile.events;

import android.util.Pair;

import com.soltefen.mobile.config.ConfigListener;

import java.util.List;

public interface EventQueue extends ConfigListener {

    Pair<String, List<Integer>> nextEventsBulk()throws IllegalStateException;

    boolean isStoreEnabled();

    void addEvent(com.soltefen.mobile.events2.EventInfo eventInfo);
}
