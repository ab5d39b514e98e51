/*
 * RecyclerView adapter that shows PhotoUpload items together with their upload state. Each row
 * loads the image from its content Uri with Glide and shows the file path resolved through a
 * MediaStore query. It switches between a finished look and an in-progress look that has a
 * progress bar and a cancel button. The adapter reads the images list on every bind, so whoever
 * owns the list must pair each change with the matching RecyclerView notify call.
 */
package nortetor.app.view.photo

import android.content.Context
import android.net.Uri
import android.database.Cursor
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import nortetor.app.R
import nortetor.app.databinding.UploadItemBindingBase
import nortetor.app.model.entity.PhotoUpload

class ImagePreviewAdapter(val context: Context, imagesList: ArrayList<PhotoUpload>) :
    RecyclerView.Adapter<ImagePreviewAdapter.ImageViewHolder>() {

    /**
     * images refers to the caller's list itself, not a copy, so changes to that list reach the
     * adapter.
     */
    val images: ArrayList<PhotoUpload> = imagesList

    var onItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = images[position]
        Glide.with(context).load(image.sdcardPath).into(holder.binding.imageViewPhoto)

        // sdcardPath must be non-null; the path query runs on the main thread each time a row is
        // bound.
        holder.binding.textPhotoPath.text = getRealPathFromURI(image.sdcardPath!!)

        if (image.isUploaded) {
            holder.binding.imageViewPhoto.alpha = 1.0f
            holder.binding.progressBar.visibility = View.GONE
            holder.binding.imageViewCancel.visibility = View.GONE
        } else {
            holder.binding.imageViewPhoto.alpha = 0.5f
            holder.binding.progressBar.visibility = View.VISIBLE
            holder.binding.imageViewCancel.visibility = View.VISIBLE
        }


        // A fresh listener is set on every bind because holders are reused for other positions.
        holder.binding.imageViewCancel.setOnClickListener(
            CancelUploadClickListener(
                this,
                holder
            )
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = DataBindingUtil.inflate<UploadItemBindingBase>(
            LayoutInflater.from(parent.context),
            R.layout.vh_image_preview,
            parent, false
        )

        return ImageViewHolder(binding)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    inner class ImageViewHolder(val binding: UploadItemBindingBase) :
        RecyclerView.ViewHolder(binding.root) {
    }

    // convert path to actual path in sd card
    private fun getRealPathFromURI(contentUri: Uri): String? {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor =
                context.contentResolver.query(contentUri, proj, null, null, null)
            // A null cursor, a missing DATA column or an empty result throws and is caught, so the
            // caller gets an empty string.
            val column_index: Int = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor!!.moveToFirst()
            cursor!!.getString(column_index)
        } catch (e: Exception) {
            Log.e("PathEx", "getRealPathFromURI Exception : $e")
            ""
        } finally {
            if (cursor != null) {
                cursor!!.close()
            }
        }
    }
}
