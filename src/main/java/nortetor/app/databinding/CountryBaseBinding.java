/*
 * Holds the three views of a country list row as final fields. The subclass constructor sets them
 * once after mapping the inflated row, and they never change afterwards.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class CountryBaseBinding extends ViewDataBinding {

  // views
  @NonNull
  public final android.widget.TextView countryName;
  @NonNull
  public final android.widget.LinearLayout itemLayout;
  @NonNull
  public final android.widget.ImageView radioButton;

  /**
   * localFieldCount goes straight to ViewDataBinding. CountryItemBinding passes 0 because it
   * observes no fields.
   */
  public CountryBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
      , android.widget.TextView countryName
      , android.widget.LinearLayout itemLayout
      , android.widget.ImageView radioButton
  ) {
    super(bindingComponent, root, localFieldCount);
    this.countryName = countryName;
    this.itemLayout = itemLayout;
    this.radioButton = radioButton;
  }


}
