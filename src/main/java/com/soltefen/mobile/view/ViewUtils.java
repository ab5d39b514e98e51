package com.soltefen.mobile.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.Guard;
import com.soltefen.mobile.util.ReflectionUtils;

public class ViewUtils {

    public static final Logger LOG = LoggerFactory.getLogger(ViewUtils.class);

    /**
     * True for AdapterView, the support-library RecyclerView, or an instance of the Class returned
     * by the reflective call. A non-Class result is ignored.
     */
    public static boolean isScrollContainer(ViewGroup view) {
        boolean isAdapterView = view instanceof AdapterView;
        Object obj = ReflectionUtils.invokeStaticMethod(Guard.class, 0);
        boolean isInstance = (obj instanceof Class) && ((Class)obj).isInstance(view);
        final boolean isRecyclerView = ReflectionUtils.instance.isInstanceOf("android.support.v7.widget.RecyclerView", view);
        return  isAdapterView || isInstance || isRecyclerView;
    }

    public static boolean isClickable(View v) {
        ViewParent viewParent = v.getParent();
        ViewGroup parent = null;
        if (viewParent instanceof ViewGroup) {
            parent = (ViewGroup)viewParent;
        }
        boolean isWV = v instanceof WebView;
        boolean isET = v instanceof EditText;
        boolean isPB = v instanceof ProgressBar;
        // Only click listeners count; a touch listener alone does not.
        boolean hasTouchListener = v.hasOnClickListeners();
        // parent is null when v has no ViewGroup parent.
        boolean isScrollContainer = isScrollContainer(parent);
        return v.getVisibility() == View.VISIBLE && (isWV || isPB || isET || isScrollContainer || hasTouchListener);
    }

    /**
     * True only if the view is VISIBLE, isShown, and it and every View ancestor have nonzero
     * alpha. The chain must also end at a non-View parent; a chain ending at a null parent gives
     * false.
     */
    public static boolean isVisibleToUser(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE && view.isShown()) {
            //check that this view and all of its parents have an Alpha of non-0
            boolean isParentsVisible = false;
            while (view.getAlpha() != 0) {
                ViewParent parent = view.getParent();
                if (parent == null) {
                    break;
                } else {
                    if (!(parent instanceof View)) {
                        isParentsVisible = true;
                        break;
                    }
                    view = (View) parent;
                }
            }
            return isParentsVisible;
        } else {
            return false;
        }
    }

    /**
     * Same as String.hashCode over the lowercased chars, with the same int overflow: "Ab" and "aB"
     * both give 31*97+98 = 3105.
     */
    public static int hashLowerCase(final char[] ch) {
        int h = 0;
        for (int i = 0; i < ch.length; i++) {
            h = 31 * h +  Character.toLowerCase(ch[i]);
        }
        return h;
    }

    /**
     * Get the rect that specifies the visible part of a view.
     * <p>
     * This may differ from absolute screen coordinates because of various parent scrolling layouts.
     * </p>
     * @param view              view to inspect
     * @param useScreenAsFallback if true and the view has no visible part, the absolute screen
     *                          coordinates of the view are used instead
     * @return the visible section of the view
     */
    public static Rect getGlobalRect (View view,boolean useScreenAsFallback) {
        if (view != null) {
            Rect globalRect = new Rect();
            // The screen rect is used only when no part of the view is visible and the flag is
            // set. A null view gives an empty rect.
            if (!view.getGlobalVisibleRect(globalRect) && useScreenAsFallback) {
                getScreenRect(view,globalRect);
            }
            return globalRect;
        } else {
            return new Rect();
        }
    }

    /**
     * Returns null for a null window or a null decor view.
     */
    public static View getRootView(Window window){
        if (window == null) {
            return null;
        } else {
            View decorView = window.getDecorView();
            View rootView = (decorView != null) ? decorView.getRootView():null;
            return rootView;
        }
    }

    /**
     * Extract the text of a text view
     *
     * @param view view to inspect
     * @return The text of the view or null.
     */
    public static String getTextOf(Object view) {
        // Only TextView and its subclasses yield text. Null text gives null.
        CharSequence text = (view instanceof TextView) ? ((TextView) view).getText():null;
        return text != null ? text.toString() : null;
    }
    public static void getScreenRect(View view,Rect rect) {
        final int[] screenPosition = new int[2];
        view.getLocationOnScreen(screenPosition);
        int localH = view.getHeight();
        int localW = view.getWidth();
        // Built from the on-screen top-left plus the current size, with no clipping.
        rect.set(screenPosition[0],screenPosition[1],screenPosition[0] + localW,
                screenPosition[1] + localH);
    }
    /**
     * Gets the parent of a view as a ViewGroup without
     * any cast headaches.
     *
     * @param child The view in question.
     * @return The parent as a ViewGroup, or null if there is none.
     */
    public static ViewGroup getParentGroup(View child) {
        return (child != null && child.getParent() instanceof ViewGroup) ?
                ((ViewGroup) child.getParent()) : null;
    }
    public static String getResourceEntryName(View view) {
        String resName = null;
        final int id = view.getId();
        // NO_ID or a missing context gives null.
        if (id != View.NO_ID && view.getContext() != null) {
            try {
                resName = view.getContext().getResources().getResourceName(view.getId());
                String[] split = resName.split("/");
                // getResourceName returns "package:type/entry", and only the entry is kept:
                // "app:id/submit" gives "submit". Any other count of '/' gives null.
                resName = split.length == 2 ?  split[1] : null;
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return resName;
    }
    /**
     * A null view gives an empty rect.
     */
    public static Rect getScreenBounds(View view) {
        Rect screenRect = new Rect();
        if (view != null) {
            getScreenRect(view,screenRect);
        }
        return screenRect;
    }
}
