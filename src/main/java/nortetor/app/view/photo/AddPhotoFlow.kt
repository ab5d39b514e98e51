package nortetor.app.view.photo

import nortetor.app.view.HomeScreenActivity

/**
 * Hooks of the add-photo flow that need no screen.
 */
object AddPhotoFlow {
    /**
     * The add-photo step was left without a photo: HomeScreenActivity handles the skip when it
     * is shown again.
     */
    @JvmStatic
    fun onAddPhotoSkipped() {
        HomeScreenActivity.pendingPhotoSkip = true
    }
}
