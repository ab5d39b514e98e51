/*
 * Opens the phone dialer prefilled with the given number when the bound view is clicked; the
 * dialer does not place the call itself.
 */
package nortetor.app.view.login

import android.content.Intent
import android.net.Uri
import android.view.View

class CallClickListener(private val callNum: String, private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$callNum")
        activity.startActivity(intent)
    }

}
