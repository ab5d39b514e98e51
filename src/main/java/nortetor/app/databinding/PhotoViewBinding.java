/*
 * Binds the photo view layout, which has no variables. mapBindings looks up the image, submit
 * frame and submit text once, the private constructor gives them to PhotoViewBindingBase and keeps
 * the root, and the dirty flag only marks the pending first rebind.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class PhotoViewBinding extends PhotoViewBindingBase {

    /**
     * Maps each view id to its mapBindings slot. Slot 0 is the tag-matched root, so 4 slots cover
     * 0 to 3.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    @NonNull
    public final ConstraintLayout rootLayout;
    static {
        VIEW_IDS.put(R.id.ivPhotoView, 1);
        VIEW_IDS.put(R.id.flSubmit, 2);
        VIEW_IDS.put(R.id.tvsubmit, 3);
    }

    /**
     * Starts with all bits set. The constructor narrows it to 1, and only executeBindings() clears it to 0.
     */
    public long mDirtyFlags = -1L;

    public PhotoViewBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, VIEW_IDS));
    }

    // Takes the views already mapped from the layout
    private PhotoViewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order matches the base constructor: frame from slot 2, image from slot 1 and text from
        // slot 3.
        super(bindingComponent, root, 0, (FrameLayout) bindings[2], (AppCompatImageView) bindings[1],(AppCompatTextView) bindings[3]);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        // Lets the library look this binding up from the root view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized(this) {
            // hasPendingBindings reports true from here until the scheduled executeBindings sets
            // the flag to 0.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }



    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }


    @Override
    public boolean onFieldChange(int localFieldId, Object variable, int bindingId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
