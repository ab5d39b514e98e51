/*
 * Runnable that shows the gallery view unless the activity is already finishing.
 */
package nortetor.app.view.photo

class DeferredFinishRunnable(val activity: ChoosePhotosFromActivity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) activity.showGalleryView()
    }
}
