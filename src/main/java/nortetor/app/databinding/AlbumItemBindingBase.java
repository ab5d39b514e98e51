/*
 * Holds the album item's views as non-null public fields, under names that differ from their
 * layout ids, so callers can use them without lookups.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class AlbumItemBindingBase extends androidx.databinding.ViewDataBinding {
    @NonNull
    public final ConstraintLayout layoutAlbum;
    @NonNull
    public final ConstraintLayout layoutCamera;
    @NonNull
    public final AppCompatImageView imageViewPhoto;
    @NonNull
    public final AppCompatImageView imageViewShadow;
    @NonNull
    public final ConstraintLayout layoutMore;
    @NonNull
    public final AppCompatTextView textFolderName;
    @NonNull
    public final AppCompatTextView textPhotoCount;

    /**
     * Parameters come in the order AlbumItemBinding casts its mapped slots, so reordering them
     * here means reordering those casts.
     */
    public AlbumItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                   AppCompatImageView cameraPic, ConstraintLayout cnslAlbum, ConstraintLayout cnslCamera,
                                   AppCompatImageView ivPhoto, AppCompatImageView ivShadow, ConstraintLayout cnslMore,
                                   AppCompatTextView tvFolderName, AppCompatTextView tvNewPic, AppCompatTextView tvPhotoCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Each field keeps the view of the id its parameter is named after: layoutAlbum is
        // cnslAlbum, layoutCamera is cnslCamera, and layoutMore is the slot-0 view.
        this.layoutAlbum = cnslAlbum;
        this.layoutCamera = cnslCamera;
        this.imageViewPhoto = ivPhoto;
        this.imageViewShadow = ivShadow;
        this.layoutMore = cnslMore;
        this.textFolderName = tvFolderName;
        this.textPhotoCount = tvPhotoCount;
    }
}
