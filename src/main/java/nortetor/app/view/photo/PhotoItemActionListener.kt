/*
 * Click handler that passes the bound position to the photos adapter's listener, and does nothing
 * if no listener is set.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoItemActionListener(
    val adapter: GalleryPhotosAdapter,
    val position: Int,
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        adapter.listener?.onItemClick(position)
    }
}
