/*
 * Binds the profile-photo picker layout to typed view references. The public constructor walks the
 * inflated tree once with mapBindings and uses viewIndexes to put each view into a numbered slot.
 * The private constructor then casts those slots into the base class fields and rootLayout.
 * mDirtyFlags is the only mutable state: the constructor and invalidateAll set it to nonzero and
 * request a rebind, executeBindings sets it back to zero, and hasPendingBindings reports whether
 * it is nonzero. Nothing else is bound, so a rebind only clears the flag.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class ChooseProfilePhotoBinding extends ChooseProfilePhotoBindingBase {

    /**
     * Maps each view id to its slot in the array that mapBindings returns. The slots here run from
     * 1 to 6; slot 0 is not listed and is later cast to the root layout.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(R.id.ibBack, 1);
        viewIndexes.put(R.id.tvChoosePhotoLbl, 2);
        viewIndexes.put(R.id.cnslPhoto, 3);
        viewIndexes.put(R.id.ivAvatar, 4);
        viewIndexes.put(R.id.gvPhotos, 5);
        viewIndexes.put(R.id.flSubmit, 6);
    }

    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public ChooseProfilePhotoBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 7 sizes the slot array as one more than the highest slot index, 6. Adding a
        // view with slot 7 would need this raised to 8.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, viewIndexes));
    }

    private ChooseProfilePhotoBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes the views in its own parameter order, so each cast must read
        // the slot that viewIndexes gave that id. For example, gvPhotos is slot 5 and is passed
        // third.
        super(bindingComponent, root, 0
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
                , (android.widget.FrameLayout) bindings[6]
                , (android.widget.GridView) bindings[5]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Stores this binding on the root view under the library's dataBinding key, so the binding
        // can be looked up from the view later.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // The binding stays dirty until executeBindings() runs. Every read and write of mDirtyFlags takes
            // this lock.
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
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
