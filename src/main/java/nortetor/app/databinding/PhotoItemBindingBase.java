/*
 * Holds the photo item's image views and root layout as non-null public fields set once in the
 * constructor.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class PhotoItemBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final AppCompatImageView imageViewPhoto;
    @NonNull
    public final AppCompatImageView imageViewShadow;
    @NonNull
    public final AppCompatImageView imageViewSelection;
    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * PhotoItemBinding relies on this parameter order in its positional casts, so a change here
     * needs the same change there.
     */
    public PhotoItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                   AppCompatImageView ivPhoto, AppCompatImageView ivShadow, AppCompatImageView ivSelection, ConstraintLayout cnslRoot
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageViewPhoto = ivPhoto;
        this.imageViewShadow = ivShadow;
        this.imageViewSelection = ivSelection;
        this.rootLayout = cnslRoot;
    }
}
