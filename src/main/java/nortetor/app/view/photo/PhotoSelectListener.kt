/*
 * Click handler that reports an album tap at the bound position to the albums adapter's listener,
 * if one is set.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoSelectListener(
    val adapter: GalleryAlbumsAdapter,
    val position: Int,
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        adapter.listener?.onAlbumClick(position)
    }
}
