/*
 * Binds the language dialog layout. The public constructor maps the views into five slots, and the
 * private constructor casts them for LanguageBaseBinding and keeps slot 0 as a RelativeLayout
 * root. mDirtyFlags is guarded by the instance lock. It is set to 1 on construction and by
 * invalidateAll, and executeBindings clears it. No variables or observed fields exist, so
 * setVariable and onFieldChange return false.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import nortetor.app.R;

public class LanguageDialogBinding extends LanguageBaseBinding {

  /**
   * The ids map to slots 1 to 4. Slot 0 is the root and is not listed.
   */
  public static final SparseIntArray viewIndexes = new SparseIntArray();

  static {
    viewIndexes.put(R.id.ivClose, 1);
    viewIndexes.put(R.id.tvContent1, 2);
    viewIndexes.put(R.id.tvContent2, 3);
    viewIndexes.put(R.id.flChangeLang, 4);
  }

  public long mDirtyFlags = -1L;
  // views
  @NonNull
  public final RelativeLayout rootLayout;

  public LanguageDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // The count 5 covers slots 0 through 4. It must grow whenever a higher slot is added to
    // viewIndexes.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIndexes));
  }

  private LanguageDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // flChangeLang sits in slot 4 but is passed first, because the base class lists
    // changeLangLayout first.
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[4]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
    );
    // This cast requires the layout root to be a RelativeLayout. A different root type would fail
    // here with ClassCastException.
    this.rootLayout = (android.widget.RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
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
    // Marking the binding dirty again makes hasPendingBindings return true until the requested
    // rebind runs executeBindings.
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
