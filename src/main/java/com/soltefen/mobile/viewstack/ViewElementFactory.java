/*
 * Wraps the app's windows, dialogs and popups in HookTarget elements that the view stack keeps and
 * that draw themselves onto a shared capture canvas. createElement takes a pair of a window-like
 * object and an integer view id and picks the element type: activity windows (plain or
 * Flutter-hosting), PopupWindows and popup decor views, or Dialogs. Each element holds its window
 * or view only through a weak reference and keeps the hash taken at construction, so hashing and
 * removal by hash still work after the object is collected. dispatchEvent draws through the
 * renderer's surface canvas, either via canvasOps.drawView, by drawing the view tree directly or
 * by copying surface pixels.
 */
package com.soltefen.mobile.viewstack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.capture.views.BitmapRenderer;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.ReflectionUtils;
import com.soltefen.mobile.viewstack.ViewTypes.ViewType;
import com.soltefen.mobile.viewhook.HookTarget;
import com.soltefen.mobile.viewhook.WindowHooker;

import java.lang.ref.WeakReference;

public class ViewElementFactory {

    /**
     * Fully qualified Flutter embedding class names, matched by name through ReflectionUtils
     * rather than by type.
     */
    public static String flutterActivityClass = "io.flutter.embedding.android.FlutterActivity";
    public static String flutterFragmentActivityClass = "io.flutter.embedding.android.FlutterFragmentActivity";
    public static String flutterActivityDelegateClass = "io.flutter.embedding.android.FlutterActivityAndFragmentDelegate";
    public static String flutterViewClass = "io.flutter.embedding.android.FlutterView";
    public static String flutterSurfaceViewClass = "io.flutter.embedding.android.FlutterSurfaceView";
    public static String flutterFragmentClass = "io.flutter.embedding.android.FlutterFragment";


    /**
     * Placeholder returned by the tracker when its stack is empty: it draws nothing, has no view
     * or activity, reports Unknown and is not visible.
     */
    public static class NullViewElement implements HookTarget {

        public NullViewElement() {
        }

        @Override
        public void dispatchEvent(BitmapRenderer.CanvasOps canvasOps, EventInfo info) {

        }

        @Override
        public ViewType getConfig() {
            return ViewType.Unknown;
        }

        @Override
        public View getRootView() {
            return null;
        }

        @Override
        public String getTag() {
            return "NULLABLE";
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public String toString() {
            return "NullableViewElement";
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public boolean isHooked() {
            return true;
        }
    }

    /**
     * Activity element for windows showing Flutter content, drawn by copying the Flutter surface's
     * pixels instead of drawing the view tree. flutterClassName is set when the activity is one of
     * the Flutter activity classes; otherwise viewId names the view in the window to copy from.
     */
    public static class FlutterActivityViewElement extends ActivityViewElement {
        public static final Logger logger = LoggerFactory.getLogger(FlutterActivityViewElement.class);

        public final String flutterClassName;
        public final Integer viewId;

        public FlutterActivityViewElement(Window window,  String flutterClassName, Integer viewId) {
            super(window);
            this.flutterClassName = flutterClassName;
            this.viewId = viewId;
        }

        @Override
        public String getTag() {
            return "FlutterActivity";
        }



        @Override
        public void dispatchEvent(BitmapRenderer.CanvasOps canvasOps, EventInfo info) {
            // PixelCopy needs API 24; below that, or with no root view, the event is flagged as
            // unsupported instead of drawn.
            if (getRootView() != null && Build.VERSION.SDK_INT >= 24) {
                try {
                    // A known Flutter activity class is resolved through its delegate; otherwise
                    // the view with viewId is looked up, and drawSurfaceView ignores it unless it
                    // is a FlutterView.
                    if (flutterClassName != null) {
                        drawFlutterFragment(canvasOps);
                    } else {
                        drawSurfaceView(canvasOps, getRootView().findViewById(viewId));
                    }
                } catch (Throwable any) {
                    logger.logException('s', "Failed drawing Flutter Activity window view element", any);
                }
            } else {
                info.captureUnsupported = true;
            }
        }

        // Resolves the FlutterView through the activity (or its fragment) and its delegate via reflection
        public final void drawFlutterFragment(BitmapRenderer.CanvasOps canvasOps) throws Throwable {

            String activityClass = flutterActivityClass;

            Object flutterActivity = getActivity();

            // For a FlutterActivity the delegate field is read from the activity itself; for a
            // FlutterFragmentActivity the fragment is read from the activity first and the
            // delegate from that fragment, so activityClass names the class that owns the delegate
            // field.
            if(flutterFragmentActivityClass.equals(flutterClassName)) {
                flutterActivity = ReflectionUtils.instance.getFieldByType(getActivity(),
                        flutterFragmentActivityClass, flutterFragmentClass);
                activityClass = flutterFragmentClass;
            }

            // Reached when the fragment lookup found nothing, or when getActivity returned null
            // because the window was collected or its context is not an activity.
            if(flutterActivity == null) {
                logger.log('s', "ERROR: flutterFragment from FlutterFragmentActivity is null - cannot draw it.");
                logger.log('e', "ERROR: flutterFragment from FlutterFragmentActivity is null - cannot draw it.");
                return;
            }

            Object flutterActivityAndFragmentDelegate = ReflectionUtils.instance.getFieldByType(flutterActivity,  activityClass,
                    flutterActivityDelegateClass);
            // The delegate holds the FlutterView, which drawSurfaceView checks and unwraps to its
            // SurfaceView.
            Object flutterView = ReflectionUtils.instance.getFieldByType(flutterActivityAndFragmentDelegate,
                    flutterActivityDelegateClass, flutterViewClass);
            drawSurfaceView(canvasOps, flutterView);
        }


        public final void drawSurfaceView(BitmapRenderer.CanvasOps canvasOps, Object flutterView) throws Throwable {
            // Does nothing when the object is not a FlutterView, for example when findViewById
            // found some other kind of view.
            if((Build.VERSION.SDK_INT >= 24) && ReflectionUtils.instance.isInstanceOf(flutterViewClass, flutterView)) {
                SurfaceView surfaceView = (SurfaceView) ReflectionUtils.instance.getFieldByType(flutterView,
                        flutterViewClass, flutterSurfaceViewClass);
                // The main-thread handler and copy listener are static fields of
                // ActivityViewElement, created on the first surface draw and then shared by every
                // activity element; the listener does not look at the copy result.
                if(mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                    pixelCopyListener = new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                        }
                    };
                }
                long tick = System.currentTimeMillis();
                // Canvas.save returns the save count from before the save, which is 1 on a canvas
                // with nothing saved; a larger value means an earlier save is still open, and the
                // draw is abandoned with an exception.
                if (canvasOps.renderer.surface.canvas.save() > 1) {
                    throw new RuntimeException("canvas state unexpected");
                }
                // PixelCopy.request returns at once and fills the surface bitmap later, reporting
                // on the main handler, so the logged time covers only issuing the request.
                PixelCopy.request(surfaceView, canvasOps.renderer.surface.bitmap, pixelCopyListener, mainHandler);
                BitmapRenderer.logger.log('d', "TIME ON UI THREAD %d", (System.currentTimeMillis() - tick));
            }
        }
    }

