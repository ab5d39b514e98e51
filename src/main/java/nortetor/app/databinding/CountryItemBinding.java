/*
 * Binds one country row. The public constructor maps the row into a three-slot array, and the
 * private constructor passes the slots to CountryBaseBinding. The row's root view, slot 0, becomes
 * itemLayout instead of a separate root field. Dirty tracking works as in the other bindings: the
 * flag is set on construction and by invalidateAll, and executeBindings clears it without binding
 * anything else.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class CountryItemBinding extends CountryBaseBinding {

  public static final SparseIntArray viewIndexes = new SparseIntArray();

  static {
    viewIndexes.put(R.id.radio_btn, 1);
    viewIndexes.put(R.id.contry_name, 2);
  }

  public long mDirtyFlags = -1L;

  public CountryItemBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // Three slots: slot 0 holds the row root, and slots 1 and 2 come from viewIndexes.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, viewIndexes));
  }

  private CountryItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[2]
        , (android.widget.LinearLayout) bindings[0]
        , (android.widget.ImageView) bindings[1]
    );
    // itemLayout is the root from slot 0, so clearing its plain tag here does the job that
    // rootLayout.setTag does in the other bindings.
    this.itemLayout.setTag(null);
    root.setTag(androidx.databinding.library.R.id.dataBinding, this);
    synchronized (this) {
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
