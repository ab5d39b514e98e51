package nortetor.app.view

import android.view.View

class RetryClickListener(private val activity: SplashScreenActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        activity.apply {
            if (mBinding.retryBtn.visibility == View.VISIBLE) {
                mBinding.retryBtn.visibility = View.GONE
                mBinding.progressBar.visibility = View.GONE
            }
            handleIntentData()
        }
    }
}
