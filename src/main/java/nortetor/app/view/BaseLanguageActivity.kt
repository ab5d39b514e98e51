/*
 * Builds each subclassed screen's base context from the stored language, and restarts a screen
 * when the language dialog reports a change.
 */
package nortetor.app.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import nortetor.app.common.AppUtils
import nortetor.app.common.LocaleContextWrapper

open class BaseLanguageActivity : AppCompatActivity(), ChangeLanguageDialog.Listener {

    /**
     * Sets or clears the given bits in the window flags; for example, flags 0x6 with bits 0x4 and
     * on=false become 0x2.
     */
    fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        try {
            val win = activity.window
            val winParams = win.attributes
            if (on) {
                winParams.flags = winParams.flags or bits
            } else {
                winParams.flags = winParams.flags and bits.inv()
            }
            win.attributes = winParams
        } catch (e: Exception) {
        }

    }

    override fun attachBaseContext(newBase: Context?) {
        try {
            var lang = AppUtils.getLanguage(newBase!!)
            // A stored "tm" becomes "ta" before the locale wrapper runs.
            if (lang == "tm") {
                lang = "ta"
            }

            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, lang))
        }
        catch (e:Exception){}

    }

    override fun onLanguageChanged(activity: Activity) {
        // Recreates the same activity class with its extras and finishes the old one, so
        // attachBaseContext reapplies the newly stored language.
        val newIn = Intent(this, activity.javaClass)
        if (activity.intent != null && activity.intent.extras != null) {
            val extras = activity.intent.extras
            newIn.putExtras(extras!!)
        }
        startActivity(newIn)
        activity.finish()

        Log.d("LanguageChanged", "true")
    }
}
