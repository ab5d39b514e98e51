/*
 * Runnable that flips the given switch's checked state each time it runs.
 */
package nortetor.app.common

import androidx.appcompat.widget.SwitchCompat

class SwitchToggleRunnable(private val toggleButton: SwitchCompat) : Runnable {
    override fun run() {
        toggleButton.isChecked = !toggleButton.isChecked
    }
}
