/*
 * Click handler that dismisses the given dialog and then finishes the album-choosing activity; the
 * clicked view is not used.
 */
package nortetor.app.view.photo

import android.view.View

internal class ExitDialogClickListener(
    private val builder: androidx.appcompat.app.AlertDialog,
    private val activity: ChooseGalleryAlbumActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        builder.dismiss()
        activity.finish()
    }

}
