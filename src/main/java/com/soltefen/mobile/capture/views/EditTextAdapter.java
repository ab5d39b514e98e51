/*
 * Passes EditText views to the view predicate from the service locator, on touches that land on
 * one and on activity events, and logs a debug line when the predicate matches. Touch events use
 * the event's recorded view class and target view. Activity events use the focus tracker's top
 * element and are skipped when the metadata source reports sdkType as ReactNative. Every other
 * trigger is ignored, and each path that does not throw returns Processed.
 */
package com.soltefen.mobile.capture.views;

import android.view.View;
import android.widget.EditText;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.transport.MetadataSource;
import com.soltefen.mobile.view.ViewInfo;
import com.soltefen.mobile.view.adapter.ViewPredicate;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;

public class EditTextAdapter extends EventProcessor {

    public static final Logger logger = LoggerFactory.getLogger(EditTextAdapter.class);
    public static final String TAG = EditTextAdapter.class.getSimpleName();

    public ViewStackTracker focusTracker;
    public ViewPredicate adapter;
    /**
     * True unless sdkType is exactly "ReactNative"; a missing value also counts as native.
     */
    public final boolean isNativeSdk;

    public EditTextAdapter(ServiceLocator serviceLocator, ViewStackTracker focusTracker) {
        super(serviceLocator);
        this.focusTracker = focusTracker;
        adapter = serviceLocator.getService(8);
        Object type = ((MetadataSource) serviceLocator.getService(3)).getMetaData("sdkType");
        isNativeSdk = !"ReactNative".equals(type);
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger triggerType) {
        switch (triggerType) {
            case Touch:
                final boolean isEditText;
                ViewInfo windowsState = eventInfo.viewInfo;
                // A touch without view info aborts evaluation with an exception instead of
                // returning a result.
                if (windowsState == null) {
                    logger.log('e', "Event trigger is touch and view info is null, unexpected state...");
                    throw new WrappedCauseRuntimeException("View info for trigger method Touch is null");
                } else {
                    // Subclasses of EditText count too, because the check uses isAssignableFrom on
                    // the recorded class.
                    isEditText = EditText.class.isAssignableFrom(windowsState.viewClass);
                }
                if (isEditText) {
                    logger.log('d', "The touch action was preformed on an EditText View!");
                    View targetView = eventInfo.targetView;
                    // The match result only decides whether to log; the event is Processed either
                    // way.
                    if (adapter.matches(targetView)) {
                        logger.log('d', "successfully adapted edit text");
                    }
                }
                break;
            case Activity:
                if (isNativeSdk) {
                    // The instanceof check below also rejects a null view.
                    final View view = focusTracker.getTopElement().getView();
                    if (view instanceof EditText && adapter.matches(view)) {
                        logger.log('d', "successfully adapted edit text");
                    }
                } else {
                    logger.log('d', "Avoid adapting focused view due to startup condition");
                }
                break;
            default:
                break;
        }
        return ProcessResult.Processed;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
