/*
 * Declares the splash screen's error text, loader and retry views as final fields, plus an
 * abstract setter for SplashScreenViewModel. SplashBinding maps the layout and passes the views
 * through this constructor.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import nortetor.app.viewmodel.SplashScreenViewModel;

public abstract class SplashBaseBinding extends ViewDataBinding {

  // views
  @NonNull
  public final android.widget.TextView network_err;
  @NonNull
  public final android.widget.ProgressBar pbLoader;
  @NonNull
  public final android.widget.TextView retryBtn;


  /**
   * SplashBinding passes slots 1, 3, 2 and 4 in that order. As a result, network_err comes from
   * slot 3 and pbLoader from slot 2.
   */
  public SplashBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
      , LottieAnimationView animationView
      , android.widget.TextView network_err
      , android.widget.ProgressBar pbLoader
      , android.widget.TextView retryBtn
  ) {
    super(bindingComponent, root, localFieldCount);
    this.network_err = network_err;
    this.pbLoader = pbLoader;
    this.retryBtn = retryBtn;
  }

  /**
   * Subclasses implement this. In SplashBinding it is reached from setVariable when the id is
   * BR.viewModel.
   */
  public abstract void setViewModel(SplashScreenViewModel viewModel);

}
