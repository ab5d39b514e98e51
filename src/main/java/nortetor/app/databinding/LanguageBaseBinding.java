/*
 * Holds the language dialog's views as final fields: a frame for the change action, a close icon
 * and two content text views. LanguageDialogBinding maps the inflated tree and passes the views in
 * through this constructor. The references stay fixed for the lifetime of the binding.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class LanguageBaseBinding extends ViewDataBinding {

  // views
  @NonNull
  public final android.widget.FrameLayout changeLangLayout;
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView closeIcon;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView firstContentText;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView secondContentText;


  /**
   * The two text views share a type, so swapping them would still compile. LanguageDialogBinding
   * passes slot 4 first, then slots 1, 2 and 3, matching this parameter order.
   */
  public LanguageBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
      , android.widget.FrameLayout changeLangLayout
      , androidx.appcompat.widget.AppCompatImageView closeIcon
      , androidx.appcompat.widget.AppCompatTextView firstContentText
      , androidx.appcompat.widget.AppCompatTextView secondContentText
  ) {
    super(bindingComponent, root, localFieldCount);
    this.changeLangLayout = changeLangLayout;
    this.closeIcon = closeIcon;
    this.firstContentText = firstContentText;
    this.secondContentText = secondContentText;
  }


}
