/*
 * Click handler that finishes the album-choosing activity as soon as it is tapped; the clicked
 * view is not used.
 */
package nortetor.app.view.photo

import android.view.View

internal class FinishActivityClickListener(private val activity: ChooseGalleryAlbumActivity) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        activity.finish()
    }
}
