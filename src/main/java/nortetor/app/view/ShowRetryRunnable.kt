/*
 * Runnable that makes the splash screen's retry button visible when it runs.
 */
package nortetor.app.view

import android.view.View

class ShowRetryRunnable(private val activity: SplashScreenActivity) : Runnable {
    override fun run() {
        activity.binding.retryBtn.visibility = View.VISIBLE
    }
}
