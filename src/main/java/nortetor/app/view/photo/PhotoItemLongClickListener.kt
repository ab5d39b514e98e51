/*
 * Long-click handler that passes the bound position to the photos adapter's listener.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoItemLongClickListener(
    val adapter: GalleryPhotosAdapter,
    val position: Int,
) : View.OnLongClickListener {
    override fun onLongClick(p0: View?): Boolean {
        adapter.listener?.onItemLongClick(position)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
