package nortetor.app.view

import androidx.databinding.Observable
import nortetor.app.viewmodel.SplashScreenViewModel

/**
 * Ties the splash view model's state to its screen: when showRetryScreen turns true (an auto-login
 * the server asked to retry), the retry button is shown.
 */
object SplashHelper {

    @JvmStatic
    fun bindViewModel(viewModel: SplashScreenViewModel) {
        viewModel.showRetryScreen.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (viewModel.showRetryScreen.get()) {
                    viewModel.activity.runOnUiThread(ShowRetryRunnable(viewModel.activity))
                }
            }
        })
    }
}
