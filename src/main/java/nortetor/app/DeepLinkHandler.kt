/*
 * Saves the AppsFlyer deep link as text in the app preferences whenever a deep-linking result
 * carries one, and ignores results without a link.
 */
package nortetor.app

import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import nortetor.app.model.PrefsManager

class DeepLinkHandler(val application: NBAppApplication) : DeepLinkListener {

    override fun onDeepLinking(deepLinkResult: DeepLinkResult) {
        // Inside run, this is the application, which serves as the Context for PrefsManager.
        application.run {
            val deepLink: DeepLink? = deepLinkResult.deepLink
         if(deepLink!=null)
         {
            PrefsManager.getInstance(this).putValue("APPFLY_DEEKLINK_DATA",deepLink.toString(),1)
         }
        }
    }

}
