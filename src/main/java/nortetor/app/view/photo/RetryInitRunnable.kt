/*
 * Runnable that shows the activity's gallery view unless it is already finishing.
 */
package nortetor.app.view.photo

class RetryInitRunnable(val activity: ChoosePhotosFromActivity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) activity.showGalleryView()
    }
}
