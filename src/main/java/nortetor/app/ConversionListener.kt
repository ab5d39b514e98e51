/*
 * Handles AppsFlyer conversion callbacks: on success it sets the user id given at construction and
 * logs each attribute, while the other three callbacks do nothing.
 */
package nortetor.app

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class ConversionListener (val userIdHolder: String) : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(map: Map<String, Any>) {
        AppsFlyerLib.getInstance().setCustomerUserId(userIdHolder)
        val conversionAttributes = map.keys
        for (attribute in conversionAttributes) {
            // A value is looked up by its key, so a null value is logged as "null".
            Log.d("LOG_TAG", "attribute: $attribute = " + map[attribute])
        }
    }

    override fun onConversionDataFail(s: String) {/*NA*/
    }

    override fun onAppOpenAttribution(map: Map<String, String>) {/*NA*/
    }

    override fun onAttributionFailure(s: String) {/*NA*/
    }

}
