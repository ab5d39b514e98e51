/*
 * Binds the folder-more item layout, which has no data variables. mapBindings finds the views
 * once, the private constructor passes them to FolderMoreItemBindingBase, and the dirty flag only
 * records whether the single rebind has run.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class FolderMoreItemBinding extends FolderMoreItemBindingBase {

    /**
     * Gives each view id its slot in the mapBindings result. Slot 0 is the view matched by its
     * binding tag, so 7 slots cover 0 to 6.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.ivPhoto, 1);
        VIEW_IDS.put(R.id.ivShadow, 2);
        VIEW_IDS.put(R.id.tvFolderName, 3);
        VIEW_IDS.put(R.id.tvPhotoCount, 4);
        VIEW_IDS.put(R.id.cnslMoreFolders, 5);
        VIEW_IDS.put(R.id.tvMoreLbl, 6);
    }

    /**
     * Starts with all bits set. The constructor narrows it to 1, and only executeBindings() clears it to 0.
     */
    public long mDirtyFlags = -1L;

    public FolderMoreItemBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, VIEW_IDS));
    }

    // Takes the views already mapped from the layout
    private FolderMoreItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the base constructor: slot 0 arrives as rootLayout and becomes
        // layoutFolder, whose binding tag is cleared next.
        super(bindingComponent, root, 0, (ConstraintLayout) bindings[5],
                (AppCompatImageView) bindings[1],(AppCompatImageView) bindings[2], (ConstraintLayout) bindings[0],
                (AppCompatTextView) bindings[3], (AppCompatTextView)bindings[6], (AppCompatTextView)bindings[4]);
        layoutFolder.setTag(null);
        // Lets the library find this binding from the root view through the dataBinding tag.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized(this) {
            // Setting 1 makes hasPendingBindings true until the scheduled executeBindings resets
            // it to 0.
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
        // Nothing is observed, so no field change triggers a rebind.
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
