package nortetor.app.view.login

import android.view.View

class FocusChangeListener(private val activity: LoginActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Runs on both focus gain and loss; hasFocus is ignored. The number field stays disabled
        // until a country code is shown.
        if (activity.mBinding.tvCountryCode.text == null || activity.mBinding.tvCountryCode.text.equals("")) {
            activity.mBinding.tvCountryError.visibility = View.VISIBLE
            activity.mBinding.etMobileNo.isEnabled = false
        } else {
            activity.mBinding.tvCountryError.visibility = View.GONE
            activity.mBinding.etMobileNo.isEnabled = true
        }
    }
}
