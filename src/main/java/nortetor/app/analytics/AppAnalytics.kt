/*
 * Sends screen views and categorised events to Firebase Analytics and echoes each one to the debug
 * log. trackScreen builds its bundle itself, while trackEvent passes its three strings to the
 * nested EventTracker, which also turns the category into the event name. Each call fetches the
 * FirebaseAnalytics instance from the context it is given, so nothing is kept between calls.
 */
package nortetor.app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/*
 * Singleton to encapsulate all the event tracking related actions
 */
object AppAnalytics {
   
        /*
         * Single Argument event tracking
         */
        @JvmStatic
        fun trackScreen(context:Context,screenName:String){
            var analytics    =  FirebaseAnalytics.getInstance(context)
            var bundle   =  Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            // The one string fills both the screen name and the screen class parameter.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            Log.d("AppAnalyticsManager-Screen", screenName)
        }
    
    
    /*
     * Multi Argument event tracking
     */
     @JvmStatic
     fun trackEvent(context:Context,
         category:String, action: String, label: String){
        EventTracker.logEvent(context,category, action, label)
    }
    
    //Macro class to encapsulate event tracking functions
  internal object EventTracker {
        
        //Generic function to log single events
        @JvmStatic
        fun logEvent(context:Context,
                            category:String, action: String, label: String) {
            var analytics = FirebaseAnalytics.getInstance(context)
            var bundle= Bundle()
            // The class "[ -.]" is the range from space to period, so spaces and the punctuation
            // in that range, such as hyphens, commas and periods, are removed: "Home Page-Tap"
            // becomes "HomePageTap". The cleaned value is both the event name and the "category"
            // parameter.
            var FirebaseEventName =category.replace("[ -.]".toRegex(), "")
            bundle.putString("category", FirebaseEventName)
            bundle.putString("action", action)
            bundle.putString("label", label)
            bundle.putInt("value", 0)
            analytics.logEvent(FirebaseEventName,bundle)
            Log.d("AppAnalyticsManager-Event", "$category ~ $action ~ $label")
        }
    
       
        
    }
    
}
