/*
 * Declares the photo picker screen's views as non-null public fields, plus a field for a
 * ChoosePhotoViewModel. The views are fixed at construction, while the view model is supplied
 * later through the abstract setViewModel that a concrete binding implements.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import nortetor.app.viewmodel.photo.ChoosePhotoViewModel;

public abstract  class PhotoPickerBindingBase extends ViewDataBinding{
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final GridView gridView;
    @NonNull
    public final AppCompatImageView imageView;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final AppCompatTextView textView1;
    @NonNull
    public final AppCompatTextView textView2;
    @NonNull
    public final AppCompatTextView textView3;
    /**
     * Null until assigned, because the constructor leaves it unset.
     */
    public ChoosePhotoViewModel viewModel;

    /**
     * Text parameters map by position: textView1 is tvAddPhoto, textView2 is tvCancel and
     * textView3 is tvTitle.
     */
    public PhotoPickerBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                     FrameLayout frameLayout, GridView gridView, AppCompatImageView imageView, ProgressBar progressBar,
                                     AppCompatTextView tvAddPhoto, AppCompatTextView tvCancel, AppCompatTextView tvTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frameLayout = frameLayout;
        this.gridView = gridView;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.textView1 = tvAddPhoto;
        this.textView2 = tvCancel;
        this.textView3 = tvTitle;
    }


    public abstract void setViewModel(final ChoosePhotoViewModel viewModel);
}
