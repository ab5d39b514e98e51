/*
 * Binds the upload list layout. The public constructor maps five slots, and the private
 * constructor hands slots 1 to 4 to UploadBaseBinding and keeps slot 0 as the root. Dirty tracking
 * uses mDirtyFlags under the instance lock: the constructor and invalidateAll set it to 1,
 * executeBindings clears it, and hasPendingBindings tests it. No variables or observed fields
 * exist, so setVariable and onFieldChange return false.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class UploadListBinding extends UploadBaseBinding {

    /**
     * Ids map to slots 1 to 4. Slot 0 is the root and is not listed.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(R.id.ibBack, 1);
        viewIndexes.put(R.id.tvPhotoLbl, 2);
        viewIndexes.put(R.id.rvUploadList, 3);
        viewIndexes.put(R.id.tvDone, 4);
    }

    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public UploadListBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 5 covers slots 0 to 4. Adding a view at slot 5 would need this raised to 6.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIndexes));
    }

    private UploadListBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // rvUploadList is slot 3 and tvDone is slot 4, but they are passed second and third to
        // match the base class's parameter order.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
                , (androidx.recyclerview.widget.RecyclerView) bindings[3]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        );
        // This cast requires the layout root to be a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // Marks the binding dirty, so hasPendingBindings() returns true until executeBindings() runs.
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
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        // Asks ViewDataBinding to schedule a pass that runs executeBindings, which then clears the
        // flag set just above.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
