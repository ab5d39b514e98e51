/*
 * Shows gallery folders in a RecyclerView as rounded thumbnails with a name and a photo count, and
 * can turn the final folder into a "more" tile. A holder is inflated once per view and then
 * rebound for each position it is reused at. Every bind reloads both images through Glide with the
 * shared crop-and-round options and sets a fresh click listener. The adapter keeps a reference to
 * the RecyclerView it is attached to and exposes a ViewActionCallback field for callers to set.
 */
package nortetor.app.view.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import nortetor.app.R
import nortetor.app.common.ViewActionCallback
import nortetor.app.databinding.FolderMoreItemBindingBase
import nortetor.app.model.entity.GalleryItem

/**
 * Folder list in which the fourth item, when it is the last, is drawn as a "more" tile.
 */
class GalleryFoldersAdapter(
    private val context: Context,
    private val photosList: ArrayList<GalleryItem>
) : RecyclerView.Adapter<GalleryFoldersAdapter.VhGalleryFolder>() {
    var listener: ViewActionCallback? = null
    /**
     * Set in onAttachedToRecyclerView and never reset here, so it holds the last RecyclerView this
     * adapter was attached to.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Corner radius in pixels, truncated from the dimension resource. It is read once when
     * requestOptions is built, so changing it later does not alter the options.
     */
    var thumbSize = context.resources.getDimension(R.dimen._10sdp).toInt()
    var requestOptions =
        RequestOptions()
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(thumbSize)))

    override fun getItemCount(): Int {
        return photosList.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * All fields are rebound on every call, because a holder may arrive carrying another folder's
     * state.
     */
    override fun onBindViewHolder(holder: VhGalleryFolder, position: Int) {
        var item = photosList[position]
        holder.binding.textFolderName.run {
            text = item.bucketName
        }
        holder.binding.textPhotoCount.run {
            text = item.totalCount.toString()
        }
        Glide.with(context).load(item.dataUri).apply(requestOptions)
            .into(holder.binding.imageViewPhoto)
        Glide.with(context).load(R.drawable.photo_bottom_border).apply(requestOptions)
            .into(holder.binding.imageViewShadow)

        // A new listener is created per bind; it receives the holder itself rather than the
        // position.
        holder.binding.root.setOnClickListener(PhotoItemClickListener(this,holder))

        // Only the last item at position 3 becomes the tile, the one ChoosePhotosFromActivity
        // opens the album list for; with 2 or 3 items every tile is a folder.
        if (photosList.size - 1 == position && position >= 3) {
            // Example: with 4 folders, position 3 becomes the tile; with 6 folders, only position
            // 5 does, and positions 3 and 4 stay plain folders. The thumbnail is still loaded
            // under the tile.
            holder.binding.layoutMore.visibility = View.VISIBLE
            holder.binding.textFolderName.visibility = View.GONE
            holder.binding.textPhotoCount.visibility = View.GONE
        } else {
            // Name and count are restored here because a holder that was drawn as the tile can be
            // recycled into an ordinary row.
            holder.binding.layoutMore.visibility = View.GONE
            holder.binding.textFolderName.visibility = View.VISIBLE
            holder.binding.textPhotoCount.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates with the parent's context so the row picks up its theme, and does not attach it,
     * because RecyclerView attaches holders itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VhGalleryFolder {
        val binding: FolderMoreItemBindingBase =
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.vh_gallery_folders, parent, false
            )
        val holder = VhGalleryFolder(binding)
        return holder
    }


    /**
     * Declared inner, so each holder keeps a reference to the adapter; it exposes the binding that
     * onBindViewHolder fills.
     */
    inner class VhGalleryFolder(
        val binding: FolderMoreItemBindingBase
    ) : RecyclerView.ViewHolder(binding.root)
}
