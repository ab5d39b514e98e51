package nortetor.app.view.login

import android.view.View
import nortetor.app.common.AppUtils

/**
 * On click, passes the stored number with an empty message to AppUtils.shareOnWhatsApp for the
 * activity.
 */
class WhatsappClickListener(
    private val activity: LoginActivity,
    private val whatsAppNum: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        AppUtils.shareOnWhatsApp(activity, whatsAppNum, "")
    }

}
