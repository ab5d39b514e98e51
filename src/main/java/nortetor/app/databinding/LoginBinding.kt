/*
 * Binds the login screen's two text inputs, two click targets and loader container to a
 * LoginViewModel. Two observable fields on the model flow into the inputs through executeBindings,
 * and two InverseBindingListener objects write typed text back into those fields, giving a two-way
 * path. mDirtyFlags uses four bits: 0x1 for a countryName change, 0x2 for a mobileNumber change,
 * 0x4 for a new view-model and 0x8 for one-time listener setup. onFieldChange and setViewModel set
 * bits, and executeBindings consumes them; taps reach onClick through ClickCallback ids 1 and 2.
 */
package nortetor.app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.InverseBindingListener
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import nortetor.app.BR
import nortetor.app.R
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.view.ChangeLanguageDialog
import nortetor.app.viewmodel.login.LoginViewModel

/**
 * The 2 passed to the base class is the number of observable fields tracked, matching the
 * registrations under local ids 0 and 1 in executeBindings.
 */
class LoginBinding private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : LoginBaseBinding(
    bindingComponent,
    root,
    2,
    bindings[12] as RecyclerView,
    bindings[8] as TextView,
    bindings[7] as RelativeLayout,
    bindings[9] as ImageView,
    bindings[2] as AppCompatEditText,
    bindings[3] as FrameLayout,
    bindings[16] as AppCompatImageView,
    bindings[1] as AppCompatImageView,
    bindings[6] as ConstraintLayout,
    bindings[11] as CardView,
    bindings[15] as TextView,
    bindings[10] as AppCompatTextView,
    bindings[5] as AppCompatTextView,
    bindings[13] as AppCompatTextView,
    bindings[14] as AppCompatTextView,
    bindings[4] as AppCompatEditText
), ClickCallback.Listener {

    /**
     * The 17 slots cover indices 0 to 16, the highest being ibBack at 16.
     */
    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
        bindingComponent,
        root,
        ViewDataBinding.mapBindings(bindingComponent, root, 17, null, sViewsWithIds)
    )

    var mDirtyFlags: Long = -1L
    val rootLayout: ConstraintLayout

    /**
     * Reads emailInput's text into mobileNumber, the reverse of setText(emailInput,
     * modelMobileNumber); a null viewModel or field drops the text.
     */
    var mCountryCodeWatcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val text = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(emailInput)
            viewModel?.mobileNumber?.set(text)
        }
    }

    /**
     * Reads passwordInput's text into countryName, mirroring setText(passwordInput,
     * modelCountryName).
     */
    var mMobileNumberWatcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val text = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(passwordInput)
            viewModel?.countryName?.set(text)
        }
    }

    val mOnCountryClickListener = listener(1)
    val mOnSubmitClickListener = listener(2)

    init {
        emailInput.tag = null
        loaderContainer.tag = null
        closeButton.tag = null
        rootLayout = bindings[0] as ConstraintLayout
        rootLayout.tag = null
        passwordInput.tag = null
        root.setTag(androidx.databinding.library.R.id.dataBinding, this)
        synchronized(this) {
            // Only bit 8 is set, so the first pass attaches watchers and click listeners; the
            // inputs are filled once setViewModel adds 0x4.
            mDirtyFlags = 8L
        }
        requestRebind()
    }

    override fun onClick(callbackId: Int, view: View) {
        when (callbackId) {
            // The language dialog opens as a bottom sheet with the activity as both its listener
            // and mActivity, under the fragment tag "ChangeLang".
            1 -> {
                val model = viewModel
                if (model != null) {
                    val activity = model.activity
                    val dialog = ChangeLanguageDialog()
                    dialog.setStyle(0, R.style.CustomBottomSheetDialogTheme)
                    dialog.listener = activity
                    dialog.mActivity = activity
                    dialog.show(activity.supportFragmentManager, "ChangeLang")
                }
            }
            2 -> viewModel?.login()
        }
    }

    /**
     * Each view update is guarded by the mask of the bits that can change its value, so a single
     * field change touches only its own input.
     */
    override fun executeBindings() {
        val dirtyFlags: Long
        var modelCountryName: String? = null
        var modelMobileNumber: String? = null
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0L
        }
        val model = viewModel
        if ((dirtyFlags and 0xfL) != 0L) {
            // 0xd is 0x1 | 0x4 | 0x8, so countryName is re-read when it changes, when the model is
            // replaced or on a full rebind.
            if ((dirtyFlags and 0xdL) != 0L) {
                val countryName = model?.countryName
                // Registering under local id 0 routes this field's notifications to case 0 of
                // onFieldChange; with a null model, null is registered in place of the previous
                // field.
                updateRegistration(0, countryName)
                modelCountryName = countryName?.get()
            }
            if ((dirtyFlags and 0xeL) != 0L) {
                val number = model?.mobileNumber
                updateRegistration(1, number)
                modelMobileNumber = number?.get()
            }
        }
        // For example, if only mobileNumber changed, the flags are 0x2: 0x2 and 0xe is nonzero,
        // while 0x2 and 0xd is 0, so only emailInput is rewritten.
        if ((dirtyFlags and 0xeL) != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(emailInput, modelMobileNumber)
        }
        if ((dirtyFlags and 8L) != 0L) {
            // Watchers and click listeners are attached only on bit 8, which only init and
            // invalidateAll set.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(emailInput, null, null, null, mCountryCodeWatcher)
            loaderContainer.setOnClickListener(mOnSubmitClickListener)
            closeButton.setOnClickListener(mOnCountryClickListener)
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(passwordInput, null, null, null, mMobileNumberWatcher)
        }
        if ((dirtyFlags and 0xdL) != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(passwordInput, modelCountryName)
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 8L
        }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return mDirtyFlags != 0L
        }
    }

    /**
     * Only whole-object notifications (BR._all) mark anything dirty; any other fieldId returns
     * false and causes no rebind.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        return when (localFieldId) {
            0 -> {
                if (fieldId == BR._all) {
                    synchronized(this) {
                        mDirtyFlags = mDirtyFlags or 0x1L
                    }
                    true
                } else false
            }
            1 -> {
                if (fieldId == BR._all) {
                    synchronized(this) {
                        mDirtyFlags = mDirtyFlags or 0x2L
                    }
                    true
                } else false
            }
            else -> false
        }
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // 1 is the binding id of the view-model variable
        if (variableId == 1) {
            setViewModel(value as LoginViewModel?)
            return true
        }
        return false
    }

    /**
     * Bit 0x4 falls in both the 0xd and 0xe masks, so the next pass re-reads both fields from the
     * new model and moves both registrations to it.
     */
    override fun setViewModel(value: LoginViewModel?) {
        viewModel = value
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x4L
        }
        notifyPropertyChanged(1)
        super.requestRebind()
    }

    private fun listener(target: Int): ClickCallback {
        return ClickCallback(this, target)
    }

    companion object {
        /**
         * Maps view ids to slot indices 5 to 16 of the bindings array.
         */
        val sViewsWithIds = SparseIntArray().apply {
            put(R.id.tvEnterMobileLbl, 5)
            put(R.id.mobileNumberParentLay, 6)
            put(R.id.countrycodelist, 7)
            put(R.id.contry_name, 8)
            put(R.id.drop_down, 9)
            put(R.id.tvCountryNameError, 10)
            put(R.id.recycler_card, 11)
            put(R.id.cc_recyclerview, 12)
            put(R.id.tvMobileError, 13)
            put(R.id.tvsubmit, 14)
            put(R.id.textView, 15)
            put(R.id.ibBack, 16)
        }
    }
}
