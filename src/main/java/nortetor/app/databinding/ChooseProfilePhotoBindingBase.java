/*
 * Exposes the choose-profile-photo screen's submit frame, gallery grid and two image views as
 * non-null public fields set once in the constructor.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class ChooseProfilePhotoBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final GridView gridView;
    @NonNull
    public final AppCompatImageView imageView1;
    @NonNull
    public final AppCompatImageView imageView2;

    public ChooseProfilePhotoBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                   ConstraintLayout cnslCamera, FrameLayout flSubmit, GridView gvGallery,
                                   AppCompatImageView ivBack, AppCompatImageView ivPhotoView, AppCompatTextView tvTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Fields are named by type, not role: frameLayout is the submit frame flSubmit, gridView
        // is gvGallery, imageView1 is ivBack and imageView2 is ivPhotoView.
        this.frameLayout = flSubmit;
        this.gridView = gvGallery;
        this.imageView1 = ivBack;
        this.imageView2 = ivPhotoView;
    }
}
