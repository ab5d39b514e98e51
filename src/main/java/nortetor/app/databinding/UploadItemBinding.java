/*
 * Binds the upload item layout, which has no data variables. mapBindings finds the photo, progress
 * bar, path text and cancel image once, the private constructor passes them to
 * UploadItemBindingBase and keeps the root, and the dirty flag only tracks the single pending
 * rebind.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class UploadItemBinding extends UploadItemBindingBase {

    /**
     * Holds a slot per view id in the mapBindings result, with slot 0 for the tag-matched root, so
     * 5 slots cover 0 to 4.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    @NonNull
    public final ConstraintLayout rootLayout;

    static {
        VIEW_IDS.put(R.id.ivPhoto, 1);
        VIEW_IDS.put(R.id.pbHorizontalLoader, 2);
        VIEW_IDS.put(R.id.tvPhotoPath, 3);
        VIEW_IDS.put(R.id.ivCancelUpload, 4);
    }

    /**
     * Starts with all bits set. The constructor narrows it to 1, and only executeBindings() clears it to 0.
     */
    public long mDirtyFlags = -1L;

    public UploadItemBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, VIEW_IDS));
    }

    // Takes the views already mapped from the layout
    private UploadItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base parameter order: cancel image from slot 4, photo from slot 1,
        // progress bar from slot 2 and path text from slot 3.
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[4], (AppCompatImageView) bindings[1], (ProgressBar) bindings[2], (AppCompatTextView) bindings[3]);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        // Stores this binding on the root under the dataBinding id so it can be looked up from the
        // view later.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // Stays pending until executeBindings, scheduled by requestRebind, clears it.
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
        // There are no observable fields, so no change is handled.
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
