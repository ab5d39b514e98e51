package nortetor.app.view.photo

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Cancels a photo that is not uploaded yet: ImageUploadService drops it from its list, under the
 * same position, and the preview list drops it too.
 */
class CancelUploadClickListener(
    private val adapter: ImagePreviewAdapter,
    private val holder: ImagePreviewAdapter.ImageViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val position = holder.adapterPosition
        if (position == -1) return
        val intent = Intent("RemoveImageUploadedAt")
        intent.putExtra("ImageUploadedPosition", position)
        LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent)
        adapter.images.removeAt(position)
        adapter.notifyItemRemoved(position)
    }
}
