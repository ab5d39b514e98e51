package nortetor.app.view

import com.appsflyer.share.LinkGenerator
import org.json.JSONObject

/**
 * Receives the AppsFlyer invite link made for the page's referral request and hands it to the page
 * (referralAppFlyerLinkCBFunc) on the UI thread.
 */
class ReferralBridge(@JvmField val activity: HomeScreenActivity) : LinkGenerator.ResponseListener {

    override fun onResponse(link: String?) {
        val json = JSONObject()
        json.put("status", "success")
        json.put("link", link)
        activity.runOnUiThread(AppsFlyerLinkRunnable(this, json))
    }

    override fun onResponseError(error: String?) {
        val json = JSONObject()
        json.put("status", "failure")
        json.put("message", error)
        activity.runOnUiThread(AppsFlyerLinkCallbackRunnable(this, json))
    }
}
