/*
 * Declares the view fields and view-model slot for the one-time-code verification screen. A
 * subclass supplies the mapped views through the constructor, which stores them as final
 * references. setViewModel is left abstract. The four digit inputs are separate fields of the same
 * custom edit-text type, so code that walks them has to name each field in turn.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.viewmodel.login.LoginOTPVerifyViewModel;

public abstract class OtpVerifyBaseBinding extends ViewDataBinding {

  // views
  @NonNull
  public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
  /**
   * otpDigit1 to otpDigit4 are filled in parameter order. Because all four share a type, an
   * argument mix-up would not be caught at compile time.
   */
  @NonNull
  public final nortetor.app.view.PasteDetectEditText otpDigit1;
  @NonNull
  public final nortetor.app.view.PasteDetectEditText otpDigit2;
  @NonNull
  public final nortetor.app.view.PasteDetectEditText otpDigit3;
  @NonNull
  public final nortetor.app.view.PasteDetectEditText otpDigit4;
  @NonNull
  public final android.widget.FrameLayout submitContainer;
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView backButton;
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView infoIcon;
  @NonNull
  public final android.widget.RelativeLayout resendLayout;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView resendText;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView timerText;
  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView titleText;


  /**
   * This field is public and mutable. Assigning it depends on the subclass's implementation of
   * setViewModel.
   */
  public LoginOTPVerifyViewModel viewModel;

  /**
   * Several parameters share a type, such as the three AppCompatImageView arguments and the four
   * digit fields. The order of arguments is therefore the only thing that decides which view lands
   * in which field.
   */
  public OtpVerifyBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
      , ConstraintLayout rootLayout
      , nortetor.app.view.PasteDetectEditText  otpDigit1
      , nortetor.app.view.PasteDetectEditText  otpDigit2
      , nortetor.app.view.PasteDetectEditText  otpDigit3
      , nortetor.app.view.PasteDetectEditText  otpDigit4
      , android.widget.FrameLayout submitContainer
      , androidx.appcompat.widget.AppCompatImageView backButton
      , androidx.appcompat.widget.AppCompatImageView infoIcon
      , androidx.appcompat.widget.AppCompatImageView appCompatImageView
      , android.widget.LinearLayout otpLayout
      , android.widget.RelativeLayout resendLayout
      , androidx.appcompat.widget.AppCompatTextView resendText
      , androidx.appcompat.widget.AppCompatTextView timerText
      , androidx.appcompat.widget.AppCompatTextView titleText
      , androidx.appcompat.widget.AppCompatTextView appCompatTextView
  ) {
    super(bindingComponent, root, localFieldCount);
    this.rootLayout = rootLayout;
    this.otpDigit1 = otpDigit1;
    this.otpDigit2 = otpDigit2;
    this.otpDigit3 = otpDigit3;
    this.otpDigit4 = otpDigit4;
    this.submitContainer = submitContainer;
    this.backButton = backButton;
    this.infoIcon = infoIcon;
    this.resendLayout = resendLayout;
    this.resendText = resendText;
    this.timerText = timerText;
    this.titleText = titleText;
  }

  /**
   * Subclasses implement this to accept the verification screen's view model.
   */
  public abstract void setViewModel(LoginOTPVerifyViewModel viewModel);

}
