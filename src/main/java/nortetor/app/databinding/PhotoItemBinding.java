/*
 * Binds the photo item layout, which has no data variables. mapBindings finds its three image
 * views and root once, the private constructor hands them to PhotoItemBindingBase, and the dirty
 * flag records only whether the initial rebind has run.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class PhotoItemBinding extends PhotoItemBindingBase {

    /**
     * Holds the slot for each view id in the mapBindings array. Slot 0 is the tag-matched root, so
     * 4 slots cover 0 to 3.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.ivPhoto, 1);
        VIEW_IDS.put(R.id.ivShadow, 2);
        VIEW_IDS.put(R.id.ivSelection, 3);
    }

    /**
     * Starts with all bits set. The constructor narrows it to 1, and only executeBindings() clears it to 0.
     */
    public long mDirtyFlags = -1L;

    public PhotoItemBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, VIEW_IDS));
    }

    // Takes the views already mapped from the layout
    private PhotoItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are cast in the base constructor's order: the photo, then slots 3 and 2, then
        // the slot-0 layout that becomes rootLayout.
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[1], (AppCompatImageView) bindings[3],(AppCompatImageView) bindings[2], (ConstraintLayout) bindings[0]);
        rootLayout.setTag(null);
        // Attaches this binding to the root under the dataBinding id so it can be found from that
        // view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized(this) {
            // The value 1 stays set until executeBindings runs from requestRebind, so
            // hasPendingBindings stays true until then.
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
