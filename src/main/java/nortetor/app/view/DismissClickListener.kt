/*
 * Click handler that closes the given language dialog on any tap.
 */
package nortetor.app.view

import android.view.View

class DismissClickListener(private val fragment: ChangeLanguageDialog) :
    View.OnClickListener {
    override fun onClick(v: View) = fragment.dismiss()
}
