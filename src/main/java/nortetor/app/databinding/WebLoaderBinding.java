/*
 * Binds a web layout that has loader overlays. The public constructor maps six slots, and the
 * private constructor hands slots 1 to 5 to WebLoaderBaseBinding and keeps slot 0 as the root.
 * mDirtyFlags, guarded by the instance lock, is set to 1 on construction and by invalidateAll, and
 * executeBindings resets it to 0. No layout variables or observed fields exist.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class WebLoaderBinding extends WebLoaderBaseBinding {

    /**
     * Ids map to slots 1 to 5. Slot 0 is the root and is not listed.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(R.id.wvWebApps, 1);
        viewIndexes.put(R.id.pbLoader, 2);
        viewIndexes.put(R.id.llRegLoader, 3);
        viewIndexes.put(R.id.animationView, 4);
        viewIndexes.put(R.id.cnslAddPhotoLoader, 5);
    }

    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public WebLoaderBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 6 covers slots 0 to 5, one more than cnslAddPhotoLoader's slot.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, viewIndexes));
    }

    private WebLoaderBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are read out of order to match the base parameters. For example, slot 5,
        // cnslAddPhotoLoader, is the second argument.
        super(bindingComponent, root, 0
                , (com.airbnb.lottie.LottieAnimationView) bindings[4]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
                , (android.widget.LinearLayout) bindings[3]
                , (android.widget.ProgressBar) bindings[2]
                , (android.webkit.WebView) bindings[1]
        );
        // This cast requires the layout root to be a ConstraintLayout. Any other root type throws
        // ClassCastException here.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // hasPendingBindings() reports true until executeBindings() clears this, and both use the same lock.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        // Sets the flag back to 1 so that hasPendingBindings returns true until the rebind
        // requested next runs executeBindings.
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
