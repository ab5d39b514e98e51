/*
 * Installs interception on four kinds of UI objects, with hookObject choosing a branch by type. An
 * Activity or Window gets its Window.Callback replaced by a WindowCallbackWrapper through
 * hookWindow. A PopupWindow gets a wrapped touch interceptor and, up to API 27, a wrapped dismiss
 * listener, while a popup decor view gets a wrapped touch listener on its content view. Each
 * wrapper keeps the original callback or listener, and finding an existing wrapper makes
 * hookObject return false; unhookWindow reverses the window case by restoring the wrapped
 * callback.
 */
package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.events.callback.CallbackFactory;
import com.soltefen.mobile.events.callback.TouchListenerWrapper;
import com.soltefen.mobile.events.callback.WindowCallbackWrapper;
import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.events3.ObjectEventListener;
import com.soltefen.mobile.events3.ObjectLifecycleListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ReflectionUtils;

/**
 * Wraps the callbacks and touch listeners of activity windows, standalone windows, popup windows and popup decor views.
 */
public class WindowHooker {

    public static final Logger LOG = LoggerFactory.getLogger(WindowHooker.class);
    /**
     * Builds the handler placed inside each wrapper, from a context and the target.
     */
    public final CallbackFactory callbackFactory;
    public final ReflectionUtils reflector;
    /**
     * Added to each hooked window's decor view and removed again by unhookWindow, so the same
     * instance must serve both calls.
     */
    public final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    public final boolean useFragmentHook;
    public final boolean fragmentOverride;
    /**
     * Not set by the constructor. When non-null, it is added to each new window wrapper's
     * lifecycle listeners and handed to popup dismiss wrappers, so it must be set before hooking
     * to take effect.
     */
    public ObjectLifecycleListener popupListener;
    /**
     * When non-null, it is added to each new window wrapper's event listeners; wrappers created
     * earlier keep whatever they received at creation.
     */
    public ObjectEventListener extraCallback;

    /**
     * Hooks a window by wrapping its current callback, and adds the focus listener to its decor view.
     *
     * @param window          the window to hook
     * @param debugName       name used for debugging
     * @param target          a target to attach to the wrapping callback.
     */
    public final void hookWindow(Window window, String debugName, ContentViewProvider target){
        if (LOG.isDebugEnabled()){
            LOG.log('d',"Hooking window [Window:%s; debugName:%s; callBack:%s]",window, debugName, window.getCallback());
        }
        View decorView = window.getDecorView();
        if(decorView!=null) {
            ViewTreeObserver observer = decorView.getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(focusListener);
        }
        // The current callback, for an activity window usually the Activity itself, becomes the
        // wrapper's delegate. Callers check isWindowHooked first, because calling this on a hooked
        // window would wrap the existing wrapper.
        Window.Callback current = window.getCallback();
        Context context = window.getContext();
        // The window's hashCode is passed as an identifier alongside debugName.
        WindowCallbackWrapper callback = new WindowCallbackWrapper(current, callbackFactory.create(context,target), debugName, window.hashCode());
        if(popupListener!=null)
            callback.lifecycleListeners.add(popupListener);
        if(extraCallback!=null){
            callback.eventListeners.add(extraCallback);
        }
        // The wrapper is installed only after its listener lists are filled, so the first callback
        // delivered through it already reaches them.
        window.setCallback(callback);
        if (LOG.isDebugEnabled()) {
            LOG.logView(target.getRootView());
        }
    }

    /**
     * @param callbackFactory   Callback factory.
     */
    public WindowHooker(CallbackFactory callbackFactory, ReflectionUtils reflector, ViewTreeObserver.OnGlobalFocusChangeListener focusListener, boolean useFragmentHook, boolean fragmentOverride) {
        this.callbackFactory = callbackFactory;
        this.reflector = reflector;
        this.focusListener = focusListener;
        this.useFragmentHook = useFragmentHook;
        this.fragmentOverride = fragmentOverride;
    }