    /**
     * Element for an activity window or a floating window, held through a weak reference so the
     * element alone does not keep the window reachable.
     */
    public static class ActivityViewElement implements HookTarget {

        public static Handler mainHandler;
        public static PixelCopy.OnPixelCopyFinishedListener pixelCopyListener;

        public final WeakReference<Window> windowRef;
        /**
         * Taken once at construction, and -1 for a null window, so hashCode stays the same after
         * the window is collected; the tracker's removeElement matches on this value.
         */
        public final int windowHash;

        public ActivityViewElement() {
            this(null);
        }

        public ActivityViewElement(Window window) {
            this.windowRef = new WeakReference<Window>(window);
            this.windowHash = (window != null ? window.hashCode() : -1);
        }

        @Override
        public String getTag() {
            return "Activity";
        }

        @Override
        public ViewType getConfig() {
            Window w = windowRef.get();
            // Floating windows report FloatingWindow, which the tracker's pushElement does not
            // count as an active window.
            if (w instanceof Window && w.isFloating()) {
                return ViewType.FloatingWindow;
            }
            return ViewType.Activity;
        }

        @Override
        public View getRootView() {
            Window w = windowRef.get();
            return (w != null ? w.getDecorView().getRootView() : null);
        }

        @Override
        public Activity getActivity() {
            Window w = windowRef.get();
            return w != null && w.getContext() instanceof Activity ? (Activity) w.getContext() : null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The getClass comparison keeps a FlutterActivityViewElement from equalling a plain
            // ActivityViewElement on the same window.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Window eaw = ((ActivityViewElement) o).windowRef.get();
            Window w = windowRef.get();
            // Compares the live windows; two elements whose windows have both been collected
            // compare equal.
            return w != null ? w.equals(eaw) : eaw == null;
        }

        @Override
        public boolean isVisible() {
            // True only for floating windows; the tracker's getVisibleElements keeps walking down
            // past elements that return true and stops after the first that returns false, so a
            // full-screen activity window ends the walk.
            Window window = windowRef.get();
            return window != null && window.isFloating();
        }

        @Override
        public String toString() {
            Window w = windowRef.get();
            return getClass().getSimpleName() + (w != null ? w.toString() : "NULL");
        }

