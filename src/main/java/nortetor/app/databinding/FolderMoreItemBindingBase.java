/*
 * Keeps the folder-more item's views in non-null public fields, renamed from their layout ids.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public  abstract class FolderMoreItemBindingBase extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final ConstraintLayout layoutMore;
    @NonNull
    public final AppCompatImageView imageViewPhoto;
    @NonNull
    public final AppCompatImageView imageViewShadow;
    @NonNull
    public final ConstraintLayout layoutFolder;
    @NonNull
    public final AppCompatTextView textFolderName;
    @NonNull
    public final AppCompatTextView textPhotoCount;


    /**
     * Parameter order must match the casts in FolderMoreItemBinding's private constructor. The
     * views they carry have the ids cnslMoreFolders, ivPhoto and ivShadow, then the root layout,
     * then tvFolderName, tvMoreLbl and tvPhotoCount.
     */
    public FolderMoreItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                      ConstraintLayout cnslMoreFolders, AppCompatImageView ivPhoto, AppCompatImageView ivShadow,
                                      ConstraintLayout rootLayout, AppCompatTextView tvFolderName, AppCompatTextView tvMoreLbl,
                                      AppCompatTextView tvPhotoCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // layoutMore holds cnslMoreFolders and layoutFolder holds the root layout, so the more
        // panel and the whole item are different views.
        this.layoutMore = cnslMoreFolders;
        this.imageViewPhoto = ivPhoto;
        this.imageViewShadow = ivShadow;
        this.layoutFolder = rootLayout;
        this.textFolderName = tvFolderName;
        this.textPhotoCount = tvPhotoCount;
    }
}
