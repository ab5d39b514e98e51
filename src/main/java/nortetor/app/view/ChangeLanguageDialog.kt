/*
 * Shows a bottom sheet built from the dialog_change_language layout, filling its two text views
 * from string resources passed through AppUtils.toSpanned. Taps on the toggle area and the close
 * icon go to handler objects that receive this fragment; callers may set listener and mActivity
 * beforehand.
 */
package nortetor.app.view

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.databinding.LanguageBaseBinding

class ChangeLanguageDialog: BottomSheetDialogFragment() {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    var listener: Listener? = null
    /**
     * Assigned only in onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBinding: LanguageBaseBinding
    var mActivity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        mBinding= DataBindingUtil.inflate(inflater, R.layout.dialog_change_language, container, false)
        mBinding.firstContentText.text = AppUtils.toSpanned(getString(R.string.change_lang_text1))
        mBinding.secondContentText.text = AppUtils.toSpanned(getString(R.string.change_lang_text2))
        // Both click handlers receive this fragment instance rather than the activity.
        mBinding.changeLangLayout.setOnClickListener(LanguageToggleListener(this))
        mBinding.closeIcon.setOnClickListener(DismissClickListener(this))
        return mBinding.root
    }

    /**
     * Callback that takes an Activity after a language change; it is held in the nullable listener
     * field.
     */
    interface Listener {
        fun onLanguageChanged(activity: Activity)
    }
}
