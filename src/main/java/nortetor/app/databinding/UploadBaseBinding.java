/*
 * Declares the upload list screen's back button, list and done action as final fields.
 * UploadListBinding supplies them after mapping the layout. Nothing in this class changes after
 * construction.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class UploadBaseBinding extends ViewDataBinding {

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ibBack;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView rvUploadList;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvDone;

    /**
     * UploadListBinding passes slots 1, 3, 4 and 2 in this parameter order. The two text-view
     * parameters share a type, so their order is not checked by the compiler.
     */
    public UploadBaseBinding(Object bindingComponent, @NonNull View root, int localFieldCount
            , AppCompatImageView ibBack
            , RecyclerView rvUploadList
            , AppCompatTextView tvDone
            , androidx.appcompat.widget.AppCompatTextView tvPhotoLbl
    ) {
        super(bindingComponent, root, localFieldCount);
        this.ibBack = ibBack;
        this.rvUploadList = rvUploadList;
        this.tvDone = tvDone;
    }


}