    /**
     * Hooks an Activity, a Window, a PopupWindow or a PopupDecorView.
     *
     * @param viewObject      the object to hook.
     * @param target          a target to attach to the wrapping callback.
     * @return true if the object was hooked.
     */
    public boolean hookObject(Object viewObject, ContentViewProvider target, FragmentEventDispatcher eventDispatcher) {
        boolean status = true;
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Activity branch: if the window already carries a wrapper, it returns false without
        // changing anything.
        if(viewObject instanceof Activity){
            Activity activity = (Activity)viewObject;
            LOG.log('d', "About to hook activity %s",activity.getLocalClassName());
            LOG.log('d',"hookActivity : %s",activity.getLocalClassName());
            Window window = activity.getWindow();
            if (isWindowHooked(window)){
                LOG.log('w', "Acme callback already set, Skipping setting window callback for activity %s",activity.getLocalClassName());
                status = false;
            } else {
                // Fragment hooking runs before the window is wrapped, and only when
                // useFragmentHook was set at construction. It goes through
                // ReflectionUtils.invokeStaticMethod on FragmentHookInitializer with the activity,
                // the dispatcher and fragmentOverride.
                if(useFragmentHook) {
                    ReflectionUtils.invokeStaticMethod(FragmentHookInitializer.class,activity, eventDispatcher,fragmentOverride);
                }
                hookWindow(window, activity.getLocalClassName(), target);
            }
            return status;
        }
        if (viewObject instanceof Window) {
            Window window = (Window) viewObject;
            // An already hooked Window skips this block and reaches the final return false, since
            // it matches neither popup branch.
            if (!isWindowHooked(window)) {
                LOG.log('d', "About to hook window %s",window);
                Window.Callback callback = window.getCallback();
                // A window without a callback is hooked under an empty debug name.
                String name = callback!=null?callback.getClass().getSimpleName():"";
                hookWindow(window, name, target);
                return true;
            }
        }
        if (viewObject instanceof PopupWindow){
            PopupWindow popupWindow = (PopupWindow) viewObject;
            // The target's root view supplies the context for the handler. checkPopupContentView
            // throws HookException if it is null, before anything is changed.
            View decorView = target.getRootView();
            checkPopupContentView(popupWindow, decorView);
            View.OnTouchListener interceptor = (View.OnTouchListener) reflector.getField(popupWindow,
                    PopupWindow.class.getName(), "mTouchInterceptor");

            // A TouchListenerWrapper already in place means an earlier call hooked this popup.
            if(interceptor instanceof TouchListenerWrapper){
                LOG.log('d',"Popup window %s already hooked",popupWindow);
                status = false;
            }
            else{
                LOG.log('d', interceptor==null? "Popup window %s does not have an on touch listener": "Wrapping popup window touch listener %s",interceptor==null?popupWindow:interceptor);
                Context context = decorView.getContext();
                // The original interceptor, possibly null, is kept inside the new wrapper.
                popupWindow.setTouchInterceptor(new TouchListenerWrapper(callbackFactory.create(context,target),interceptor));
                // Dismiss listeners are wrapped only up to API 27; on newer devices this step is
                // skipped, and status stays true either way.
                if(currentApiVersion<= Build.VERSION_CODES.O_MR1) {
                    PopupWindow.OnDismissListener dismissListener = (PopupWindow.OnDismissListener) reflector.getField(popupWindow,
                            PopupWindow.class.getName(), "mOnDismissListener");
                    // A dismiss listener that is already a wrapper is left alone so wrappers do
                    // not nest. A null listener is still wrapped, with no delegate.
                    if (!(dismissListener instanceof DismissListenerWrapper)) {
                        DismissListenerWrapper wrapper = new DismissListenerWrapper(popupWindow, dismissListener, popupListener);
                        popupWindow.setOnDismissListener(wrapper);
                    }
                    LOG.log('d', dismissListener == null ? "Popup window %s does not have dismiss listener" : "wrapping popup window dismiss listener %s", dismissListener == null ? popupWindow : dismissListener);
                }
            }
            return status;
        }
        if(isPopupDecorView(viewObject)){
            ViewGroup group = (ViewGroup) viewObject;
            boolean hasChildren = group.getChildCount() > 0;
            View contentView;
            if (hasChildren) {
                // The first child may be a plain View or a ViewGroup.
                View firstChild = group.getChildAt(0);
                contentView = firstChild;
                // From API 29 (Q) one more level is unwrapped. For example, decor → FrameLayout →
                // content gives the content view on API 29 but the FrameLayout on API 28; a first
                // child with no children of its own is used as is.
                if (currentApiVersion >= Build.VERSION_CODES.Q && firstChild instanceof ViewGroup
                        && ((ViewGroup) firstChild).getChildCount() > 0) {
                    contentView = ((ViewGroup) firstChild).getChildAt(0);
                }
            } else {
                // An empty decor view cannot be hooked and yields false.
                contentView = null;
            }
            if(contentView!=null) {
                // Here the null check applies to the target's root view, since contentView is
                // already known to be non-null.
                checkPopupContentView(contentView, target.getRootView());
                // A null mListenerInfo means the view holds no listener info, so no original touch
                // listener is kept.
                Object listenerInfo = reflector.getField(contentView, View.class.getName(), "mListenerInfo");
                // The touch listener field is looked up on the runtime class of the listener info
                // object.
                View.OnTouchListener original = listenerInfo != null ? (View.OnTouchListener) reflector.getField(listenerInfo, listenerInfo.getClass().getName(), "mOnTouchListener") : null;
                if (original instanceof TouchListenerWrapper) {
                    LOG.log('d', "Popup decor view %s already hooked", contentView);
                    status = false;
                } else {
                    View.OnTouchListener cliqListener = new TouchListenerWrapper(callbackFactory.create(contentView.getContext(), target), original);
                    // The original listener, possibly null, is kept inside the wrapper that
                    // replaces it.
                    contentView.setOnTouchListener(cliqListener);
                }
            } else {
                status = false;
            }
            return status;
        }
        return false;
    }

