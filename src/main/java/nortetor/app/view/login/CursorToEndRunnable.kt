/*
 * Moves the email input's cursor to the end of its current text, and does nothing when the text is
 * null.
 */
package nortetor.app.view.login

class CursorToEndRunnable(private val activity: LoginActivity) : Runnable {
    override fun run() {
        val text = activity.binding.emailInput.text
        if (text != null) {
            activity.binding.emailInput.setSelection(text.length)
        }
    }

}
