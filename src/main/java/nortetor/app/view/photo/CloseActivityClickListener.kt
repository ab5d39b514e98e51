/*
 * Click handler that closes the album-choosing activity by finishing it; the clicked view is not
 * used.
 */
package nortetor.app.view.photo

import android.view.View

internal class CloseActivityClickListener(private val activity: ChooseGalleryAlbumActivity) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        activity.finish()
    }
}
