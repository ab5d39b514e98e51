/*
 * Flips the stored language between "en" and "tm", tells the dialog's listener, then closes the
 * dialog.
 */
package nortetor.app.view

import android.view.View
import nortetor.app.common.AppUtils

class LanguageToggleListener(private val fragment: ChangeLanguageDialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Any stored value other than "en" (case-insensitive) switches to "en".
        val newLang = if (AppUtils.getLanguage(fragment.requireActivity().applicationContext).equals("en", true)) "tm" else "en"
        AppUtils.setLanguage(fragment.requireActivity().applicationContext, newLang)
        fragment.listener?.onLanguageChanged(fragment.mActivity!!)
        fragment.dismiss()
    }
}
