/*
 * Declares the upload photos screen's layouts, images, progress bar, list and labels as non-null
 * public fields, plus a field for a ChoosePhotosPresenter. The views are fixed at construction,
 * and the presenter is supplied later through the abstract setViewModel that a concrete binding
 * implements.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import nortetor.app.viewmodel.photo.ChoosePhotosPresenter;

public abstract class UploadPhotosBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final ConstraintLayout layoutRoot;
    @NonNull
    public final ConstraintLayout layoutTop;
    @NonNull
    public final ConstraintLayout layoutBottom;
    @NonNull
    public final AppCompatImageView imageView1;
    @NonNull
    public final AppCompatImageView imageView2;
    @NonNull
    public final AppCompatImageView imageView3;
    @NonNull
    public final AppCompatImageView imageView4;
    @NonNull
    public final AppCompatImageView imageView5;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final  AppCompatTextView textView1;
    @NonNull
    public final AppCompatTextView textView2;
    @NonNull
    public final AppCompatTextView textView3;
    @NonNull
    public final AppCompatTextView textView4;
    @NonNull
    public final AppCompatTextView textView5;
    /**
     * Null until assigned, because the constructor leaves it unset.
     */
    public ChoosePhotosPresenter viewModel;

    /**
     * Twenty views arrive by position, so a concrete binding must pass them in exactly this order.
     */
    public UploadPhotosBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                      ConstraintLayout layoutRoot, ConstraintLayout layoutTop, ConstraintLayout layoutBottom,
                                      AppCompatImageView imageView1, AppCompatImageView imageView2, AppCompatImageView imageView3,
                                      AppCompatImageView imageView4, AppCompatImageView imageView5, AppCompatImageView ivHome,
                                      AppCompatImageView ivAdd, AppCompatImageView ivShared, AppCompatImageView ivSealed,
                                      ProgressBar progressBar, RecyclerView recyclerView,
                                      AppCompatTextView textView1, AppCompatTextView textView2, AppCompatTextView textView3,
                                      AppCompatTextView textView4, AppCompatTextView textView5, AppCompatTextView tmLbl
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.layoutRoot = layoutRoot;
        this.layoutTop = layoutTop;
        this.layoutBottom = layoutBottom;
        this.imageView1 = imageView1;
        // Field numbers do not follow parameter names: imageView2 and imageView3 take imageView4
        // and imageView5, and imageView4 and imageView5 take ivAdd and ivShared.
        this.imageView2 = imageView4;
        this.imageView3 = imageView5;
        this.imageView4 = ivAdd;
        this.imageView5 = ivShared;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.textView1 = textView1;
        // In the same way, textView2 to textView4 take textView3 to textView5, and textView5 takes
        // tmLbl.
        this.textView2 = textView3;
        this.textView3 = textView4;
        this.textView4 = textView5;
        this.textView5 = tmLbl;
    }
    
    public abstract void setViewModel(final ChoosePhotosPresenter viewModel);
}