        @Override
        public void dispatchEvent(BitmapRenderer.CanvasOps canvasOps, EventInfo eventInfo) {
            View rootView = getRootView();
            if(rootView != null) {
                // Floating windows go through canvasOps.drawView; a full activity window is drawn
                // straight onto the canvas after scaling by the surface's scale factors.
                if(isVisible()) {
                    canvasOps.drawView(rootView);
                }  else {
                    Canvas canvas = canvasOps.renderer.surface.canvas;
                    long tick = System.currentTimeMillis();
                    // As in drawSurfaceView, a returned count above 1 means an earlier save is
                    // still open, and drawing stops with an exception.
                    int stateId = canvas.save();
                    if (stateId > 1) {
                        throw new RuntimeException("canvas state unexpected");
                    }
                    canvas.scale(canvasOps.renderer.surface.scaleX, canvasOps.renderer.surface.scaleY);
                    rootView.draw(canvas);
                    BitmapRenderer.logger.log('d', "TIME ON UI THREAD %d", (System.currentTimeMillis() - tick));
                }
            }
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public View getView() {
            final Window window = windowRef.get();
            // Returns the window's currently focused view, not its root, and null when nothing has
            // focus or the window is gone.
            return window != null ? window.getCurrentFocus() : null;
        }

        @Override
        public boolean isHooked() {
            return true;
        }
    }

    /**
     * Element for a dialog's window; it always reports itself visible, so getVisibleElements goes
     * on below a dialog to the window under it.
     */
    public static class DialogViewElement implements HookTarget {

        public final Logger logger = LoggerFactory.getLogger(DialogViewElement.class);
        public final WeakReference<Window> windowRef;
        public final int windowHash;

        public DialogViewElement() {
            this(null);
        }

        public DialogViewElement(Window dialog) {
            this.windowRef = new WeakReference<Window>(dialog);
            this.windowHash = (dialog != null ? dialog.hashCode() : -1);

        }

        @Override
        public String getTag() {
            return "Dialog";
        }

        @Override
        public ViewType getConfig() {
            return ViewType.Dialog;
        }

        @Override
        public View getRootView() {
            Window w = windowRef.get();
            return (w != null && w.getDecorView() != null ?
                    w.getDecorView().getRootView() : null);
        }

