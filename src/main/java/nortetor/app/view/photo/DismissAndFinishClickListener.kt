/*
 * Click handler that closes the given dialog first, then finishes the album-choosing activity
 * behind it, ignoring the clicked view.
 */
package nortetor.app.view.photo

import android.view.View

internal class DismissAndFinishClickListener(
    private val builder: androidx.appcompat.app.AlertDialog,
    private val activity: ChooseGalleryAlbumActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        builder.dismiss()
        activity.finish()
    }

}
