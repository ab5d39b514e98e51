/*
 * Finishes the held ChoosePhotoActivity whenever the view it is attached to is clicked.
 */
package nortetor.app.view.photo

import android.view.View

class ChoosePhotoCloseListener(private val activityRef: ChoosePhotoActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activityRef.finish()
    }
}
