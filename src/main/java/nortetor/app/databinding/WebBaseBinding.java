/*
 * Declares a progress bar and a WebView as final fields for layouts that show web content.
 * WebViewBinding passes them in after mapping the layout.
 */
package nortetor.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class WebBaseBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ProgressBar pbLoader;
    @NonNull
    public final android.webkit.WebView wvWebApps;

    /**
     * WebViewBinding passes slot 2 for pbLoader and slot 1 for wvWebApps.
     */
    public WebBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
            , ProgressBar pbLoader
            , WebView wvWebApps
    ) {
        super(bindingComponent, root, localFieldCount);
        this.pbLoader = pbLoader;
        this.wvWebApps = wvWebApps;
    }


}
