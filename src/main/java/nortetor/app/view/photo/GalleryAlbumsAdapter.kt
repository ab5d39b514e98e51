/*
 * Lists device photo albums in an AdapterView, with an optional camera tile in front of them. The
 * pageFrom string, compared ignoring case, picks the layout. For "HoroscopeFromGallery" each
 * position maps straight to an album. For any other value every position is shifted by one, which
 * reserves slot 0. Each row is a recycled view whose holder is kept in the view's tag. Glide fills
 * the thumbnail and a border overlay, and taps go through PhotoSelectListener to whatever listener
 * the caller has set.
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
import nortetor.app.databinding.AlbumItemBindingBase
import nortetor.app.model.entity.GalleryItem

class GalleryAlbumsAdapter(private val context: Context, private val arrayListAlbums: ArrayList<GalleryItem>, private val pageFrom: String) : BaseAdapter() {
    /**
     * Album index computed by the current getView call; it is overwritten on every bind and read
     * only inside that same call.
     */
    private var index: Int = 0
    /**
     * Corner radius in pixels, taken from a dimension resource and truncated to Int.
     */
    private var thumbSize: Int = context.resources.getDimension(R.dimen._10sdp).toInt()
    /**
     * Shared by both Glide loads: the image is first cropped to fill the view, then its corners
     * are rounded by thumbSize.
     */
    private var requestOptions: RequestOptions =
        RequestOptions()
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(thumbSize)))
    /**
     * While null, taps on rows do nothing.
     */
    var listener: OnAlbumClickListener? = null

    /**
     * Example: 5 albums give 5 rows for HoroscopeFromGallery and 6 for any other pageFrom, the
     * extra row being position 0.
     */
    override fun getCount(): Int {
        return if (pageFrom.equals("HoroscopeFromGallery", true))
            arrayListAlbums.size
        else
            arrayListAlbums.size.plus(1)
    }

    /**
     * Other pages map position p to album p - 1, so position 3 returns the album at index 2.
     */
    override fun getItem(position: Int): Any {
        return if (pageFrom.equals("HoroscopeFromGallery", true))
            arrayListAlbums[position]
        else
            arrayListAlbums[position - 1]
    }

    /**
     * The id mirrors the album index, so on shifted pages position 0 yields -1.
     */
    override fun getItemId(position: Int): Long {
        return if (pageFrom.equals("HoroscopeFromGallery", true))
            position.toLong()
        else
            position - 1L
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates vh_gallery_album without
     * attaching it, because the AdapterView adds the returned view itself.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val viewHolder: VhGalleryAlbum
        if (view == null) {
            val binding: AlbumItemBindingBase = DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.vh_gallery_album,
                parent,
                false
            )
            view = binding.root
            viewHolder = VhGalleryAlbum(binding)
            // Keeping the holder in the tag lets later calls with this view skip inflation and
            // binding lookup.
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as GalleryAlbumsAdapter.VhGalleryAlbum
        }

        // The camera tile appears only at position 0, and only for these three page names; it
        // replaces the album layout within the same row.
        if (position == 0 && (pageFrom.equals("TrustBadgeUpload", true)
                    || pageFrom.equals("registrationAddPhoto", true)
                    || pageFrom.equals("add_photo", true))
        ) {
            viewHolder.binding.layoutAlbum.visibility = View.GONE
            viewHolder.binding.layoutCamera.visibility = View.VISIBLE
        } else {
            // Example: with pageFrom "add_photo", position 4 reads the album at index 3.
            index = if (pageFrom.equals("HoroscopeFromGallery", true))
                position
            else
                position - 1

            // Both visibilities are set in each branch because a recycled view may still show the
            // other layout.
            viewHolder.binding.layoutAlbum.visibility = View.VISIBLE
            viewHolder.binding.layoutCamera.visibility = View.GONE


            val item = arrayListAlbums[index]
            viewHolder.binding.textFolderName.run {
                text = item.bucketName
            }
            viewHolder.binding.textPhotoCount.run {
                text = item.totalCount.toString()
            }

            // Glide cancels any earlier load into the same ImageView, so a recycled row does not
            // keep showing a previous album's thumbnail.
            Glide.with(context).load(item.dataUri).apply(requestOptions)
                .into(viewHolder.binding.imageViewPhoto)
            Glide.with(context).load(R.drawable.photo_bottom_border).apply(requestOptions)
                .into(viewHolder.binding.imageViewShadow)

        }

        //click listeners
        viewHolder.binding.root.setOnClickListener(PhotoSelectListener(this, position))
        return view
    }

    /**
     * Reports the raw adapter position, not the album index. On shifted pages the receiver must
     * subtract one, and position 0 there is the camera tile. A new instance is set on every bind,
     * so a recycled row reports its current position.
     */
    internal class PhotoSelectListener(
        private val adapter: GalleryAlbumsAdapter,
        private val position: Int
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            adapter.listener?.onAlbumClick(position)
        }
    }

    interface OnAlbumClickListener {
        fun onAlbumClick(position: Int)
    }

    /**
     * Holds the binding so a recycled row reaches its child views without inflating again.
     */
    private inner class VhGalleryAlbum(val binding: AlbumItemBindingBase)
}
