/*
 * Fills an AdapterView with selectable photos, one row per PhotoUpload. Each row shows the photo
 * from its sdcardPath, a border overlay, and a selected or unselected circle chosen from the
 * item's isSeleted flag. Taps and long presses go through per-row listener objects to a single
 * OnPhotoClickListener, which receives the position. The adapter never changes selection itself,
 * so a caller must update the items and then call notifyDataSetChanged for the circle to change.
 */
package nortetor.app.view.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import nortetor.app.R
import nortetor.app.databinding.PhotoItemBindingBase
import nortetor.app.model.entity.PhotoUpload

class GalleryPhotosAdapter(private val context: Context, private val photosList:ArrayList<PhotoUpload>) : BaseAdapter() {
    /**
     * Corner radius in pixels, truncated from the dimension resource.
     */
    private var thumbSize: Int = context.resources.getDimension(R.dimen._10sdp).toInt()
    /**
     * Crops each image to fill its view, then rounds the corners by thumbSize; both Glide loads
     * share these options.
     */
    private var requestOptions: RequestOptions =
        RequestOptions()
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(thumbSize)))
    /**
     * While null, taps and long presses do nothing, although long presses are still consumed.
     */
    var listener: OnPhotoClickListener? = null

    override fun getCount(): Int {
        return photosList.size
    }

    override fun getItem(position: Int): Any {
        return photosList[position]
    }

    /**
     * The position doubles as the id, so ids shift whenever the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates vh_choose_photo without
     * attaching it, since the AdapterView adds the returned view.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val viewHolder: VhChoosePhotos
        if (view == null) {
            val binding: PhotoItemBindingBase =
                DataBindingUtil.inflate(
                    LayoutInflater.from(context),
                    R.layout.vh_choose_photo,
                    parent,
                    false
                )
            view = binding.root
            viewHolder = VhChoosePhotos(binding)
            // Later calls with this view read the holder back from the tag instead of inflating
            // again.
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as VhChoosePhotos
        }

        val item = photosList[position]
        // Both branches set an icon, because a recycled view may still show the previous row's
        // state.
        if(item.isSeleted){
            viewHolder.binding.imageViewShadow.setImageResource(R.drawable.ic_select_circle)
        }else{
            viewHolder.binding.imageViewShadow.setImageResource(R.drawable.ic_unselect_circle)
        }

        // Glide cancels any pending load on this ImageView first, so fast scrolling does not leave
        // a stale photo in a reused row.
        Glide.with(context).load(item.sdcardPath).apply(requestOptions)
            .into(viewHolder.binding.imageViewPhoto)
        // The border drawable goes into imageViewSelection, while the selection circle goes into
        // imageViewShadow.
        Glide.with(context).load(R.drawable.photo_bottom_border).apply(requestOptions)
            .into(viewHolder.binding.imageViewSelection)
        //click listeners
        viewHolder.binding.root.setOnClickListener(PhotoItemActionListener(this,position))
        // New listeners are set on every bind so that a recycled view reports its current
        // position.
        viewHolder.binding.root.setOnLongClickListener(PhotoItemLongClickListener(this,position))
        return view
    }

    internal class PhotoItemActionListener(private val adapter: GalleryPhotosAdapter, private val position: Int):View.OnClickListener{
        override fun onClick(view: View?) {
            adapter.listener?.onItemClick(position)
        }
    }

    internal class PhotoItemLongClickListener(private val adapter: GalleryPhotosAdapter, private val position: Int):View.OnLongClickListener{
        override fun onLongClick(view: View?): Boolean {
            adapter.listener?.onItemLongClick(position)
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            return true
        }
    }

    interface OnPhotoClickListener{
        fun onItemClick(position:Int)
        fun onItemLongClick(position: Int)
    }

    /**
     * Keeps the binding so a recycled row is rebound without looking up its views again.
     */
    private inner class VhChoosePhotos(val binding:PhotoItemBindingBase)
}
