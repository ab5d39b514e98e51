/*
 * Receives view events, either right away or together with a timeout value.
 */
package com.soltefen.mobile.events3;

import com.soltefen.mobile.events2.EventInfo;

public interface ViewEventListener {
    void onViewEvent(EventInfo info);
    void onViewEventDelayed(EventInfo info, long timeout);
}
