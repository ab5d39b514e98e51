/*
 * Runnable that calls the splash screen's handleIntentData when it runs.
 */
package nortetor.app.view

class NavigateRunnable(private val activity: SplashScreenActivity) : Runnable {
    override fun run() {
        activity.handleIntentData()
    }
}
