/*
 * Click handler that finishes the given ChooseProfilePhotoActivity when any view it is set on is
 * clicked.
 */
package nortetor.app.view.photo

import android.view.View

class CloseActivityListener(val activity: ChooseProfilePhotoActivity) : View.OnClickListener {
    // region - Public Methods
    override fun onClick(v: View?) {
        activity.finish()
    }
}
