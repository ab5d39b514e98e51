/*
 * Reaches Android and app internals by reflection. It picks internal class and field names for the
 * running API level, records whether certain classes can be loaded, and invokes methods or reads
 * fields that it looks up by name or by type. Lookups are cached in three static maps shared by
 * every caller, keyed by a class name joined to a method, field or type name. Most failures come
 * back to the caller as null or false rather than as exceptions.
 */
package com.soltefen.mobile.util;

import android.os.Build;
import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for Reflection API.
 * Also includes a number of helper methods for internal use.
 */

public class ReflectionUtils {

    public static final Logger log = LoggerFactory.getLogger(ReflectionUtils.class);

    public static String streamHandlersFieldName = "streamHandlers";
    public static String popupDecorViewClassName = "android.widget.PopupWindow$PopupDecorView";

    public static String windowManagerGlobalClassName = "android.view.WindowManagerGlobal";
    public static String getInstanceMethodName = "getInstance";

    public static String decorViewClassName = "com.android.internal.policy.impl.PhoneWindow$DecorView";

    public static String outerWindowFieldName = "this$0";

    public static final boolean hasSoltefenClass;
    public static final boolean hasFirebasePerfClass;

    public static ReflectionUtils instance = new ReflectionUtils();

    public static Map<String,Field> fieldCache;
    public static Map<String,Method> methodCache;
    public static Map<String,Class> classCache;

    static {
        // The checks run in order and later ones override earlier ones. On API 23 only the
        // DecorView name changes, to the PhoneWindow inner class. On 24 and above the DecorView,
        // outer window field and stream handler names all switch. Below 23 only the popup
        // container name changes.
        int currentSdk = Build.VERSION.SDK_INT;
        if(currentSdk < Build.VERSION_CODES.M){
            popupDecorViewClassName = "android.widget.PopupWindow$PopupViewContainer";
        }
        if(currentSdk >= Build.VERSION_CODES.M){
            decorViewClassName = "com.android.internal.policy.PhoneWindow$DecorView";
        }
        if(currentSdk > Build.VERSION_CODES.M){
            decorViewClassName = "com.android.internal.policy.DecorView";
            outerWindowFieldName = "mWindow";
            streamHandlersFieldName = "handlers";
        }

        // Each presence flag is true only when Class.forName can load the named class; a
        // ClassNotFoundException makes it false.
        boolean hasClass = true;
        try{
            Class.forName("com.soltefen.mobile.R");
        } catch (ClassNotFoundException e) {
            hasClass = false;
        }
        hasSoltefenClass = hasClass;

        hasClass = true;
        try{
            Class.forName("com.google.firebase.perf.c");
        } catch (ClassNotFoundException e) {
            hasClass = false;
        }
        hasFirebasePerfClass = hasClass;

        fieldCache = new HashMap();
        methodCache = new HashMap();
        classCache = new HashMap();
    }

