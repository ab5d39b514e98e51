/*
 * Keeps the photo view's submit frame and image view as non-null public fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public abstract  class PhotoViewBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final AppCompatImageView imageView;

    /**
     * Parameter order must match PhotoViewBinding's casts: frame, then image, then the submit text
     * view.
     */
    public PhotoViewBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                   FrameLayout frameLayout, AppCompatImageView imageView, AppCompatTextView tvsubmit
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frameLayout = frameLayout;
        this.imageView = imageView;
    }
}
