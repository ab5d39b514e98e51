/*
 * Binds the splash screen layout and accepts one layout variable, viewModel. The public
 * constructor maps five slots, and the private constructor passes slots 1 to 4 to
 * SplashBaseBinding and keeps slot 0 as the ConstraintLayout root. mDirtyFlags is set on
 * construction and by invalidateAll, each followed by requestRebind, and executeBindings clears
 * it. setVariable is the generic entry point that routes the viewModel id to the typed setter.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.BR;
import nortetor.app.R;
import nortetor.app.viewmodel.SplashScreenViewModel;

public class SplashBinding extends SplashBaseBinding {

    /**
     * Maps ids to slots 1 to 4. Slot 0 is the root and is not listed.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(R.id.animationView, 1);
        viewIndexes.put(R.id.pbLoader, 2);
        viewIndexes.put(R.id.network_err, 3);
        viewIndexes.put(R.id.retryBtn, 4);
    }

    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public SplashBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 5 covers slots 0 to 4, one more than the highest slot in viewIndexes.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIndexes));
    }

    private SplashBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must match the types that the layout gives those ids. For example, if slot 1
        // were not a LottieAnimationView, construction would throw ClassCastException here.
        super(bindingComponent, root, 0
                , (com.airbnb.lottie.LottieAnimationView) bindings[1]
                , (android.widget.TextView) bindings[3]
                , (android.widget.ProgressBar) bindings[2]
                , (android.widget.TextView) bindings[4]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Registers this binding on the root view under the library's dataBinding key, so it can
        // be found from the view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized (this) {
            // Set to 2 rather than 1. hasPendingBindings() only tests for nonzero, so either value marks the
            // binding dirty.
            mDirtyFlags = 2L;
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
    public void setViewModel(SplashScreenViewModel viewModel) {}

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Uses the same nonzero value as the constructor, so hasPendingBindings returns true
            // until executeBindings runs.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the viewModel id is accepted. The value is cast to SplashScreenViewModel, so a
        // value of another type under that id throws ClassCastException. Any other id returns
        // false, which tells the caller the variable is unknown.
        if (BR.viewModel == variableId) {
            setViewModel((SplashScreenViewModel) variable);
            return true;
        }
        return false;
    }
}
