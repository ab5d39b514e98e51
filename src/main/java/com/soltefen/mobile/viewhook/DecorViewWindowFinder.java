/*
 * Maps a root view to the Window that owns it. matches accepts any view whose class is ownerClass
 * or a subclass of it. findWindow reads outerWindowField from such a view by reflection and casts
 * the value to Window. Every failure is logged and turned into a null result, so callers test for
 * null instead of catching exceptions.
 */
package com.soltefen.mobile.viewhook;

import android.view.View;
import android.view.Window;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;

public class DecorViewWindowFinder implements RootViewMatcher {

    public static final Logger LOG = LoggerFactory.getLogger(DecorViewWindowFinder.class);

    public final Class<?> ownerClass;
    public final Field outerWindowField;

    public DecorViewWindowFinder(Class<?> ownerClass, Field outerWindowField) {
        this.ownerClass = ownerClass;
        this.outerWindowField = outerWindowField;
    }

    @Override
    public boolean matches(View view) {
        // getClass is called on view, so view must be non-null.
        return ownerClass.isAssignableFrom(view.getClass());
    }

    @Override
    public Object findWindow(View decorView) {
        try{
            // The field must already be readable, or IllegalAccessException leads to null. If
            // decorView is not an instance of the field's declaring class, Field.get throws
            // IllegalArgumentException, which the general catch handles.
            return (Window) outerWindowField.get(decorView);
        }
        catch (IllegalAccessException e){
            LOG.log('e', "Illegal access exception when trying to obtain outer window class from it's internal class member DecorView");
        }
        catch (ClassCastException e)
        {
            LOG.log('e', "ClassCastException when trying to cast outer window class obtain view DecorView this$0 field to Window");
        }
        catch (Exception e){
            LOG.logException('e', "General exception when trying to obtain outer window class from DecorView", e);
        }

        LOG.log('w',"Failed to obtain window from decorView");
        return null;
    }
}
