/*
 * Binds a plain web layout with a WebView and a progress bar. The public constructor maps three
 * slots, and the private constructor passes slots 2 and 1 to WebBaseBinding and keeps slot 0 as
 * the ConstraintLayout root. mDirtyFlags is set on construction and by invalidateAll, and
 * executeBindings clears it. setVariable and onFieldChange return false because nothing else is
 * bound.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class WebViewBinding extends WebBaseBinding {

    /**
     * Ids map to slots 1 and 2. Slot 0 is the root and is not listed.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(R.id.wvWebApps, 1);
        viewIndexes.put(R.id.pbLoader, 2);
    }

    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public WebViewBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 3 covers slots 0 to 2. It must grow if viewIndexes gains a higher slot.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, viewIndexes));
    }

    private WebViewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // pbLoader is slot 2 but is passed first, because WebBaseBinding lists the progress bar
        // before the WebView.
        super(bindingComponent, root, 0
                , (android.widget.ProgressBar) bindings[2]
                , (android.webkit.WebView) bindings[1]
        );
        // This cast requires the layout root to be a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // The binding stays dirty until executeBindings() runs, and hasPendingBindings() reads this under the same lock.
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
        // Marks the binding dirty under the same lock that hasPendingBindings reads. requestRebind
        // then schedules the pass that clears it.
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
