/*
 * Global focus listener that reacts only when focus moves to an EditText. With adaptEnabled it
 * runs the ViewPredicate on that view and logs when it matches; otherwise it only logs the focus
 * change.
 */
package com.soltefen.mobile.viewhook;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.adapter.ViewPredicate;

public class EditTextFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

    public static final Logger LOG = LoggerFactory.getLogger(EditTextFocusListener.class);
    public final ViewPredicate adapter;
    public final boolean adaptEnabled;

    public EditTextFocusListener(ViewPredicate adapter, boolean adaptEnabled) {
        this.adapter = adapter;
        this.adaptEnabled = adaptEnabled;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // A null newFocus, as when focus is cleared, fails instanceof and is ignored.
        if(newFocus instanceof EditText){
            LOG.log('d',"The touch action was preformed on an EditText View!");
            if(!adaptEnabled){
                return;
            }
            // The predicate's result feeds only the log line below; nothing else depends on it.
            if(adapter.matches(newFocus)){
                LOG.log('d',"successfully adapted edit text");
            }
        }
    }
}