    public boolean unhookWindow(Object windowObject) {
        boolean status = false;
        if (windowObject instanceof Window){
            Window window = (Window)windowObject;
            // Only a window carrying a WindowCallbackWrapper is unhooked; anything else, including
            // objects that are not a Window, returns false.
            if (isWindowHooked(window)) {
                // Fragment callbacks are removed only when fragment hooking is enabled and the
                // window's context is an Activity, matching the Activity branch of hookObject.
                if (useFragmentHook && window.getContext() instanceof Activity) {
                    ReflectionUtils.invokeStaticMethod(FragmentHookInitializer.class, (Activity) window.getContext(), fragmentOverride);
                }
                Window.Callback currentCallback = window.getCallback();
                // The cast holds because isWindowHooked checked the type. Restoring delegate
                // removes only the outermost wrapper.
                Window.Callback original = ((WindowCallbackWrapper) currentCallback).delegate;
                window.setCallback(original);
                if(window.getDecorView()!=null) {
                    ViewTreeObserver observer = window.getDecorView().getViewTreeObserver();
                    // Removes the same focusListener instance that hookWindow added.
                    observer.removeOnGlobalFocusChangeListener(focusListener);
                }
                status = true;
            }

        }
        return status;
    }
    /**
     * Check if the window is already hooked.
     * @param window    window to check
     * @return true - mean already hooked.
     */
    public final boolean isWindowHooked(final Window window) {
        // A null window counts as not hooked.
        return window != null && window.getCallback() instanceof WindowCallbackWrapper;
    }

    public static boolean isPopupDecorView(Object object){
        // Matches by simple class name only, so any class named PopupDecorView qualifies whatever
        // its package; null returns false.
        if(object != null && object.getClass().getSimpleName().equals("PopupDecorView")){
            return true;
        }
        return false;
    }

    /**
     * Logs the popup about to be hooked and fails when it has no content view.
     */
    public final void checkPopupContentView(Object popup, View contentView) {
        LOG.log('d', "about to hook popup window %s", popup);
        if (LOG.isDebugEnabled()) {
            LOG.logClass(popup.getClass());
        }
        // Throwing here aborts the hook before any listener is installed, and the HookException
        // propagates out of hookObject.
        if (contentView == null) {
            throw new HookException(String.format("Popup window %s does not have content view, can't set touch listener", popup));
        }
    }
}
