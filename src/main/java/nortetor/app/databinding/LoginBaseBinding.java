/*
 * Declares the view fields and the view-model slot for the login screen's binding, leaving
 * setViewModel to a subclass. The constructor receives the mapped views in a fixed order and
 * stores them as final references. viewModel is the only field that can change after construction.
 * Callers reach the form through fields such as emailInput, passwordInput and submitButton.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import nortetor.app.viewmodel.login.LoginViewModel;

public abstract class LoginBaseBinding extends ViewDataBinding {

  /**
   * This field is public and not final. Because setViewModel is abstract, when and how it gets
   * assigned depends on the subclass that implements that method.
   */
  public LoginViewModel viewModel;

  // views
  @NonNull
  public final androidx.recyclerview.widget.RecyclerView recyclerView;
  @NonNull
  public final android.widget.TextView titleText;
  @NonNull
  public final android.widget.RelativeLayout headerLayout;
  @NonNull
  public final android.widget.ImageView logoImage;
  @NonNull
  public final androidx.appcompat.widget.AppCompatEditText emailInput;
  @NonNull
  public final android.widget.FrameLayout loaderContainer;
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView backButton;
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView closeButton;
  @NonNull
  public final androidx.cardview.widget.CardView formCard;
  @NonNull
  public final android.widget.TextView subtitleText;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView forgotPasswordLink;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView signUpLink;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView submitButton;
  @NonNull
  public final androidx.appcompat.widget.AppCompatEditText passwordInput;


  /**
   * Callers must pass views in exactly this order. Several parameters share a type, such as
   * emailInput and passwordInput, or backButton and closeButton, so a swapped argument compiles
   * and only shows up as wrong behaviour at runtime.
   */
  public LoginBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
      , androidx.recyclerview.widget.RecyclerView recyclerView
      , android.widget.TextView titleText
      , android.widget.RelativeLayout headerLayout
      , android.widget.ImageView logoImage
      , androidx.appcompat.widget.AppCompatEditText emailInput
      , android.widget.FrameLayout loaderContainer
      , androidx.appcompat.widget.AppCompatImageView backButton
      , androidx.appcompat.widget.AppCompatImageView closeButton
      , androidx.constraintlayout.widget.ConstraintLayout constraintLayout
      , androidx.cardview.widget.CardView formCard
      , android.widget.TextView subtitleText
      , androidx.appcompat.widget.AppCompatTextView forgotPasswordLink
      , androidx.appcompat.widget.AppCompatTextView signUpLink
      , androidx.appcompat.widget.AppCompatTextView submitButton
      , androidx.appcompat.widget.AppCompatTextView appCompatTextView
      , androidx.appcompat.widget.AppCompatEditText passwordInput
  ) {
    // localFieldCount goes to ViewDataBinding before any field is assigned. Java requires the
    // super call to come first in a constructor.
    super(bindingComponent, root, localFieldCount);
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.headerLayout = headerLayout;
    this.logoImage = logoImage;
    this.emailInput = emailInput;
    this.loaderContainer = loaderContainer;
    this.backButton = backButton;
    this.closeButton = closeButton;
    this.formCard = formCard;
    this.subtitleText = subtitleText;
    this.forgotPasswordLink = forgotPasswordLink;
    this.signUpLink = signUpLink;
    this.submitButton = submitButton;
    this.passwordInput = passwordInput;
  }

  /**
   * Subclasses implement this to receive the LoginViewModel, typically by storing it in viewModel.
   */
  public abstract void setViewModel(LoginViewModel viewModel);

}
