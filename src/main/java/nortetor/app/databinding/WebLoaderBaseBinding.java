/*
 * Declares the views of a web screen that also carries loading overlays: a ConstraintLayout, a
 * LinearLayout, a progress bar and a WebView. WebLoaderBinding maps the layout and passes the
 * views in this constructor's order. The stored references are final and stay fixed.
 */
package nortetor.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class WebLoaderBaseBinding extends ViewDataBinding {

    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout cnslAddPhotoLoader;
    @NonNull
    public final android.widget.LinearLayout llRegLoader;
    @NonNull
    public final android.widget.ProgressBar pbLoader;
    @NonNull
    public final android.webkit.WebView wvWebApps;

    /**
     * WebLoaderBinding passes slots 4, 5, 3, 2 and 1 in that order. The first argument is a
     * LottieAnimationView, so the slot behind it must hold that type.
     */
    public WebLoaderBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
            , com.airbnb.lottie.LottieAnimationView animationView
            , androidx.constraintlayout.widget.ConstraintLayout cnslAddPhotoLoader
            , LinearLayout llRegLoader
            , ProgressBar pbLoader
            , WebView wvWebApps
    ) {
        super(bindingComponent, root, localFieldCount);
        this.cnslAddPhotoLoader = cnslAddPhotoLoader;
        this.llRegLoader = llRegLoader;
        this.pbLoader = pbLoader;
        this.wvWebApps = wvWebApps;
    }


}
