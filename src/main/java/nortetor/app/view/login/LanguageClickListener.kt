package nortetor.app.view.login

import android.content.Intent
import android.view.View
import nortetor.app.model.PrefsManager
import nortetor.app.view.LanguageWebViewActivity

/**
 * On click, wipes everything kept by PrefsManager and opens LanguageWebViewActivity as the only
 * activity.
 */
class LanguageClickListener(private val activity: LoginActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        val context = activity.applicationContext
        // Clear the stored local data, then restart on the language screen
        PrefsManager.getInstance(context).clear()

        val internalIntent = Intent(activity.applicationContext, LanguageWebViewActivity::class.java)
        // The flags are distinct bits, so adding them equals or-ing them; NEW_TASK with CLEAR_TASK
        // discards the existing back stack, this login screen included.
        internalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(internalIntent)
    }

}
