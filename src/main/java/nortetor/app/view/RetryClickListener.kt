/*
 * Handles a retry tap on the splash screen: hides the retry button and loader if the button is
 * showing, then reruns handleIntentData.
 */
package nortetor.app.view

import android.view.View

class RetryClickListener(private val activity: SplashScreenActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        activity.apply {
            if (binding.retryBtn.visibility == View.VISIBLE) {
                binding.retryBtn.visibility = View.GONE
                binding.pbLoader.visibility = View.GONE
            }
            handleIntentData()
        }
    }
}
