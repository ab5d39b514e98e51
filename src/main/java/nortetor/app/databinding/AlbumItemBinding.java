/*
 * Binds the album item layout, which has no data variables. mapBindings looks the views up once,
 * the private constructor hands them to AlbumItemBindingBase, and the dirty-flag methods only
 * track whether the one pending rebind has run.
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

public class AlbumItemBinding extends AlbumItemBindingBase {

    /**
     * Maps each view id to its slot in the array mapBindings returns. Slot 0 is left for the view
     * matched by its binding tag, so the array needs 9 slots for slots 0 to 8.
     */
    public static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.cnslAlbum, 1);
        VIEW_IDS.put(R.id.ivPhoto, 2);
        VIEW_IDS.put(R.id.ivShadow, 3);
        VIEW_IDS.put(R.id.tvFolderName, 4);
        VIEW_IDS.put(R.id.tvPhotoCount, 5);
        VIEW_IDS.put(R.id.cnslCamera, 6);
        VIEW_IDS.put(R.id.tvNewPic, 7);
        VIEW_IDS.put(R.id.camera_pic, 8);
    }

    /**
     * Starts with all bits set. The constructor narrows it to 1, and only executeBindings() clears it to 0.
     */
    public long mDirtyFlags = -1L;

    public AlbumItemBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, VIEW_IDS));
    }

    // Takes the views already mapped from the layout
    private AlbumItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order, not slot order, and slot 0 becomes
        // layoutMore there.
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[8], (ConstraintLayout) bindings[1], (ConstraintLayout) bindings[6],
                (AppCompatImageView) bindings[2],(AppCompatImageView) bindings[3], (ConstraintLayout) bindings[0],
                (AppCompatTextView) bindings[4], (AppCompatTextView)bindings[7], (AppCompatTextView)bindings[5]);
        layoutMore.setTag(null);
        // Stores this binding on the root under the dataBinding id, where the library looks it up
        // for that view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized(this) {
            // Flag 1 marks the one pending rebind that requestRebind schedules, and
            // executeBindings clears it.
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
        // No observable fields exist, so every change is reported as unhandled.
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
