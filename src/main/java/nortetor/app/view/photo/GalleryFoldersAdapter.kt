package nortetor.app.view.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.i
import com.bumptech.glide.load.resource.bitmap.y
import com.bumptech.glide.request.RequestOptions
import nortetor.app.R
import nortetor.app.common.ViewActionCallback
import nortetor.app.databinding.FolderMoreItemBindingBase
import nortetor.app.model.entity.GalleryItem

/**
 * Folder list in which the last item, if it is among the first four, is drawn as a "more" tile.
 */
class GalleryFoldersAdapter(
    private val context: Context,
    private val photosList: ArrayList<GalleryItem>
) : RecyclerView.e<GalleryFoldersAdapter.VhGalleryFolder>() {
    var clickListener: ViewActionCallback? = null
    var recyclerView: RecyclerView? = null
    var thumbSize = context.resources.getDimension(R.dimen._10sdp).toInt()
    var requestOptions =
        RequestOptions()
            .m(MultiTransformation(i(), y(thumbSize)), true)

    override fun a(): Int {
        return photosList.size
    }

    override fun c(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * A new listener is attached on every bind, and it is given the holder rather than a fixed
     * position.
     */
    override fun d(holder: VhGalleryFolder, position: Int) {
        var item = photosList[position]
        holder.binding.textFolderName.run {
            text = item.bucketName
        }
        holder.binding.textMoreLabel.run {
            text = item.totalCount.toString()
        }
        Glide.with(context).load(item.dataUri).apply(requestOptions)
            .into(holder.binding.imageViewPhoto)
        Glide.with(context).load(R.drawable.photo_bottom_border).apply(requestOptions)
            .into(holder.binding.imageViewShadow)

        holder.binding.w.setOnClickListener(PhotoItemClickListener(this,holder))

        // This only applies to the last item at position 0–3. With 4 items, position 3 becomes the
        // tile; with 6 items, no item does.
        if (photosList.size - 1 == position && position < 4) {
            holder.binding.layoutMore.visibility = View.VISIBLE
            holder.binding.textFolderName.visibility = View.GONE
            holder.binding.textMoreLabel.visibility = View.GONE
        } else {
            // All three visibilities are reset because a recycled holder may have been the "more"
            // tile.
            holder.binding.layoutMore.visibility = View.GONE
            holder.binding.textFolderName.visibility = View.VISIBLE
            holder.binding.textMoreLabel.visibility = View.VISIBLE
        }
    }

    override fun e(parent: ViewGroup, viewType: Int): VhGalleryFolder {
        val binding: FolderMoreItemBindingBase =
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.vh_gallery_folders, parent, false
            )
        val holder = VhGalleryFolder(binding)
        return holder
    }


    inner class VhGalleryFolder(
        val binding: FolderMoreItemBindingBase
    ) : RecyclerView.a0(binding.w)
}
