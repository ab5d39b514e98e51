/*
 * Holds the gallery screen's grid, image view, progress bar and title text as non-null public
 * fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public abstract class GalleryBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final GridView gridView;
    @NonNull
    public final AppCompatImageView imageView;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Parameter order must match GalleryBinding's casts. The title parameter carries the
     * tvChoosePhotoLbl view and is stored as titleText.
     */
    public GalleryBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                 GridView gridView, AppCompatImageView imageView, ProgressBar progressBar, AppCompatTextView tvChoosePhotoLbl
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.gridView = gridView;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.titleText = tvChoosePhotoLbl;
    }
}
