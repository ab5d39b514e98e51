package com.soltefen.mobile.viewhook;

import android.os.Build;
import android.view.View;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ReflectionUtils;
import com.soltefen.mobile.viewstack.WeakLazyHolder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the root views registered in WindowManagerGlobal through reflection and collects, for each root view,
 * the object returned by the first matcher that accepts it.
 */

public class WindowRootFinder extends WeakLazyHolder<Object> {

    public static final Logger logger = LoggerFactory.getLogger(WindowRootFinder.class);

    public static boolean initialized = false;
    public static Method getInstanceMethod;
    public static Field viewsField;
    public static Class<?> decorViewClass;
    public static Field rootsField;

    static {
        try {
            Class<?> windowManagerGlobalClass = Class.forName(ReflectionUtils.windowManagerGlobalClassName);
            try {
                getInstanceMethod = windowManagerGlobalClass.getMethod(ReflectionUtils.getInstanceMethodName);
            }
            catch(Exception e){
                logger.logException('e',"failed to init required fields, it might be related to unsupported sdk or a new untested sdk", e);
            }
            try {
                viewsField = windowManagerGlobalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
            }
            catch(Exception e){
                logger.logException('e',"failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
            }
            try {
                decorViewClass = Class.forName(ReflectionUtils.decorViewClassName);
                rootsField = decorViewClass.getDeclaredField(ReflectionUtils.outerWindowFieldName);
                rootsField.setAccessible(true);
            }
            catch(Exception e){
                logger.logException('e',"failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
            }
            initialized = true;
        }
        catch (Exception e) {
            logger.logException('e',"failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
        }
    }

    public Iterable<RootViewMatcher> matchers;

    public WindowRootFinder() {
        super(new WeakLazyHolder.Provider<Object>() {
            @Override
            public Object provide() throws WrappedCauseRuntimeException {
                if(!initialized){
                    throw new WrappedCauseRuntimeException("Failed to initialize WindowManagerGlobal reflection fields");
                }
                Object wmGlobalObject = null;
                try {
                    wmGlobalObject = getInstanceMethod.invoke(null);
                }
                catch(InvocationTargetException e){
                    logger.log('e',"Invocation target exception when trying to invoke method getInstance for class WindowManagerGlobal");
                }
                catch(IllegalAccessException e){
                    logger.log('e',"Illegal access exception when trying to invoke method getInstance for class WindowManagerGlobal");
                }
                catch(Exception e){
                    logger.logException('e', "General exception when trying to obtain WindowManagerGlobal object", e);
                }

                return wmGlobalObject;
            }
        });
        List<RootViewMatcher> rootViewFilters = new ArrayList<>();
        rootViewFilters.add(new DecorViewWindowFinder(decorViewClass, rootsField));
        if (Build.VERSION.SDK_INT > 28) {
            rootViewFilters.add(new PopupDecorViewFilter());
        }
        else {
            try {
                Class<?> popupDecorViewClass = Class.forName(ReflectionUtils.popupDecorViewClassName);
                Field parentPopupField = popupDecorViewClass.getDeclaredField("this$0");
                parentPopupField.setAccessible(true);
                rootViewFilters.add(new PopupWindowFinder(popupDecorViewClass, parentPopupField));
            } catch (Exception e) {
                logger.logException('e',"failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
                rootViewFilters.add(new PopupDecorViewFilter());
            }
        }
        matchers = rootViewFilters;
    }

    public List<Object> findRootViews(Object wmGlobalObject) throws WrappedCauseRuntimeException {
        if(!initialized){
            throw new WrappedCauseRuntimeException("Failed to initialize WindowManagerGlobal reflection fields");
        }
        if(wmGlobalObject == null){
            throw new WrappedCauseRuntimeException("Expecting windowManagerGlobal not null");
        }
        List<Object> rootWindows = new ArrayList<>();
        try {
            Object iterableRootViews = viewsField.get(wmGlobalObject);

            if (iterableRootViews == null) {
                logger.log('w',"WindowManagerGlobal does not hold any reference to any root views at this point");
                return null;
            }

            ViewIterable viewIterable = new ViewIterable(iterableRootViews);
            for (View view : viewIterable) {
                logger.log('d',"current root view class %s hash %d", view.getClass(), view.hashCode());
                for(RootViewMatcher matcher : matchers){
                    if(matcher.matches(view)) {
                        logger.log('d',"current root view is indeed a window's DecorView");
                        Object window = matcher.findWindow(view);
                        if (window != null) {
                            rootWindows.add(window);
                            break;
                        }
                    }
                }
            }
        }
        catch(IllegalAccessException e){
            logger.log('e',"Illegal access exception when trying to obtain mViews field from WindowManagerGlobal");
        }
        catch(ClassCastException e){
            logger.log('e', "ClassCastException when trying to cast mViews field of WindowManagerGlobal to List<View>");
        }
        catch(Exception e){
            logger.logException('e', "General exception when trying to obtain Active stack window.",e);
        }
        return rootWindows;
    }


    public static class ViewIterable implements Iterable<View>{

        public List<View> views;

        public ViewIterable(Object views) throws WrappedCauseRuntimeException {
            if(views instanceof List<?>){
                this.views = (List<View>)views;
            }
            else if(views instanceof View[]){
                this.views = Arrays.asList((View[])views);
            }
            else{
                throw new WrappedCauseRuntimeException(String.format("Expecting either Views [] or List<View>; actual %s",views.getClass().getSimpleName()));
            }
        }

        @Override
        public Iterator<View> iterator() {
            return views.iterator();
        }
    }

}
