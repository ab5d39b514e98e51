/*
 * Chooses the first screen after the splash from stored preferences, and finishes the splash
 * activity in every branch.
 */
package nortetor.app.view

import android.content.Intent
import nortetor.app.common.AppUtils
import nortetor.app.model.PrefsManager
import nortetor.app.view.login.LoginActivity

class StartupRouteRunnable(private val activity: SplashScreenActivity) : Runnable {
    override fun run() {
        val mobileno: String = "${PrefsManager.getInstance(activity).getValue("MobileNo", "")}"
        // A saved mobile number plus a non-empty language leads to HomeScreenActivity when
        // "ForRegistration" is true, and to LoginActivity otherwise.
        if(mobileno!="" && !AppUtils.getLanguage(activity).equals(""))
        {
            val ForRegistration = PrefsManager.getInstance(activity.applicationContext).getValue("ForRegistration", false) as Boolean
            if(ForRegistration){
                activity.startActivity(Intent(activity.applicationContext, HomeScreenActivity::class.java))
                activity.finish()
            }else{
                activity.startActivity(Intent(activity.applicationContext, LoginActivity::class.java))
                activity.finish()
            }

        }
        else
        {
            // Without a saved number or language, a stored "AppLanguage" goes straight to
            // LoginActivity; if it is empty, the language page opens first.
            val status = PrefsManager.getInstance(activity.applicationContext).getValue("AppLanguage", "") as String
            if(status!=""){
                activity.startActivity(Intent(activity.applicationContext, LoginActivity::class.java))
                activity.finish()
            }else{
                activity.startActivity(Intent(activity.applicationContext, LanguageWebViewActivity::class.java))
                activity.finish()
            }

        }

    }

}