        @Override
        public Activity getActivity() {
            Window w = windowRef.get();
            if (w != null) {
                // A dialog window created with a non-activity context falls back to its container
                // window's activity, if that container has one.
                if (!(w.getContext() instanceof Activity)) {
                    if (w.getContainer() != null && w.getContainer().getContext() instanceof Activity) {
                        w = w.getContainer();
                    } else {
                        return null;
                    }
                }
                return (Activity) w.getContext();
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Exact class check, as in ActivityViewElement, but against DialogViewElement itself.
            if (o == null || DialogViewElement.class != o.getClass()) {
                return false;
            }
            Window eaw = ((DialogViewElement) o).windowRef.get();
            Window w = windowRef.get();
            return w != null ? w.equals(eaw) : eaw == null;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public String toString() {
            Window w = windowRef.get();
            return DialogViewElement.class.getSimpleName() + (w != null ? w.toString() : "NULL");
        }

        @Override
        public void dispatchEvent(BitmapRenderer.CanvasOps canvasOps, EventInfo eventInfo) {
            View rootView = getRootView();
            if(rootView != null) {
                try {
                    // lets apply the dim of the background
                    Window window = windowRef.get();
                    // The dim overlay is painted before the dialog, so it covers whatever is
                    // already on the canvas but not the dialog itself.
                    if(window != null && window.getAttributes() != null) {
                        WindowManager.LayoutParams layoutParams =  window.getAttributes();
                        float dimAmount = layoutParams.dimAmount;
                       // Overlay alpha is round(dimAmount * 255) for a window that dims behind:
                       // dimAmount 0.6 gives alpha 153. Other windows draw no overlay.
                       float black = (layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 ? dimAmount : 0f;
                        if (black > 0.0f) {
                            // paint the overlay with an alpha derived from the dim amount
                            canvasOps.renderer.surface.overlayPaint.setAlpha(Math.round(black * 255));
                            canvasOps.renderer.surface.canvas.drawPaint(canvasOps.renderer.surface.overlayPaint);
                        }
                    }
                } catch (Throwable any){
                    logger.log('e', "failed to dim background for dialog");
                }
                canvasOps.drawView(rootView);
            }
        }

        @Override
        public View getView() {
            final Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }

        @Override
        public boolean isHooked() {
            // Unlike the other elements, counts as hooked only while ViewUtils reports its root
            // view as visible to the user.
            return ViewUtils.isVisibleToUser(getRootView());
        }
    }

    /**
     * Element for popup content, keyed on the view passed in, which is the top of the popup's view
     * tree or the first child of a popup decor view.
     */
    public static class PopupViewElement implements HookTarget {

        public final WeakReference<View> viewRef;
        public final int viewHash;

        public PopupViewElement(View popupView) {
            this.viewRef = new WeakReference<View>(popupView);
            // hashCode is read here, so a null view throws at construction.
            this.viewHash = popupView.hashCode();
        }

        @Override
        public String getTag() {
            return "Popup View";
        }

        @Override
        public ViewType getConfig() {
            return ViewType.Popup;
        }

        @Override
        public View getRootView() {
            final View popupView = viewRef.get();
            return (popupView != null ? popupView.getRootView() : null);
        }

        @Override
        public Activity getActivity() {
            final View popupView = viewRef.get();
            if (popupView != null) {
                final Context context = popupView.getContext();
                if (context instanceof Activity) {
                    return (Activity) context;
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || PopupViewElement.class != o.getClass()) {
                return false;
            }
            final View ePopupView = ((PopupViewElement) o).viewRef.get();
            final View popupView = viewRef.get();
            return popupView != null ? popupView.equals(ePopupView) : ePopupView == null;
        }

        @Override
        public int hashCode() {
            return viewHash;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public String toString() {
            return PopupViewElement.class.getSimpleName();
        }

        @Override
        public void dispatchEvent( BitmapRenderer.CanvasOps canvasOps, EventInfo info) {
            View v = getView();
            if (v != null) {
                // The view is drawn at its place on screen: the canvas is moved to the view's
                // top-left screen corner, then restored to the saved count even if drawing throws.
                Rect s = ViewUtils.getScreenBounds(v);
                Point p = new Point(s.left, s.top);
                int ss = -1;
                try {
                    ss = canvasOps.renderer.surface.canvas.save();
                    canvasOps.renderer.surface.canvas.translate(p.x, p.y);
                    v.draw(canvasOps.renderer.surface.canvas);
                } finally {
                    canvasOps.renderer.surface.canvas.restoreToCount(ss);
                }
            }
        }

        @Override
        public View getView() {
            return viewRef.get();
        }

        @Override
        public boolean isHooked() {
            return true;
        }
    }

    /**
     * Returns null for a null object, an unrecognised type, a PopupWindow without content, or a
     * popup decor ViewGroup without children. Example: a non-Flutter activity window with view id
     * 0 gives an ActivityViewElement, while the same window with id 7 gives a
     * FlutterActivityViewElement that copies view 7.
     */
    public HookTarget createElement(Pair<Object, Integer> window){
        if (window.first == null) {
            return null;
        }
        if (window.first instanceof Window) {
            Window w = (Window) window.first;
            String flutterClsName = null;
            // Flutter activity classes are only detected on API 24 and above; the fragment
            // activity class is checked before the plain activity class.
            if (Build.VERSION.SDK_INT >= 24) {
                Context c = w.getContext();
                if (c instanceof Activity) {
                    if (ReflectionUtils.instance.isInstanceOf(flutterFragmentActivityClass, w.getContext())) {
                        flutterClsName = flutterFragmentActivityClass;
                    } else if (ReflectionUtils.instance.isInstanceOf(flutterActivityClass, w.getContext())) {
                        flutterClsName = flutterActivityClass;
                    }
                }
            }
            // A positive view id alone is enough to choose the Flutter element, even when no
            // Flutter activity class was found.
            if (flutterClsName != null || window.second > 0) {
                FlutterActivityViewElement flutterActivityViewElement = new FlutterActivityViewElement(w, flutterClsName, window.second);
                return flutterActivityViewElement;
            } else {
                return new ActivityViewElement(w);
            }
        }  else if (window.first instanceof PopupWindow) {
            View popupView = ((PopupWindow) window.first).getContentView();
            View root = popupView;
            // walk up to the top-most parent of the popup's content view
            for (View current = popupView; current != null; current = ViewUtils.getParentGroup(current)) {
                root = current;
            }
            // root is null only when the popup has no content view, which falls through to return
            // null.
            if (root != null) {
                return new PopupViewElement(root);
            }
        } else if(window.first instanceof  Dialog) {
            Dialog dialog = (Dialog) window.first;
            // The element wraps the dialog's window, so equality and hashing follow that window
            // rather than the Dialog object.
            return new DialogViewElement(dialog.getWindow());
        } else if (WindowHooker.isPopupDecorView(window.first)) {
            // For a popup decor ViewGroup the first child is tracked as the popup view; any other
            // View is tracked itself.
            if (window.first instanceof ViewGroup) {
                if (((ViewGroup) window.first).getChildCount() > 0) {
                    View v = ((ViewGroup) window.first).getChildAt(0);
                    if (v != null) {
                        return new PopupViewElement(v);
                    }
                }
            } else if (window.first instanceof View) {
                return new PopupViewElement((View) window.first);
            }
        }
        return null;

    }
}
