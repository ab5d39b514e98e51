/*
 * Callback that hands two views and an integer to its implementer.
 */
package nortetor.app.common

import android.view.View

interface ViewActionCallback {
    fun onViewPair(view1:View,view2:View,pair:Int)
}