    /**
     * The cache key is className_methodName- followed by the parameters' runtime class names
     * joined by '_', e.g. "a.B_run-java.lang.String_java.lang.Integer". A null owner or any null
     * parameter returns null at once.
     */
    public Object invokeMethod(final Object owner, final String className, final String methodName, final Object... paramsValues) throws NoSuchMethodException {
        if (owner == null) {
            return null;
        }

        StringBuilder classAndMethodNameBuilder = new StringBuilder().append(className).append("_").append(methodName).append("-");
        String[] objectNames = new String[paramsValues.length];
        for (int i = 0; i < paramsValues.length; i++) {
            if (paramsValues[i] == null) {
                return null;
            }
            objectNames[i] = paramsValues[i].getClass().getName();
        }

        String classAndMethodName = classAndMethodNameBuilder.append(TextUtils.join("_", objectNames)).toString();

        Method m = methodCache.get(classAndMethodName);
        try {

            if(m == null) {
                final Class<?> classWithTargetMethod = Class.forName(className);
                for (final Method method : classWithTargetMethod.getDeclaredMethods()) {
                    // Matches only on name containment and parameter count, not on parameter
                    // types, and the last matching declared method wins, so "get" also matches
                    // "getAll".
                    if (method.getName().contains(methodName) && paramsValues.length == method.getParameterTypes().length){
                        m = method;
                    }
                }

                if (m == null) {
                    // This exception is caught by the catch below, so a missing method reaches the
                    // caller as null, the same as an invocation error.
                    throw new NoSuchMethodException("method : " + methodName + " from class : " + className + " - Not Found!");
                }

                m.setAccessible(true);
                methodCache.put(classAndMethodName, m);
            }

            return m.invoke(owner, paramsValues);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Ignores method names. It invokes, with a null receiver, the last declared method whose
     * parameter count equals the number of arguments. Any Throwable gives null, and nothing is
     * cached.
     */
    public static Object invokeStaticMethod(final Class<?> classWithTargetMethod,  final Object... paramsValues) {
        try {
            Method m = null;
            for (final Method candidate : classWithTargetMethod.getDeclaredMethods()) {
                if (paramsValues.length == candidate.getParameterTypes().length) {
                    m = candidate;
                }
            }
            if (m == null) {
                throw new NoSuchMethodException("method from class : " + classWithTargetMethod.getName() + " - Not Found!");
            }

            m.setAccessible(true);
            return m.invoke(null, paramsValues);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A general utility the gets a field with from owner instance by its type
     *
     * @param owner     - The instance owning the target field.
     * @param className - The class the instance belongs to.
     * @param typeClassName - Type of field we are looking for.
     * @return The object inside the target field from given owner class.
     */
    public Object getFieldByType(final Object owner, final String className, final String typeClassName) {
        if (owner == null || className == null || typeClassName == null) {
            return null;
        }

        // The cache key is className_typeClassName. Only fields declared directly on className are
        // scanned, and the first whose type name matches exactly is cached. When none matches,
        // nothing is cached and the scan repeats on the next call.
        String classAndFieldOwner = className + "_" + typeClassName;

        Field field = fieldCache.get(classAndFieldOwner);
        try {
            if(field == null) {
                final Class<?> itemClass = Class.forName(className);
                final Field[] declaredFields = itemClass.getDeclaredFields();
                for (final Field f : declaredFields) {
                    if (f.getType().getName().equals(typeClassName)) {
                        f.setAccessible(true);
                        fieldCache.put(classAndFieldOwner, f);
                        field = f;
                        break;
                    }
                }
            }

            if(field != null) {
                return field.get(owner);
            }
        } catch (Throwable t) {
            log.logThrowable('e', "failed to find "+typeClassName+" in "+className, t);
        }
        return null;
    }

    public boolean isInstanceOf(String className, Object instance){
        if(TextUtils.isEmpty(className) || instance == null) {
            return false;
        }
        try {
            // Loaded classes are cached by name; a name that fails to load is not cached and gives
            // false on every call.
            Class<?> classInstance = classCache.get(className);
            if(classInstance == null) {
                classInstance = Class.forName(className);
                classCache.put(className, classInstance);
            }
            return classInstance.isInstance(instance);
        }
        catch (Exception ignored){
            return false;
        }
    }

    /**
     * Reads a field declared directly on className by its name and caches it under
     * className_fieldName. Any failure returns null without logging.
     */
    public Object getField(final Object viewObj, final String className, final String fieldName) {
        if (viewObj == null) {
            return null;
        }

        String classAndField = className + "_" + fieldName;

        Field f = fieldCache.get(classAndField);
        try {
            if(f == null) {
                final Class<?> listenerInfoClass = Class.forName(className);
                f = listenerInfoClass.getDeclaredField(fieldName);
                f.setAccessible(true);
                fieldCache.put(classAndField, f);
            }

            return f.get(viewObj);
        } catch (Exception ex) {
        }
        return null;

    }
}
