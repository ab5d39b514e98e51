/*
 * Toggles the country-code picker on the login screen. It hides the soft keyboard and sets the
 * prompt text, then either restores the layout or hides the email input and loader and shows the
 * form card. The shared activity.countryPending flag records which state is open, so each click
 * flips it.
 */
package nortetor.app.view.login

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import nortetor.app.R

class CountryDropdownClickListener(private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any failure while hiding the keyboard is swallowed, so the toggle below still runs.
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
            }
        } catch (e: Exception) {

        }
        activity.binding.signUpLink.text = activity.getString(R.string.select_your_countrycode)

        // Toggle the country code list
        if (activity.countryPending) {
            activity.resetLayout()
            activity.countryPending = false
        } else {
            activity.binding.emailInput.visibility = View.GONE
            activity.binding.loaderContainer.visibility = View.GONE
            activity.binding.formCard.visibility = View.VISIBLE
            activity.binding.logoImage.setImageResource(R.drawable.ic_drop_up)
            activity.countryPending = true
            activity.binding.headerLayout.background = activity.getDrawable(R.drawable.bg_red_line)
        }
    }
}
