/*
 * Runnable posted when auto-login finds no network; it makes the splash screen's network-error
 * text and retry button visible.
 */
package nortetor.app.viewmodel

import android.view.View

class SplashDelayRunnable(val viewModel: SplashScreenViewModel) : Runnable {
        override fun run() {
            viewModel.activity.binding.network_err.visibility = View.VISIBLE
            viewModel.activity.binding.retryBtn.visibility = View.VISIBLE
        }
    }
