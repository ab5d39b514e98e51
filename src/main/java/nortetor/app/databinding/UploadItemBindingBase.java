/*
 * Holds the upload item's cancel image, photo, horizontal progress bar and path text as non-null
 * public fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public abstract class UploadItemBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final AppCompatImageView imageViewCancel;
    @NonNull
    public final AppCompatImageView imageViewPhoto;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final AppCompatTextView textPhotoPath;

    /**
     * UploadItemBinding matches this parameter order by position, and progressBar receives the
     * pbHorizontalLoader view.
     */
    public UploadItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                    AppCompatImageView ivCancelUpload, AppCompatImageView ivPhoto,
                                    ProgressBar progressHorizontalLoader, AppCompatTextView tvPhotoPath
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageViewCancel = ivCancelUpload;
        this.imageViewPhoto = ivPhoto;
        this.progressBar = progressHorizontalLoader;
        this.textPhotoPath = tvPhotoPath;
    }
}
