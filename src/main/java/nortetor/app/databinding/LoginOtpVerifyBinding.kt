package nortetor.app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.InverseBindingListener
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import nortetor.app.BR
import nortetor.app.R
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.view.ChangeLanguageDialog
import nortetor.app.view.PasteDetectEditText
import nortetor.app.viewmodel.login.LoginOTPVerifyViewModel

/**
 * The 4 is the number of observable field slots: slots 0 to 3 hold otpDigit1 to otpDigit4,
 * matching the updateRegistration calls.
 */
class LoginOtpVerifyBinding private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : OtpVerifyBaseBinding(
    bindingComponent,
    root,
    4,
    bindings[0] as ConstraintLayout,
    bindings[3] as PasteDetectEditText,
    bindings[4] as PasteDetectEditText,
    bindings[5] as PasteDetectEditText,
    bindings[6] as PasteDetectEditText,
    bindings[7] as FrameLayout,
    bindings[1] as AppCompatImageView,
    bindings[2] as AppCompatImageView,
    bindings[10] as AppCompatImageView,
    bindings[12] as LinearLayout,
    bindings[13] as RelativeLayout,
    bindings[8] as AppCompatTextView,
    bindings[9] as AppCompatTextView,
    bindings[11] as AppCompatTextView,
    bindings[14] as AppCompatTextView
), ClickCallback.Listener {

    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
        bindingComponent,
        root,
        ViewDataBinding.mapBindings(bindingComponent, root, 15, null, sViewsWithIds)
    )

    /**
     * 0x1 to 0x8 mean otpDigit1 to otpDigit4 changed, 0x10 means the view model changed, and 0x20
     * means one-time listener setup.
     */
    var mDirtyFlags: Long = -1L

    /**
     * The two-way paths from each box's text into its otpDigit field.
     */
    var mOtpDigit1Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            viewModel?.otpDigit1?.set(TextViewBindingAdapter.getTextString(otpDigit1))
        }
    }

    var mOtpDigit2Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            viewModel?.otpDigit2?.set(TextViewBindingAdapter.getTextString(otpDigit2))
        }
    }

    var mOtpDigit3Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            viewModel?.otpDigit3?.set(TextViewBindingAdapter.getTextString(otpDigit3))
        }
    }

    var mOtpDigit4Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            viewModel?.otpDigit4?.set(TextViewBindingAdapter.getTextString(otpDigit4))
        }
    }

    val mOnBackClickListener = listener(1)
    val mOnLanguageClickListener = listener(2)
    val mOnSubmitClickListener = listener(3)
    val mOnResendClickListener = listener(4)

    init {
        backButton.tag = null
        infoIcon.tag = null
        otpDigit1.tag = null
        otpDigit2.tag = null
        otpDigit3.tag = null
        otpDigit4.tag = null
        submitContainer.tag = null
        resendText.tag = null
        rootLayout.tag = null
        root.setTag(androidx.databinding.library.R.id.dataBinding, this)
        synchronized(this) {
            mDirtyFlags = 0x20L
        }
        requestRebind()
    }

    override fun onClick(callbackId: Int, view: View) {
        when (callbackId) {
            1 -> viewModel?.activity?.finish()
            2 -> {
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
            3 -> viewModel?.verifyOtp()
            4 -> viewModel?.resendOtp()
        }
    }

    override fun executeBindings() {
        val dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0L
        }
        val model = viewModel
        val digits = arrayOf(otpDigit1, otpDigit2, otpDigit3, otpDigit4)
        val fields = arrayOf(model?.otpDigit1, model?.otpDigit2, model?.otpDigit3, model?.otpDigit4)
        for (i in 0..3) {
            // Slot i changes, a model change or the first setup push the field into its box. A
            // null model writes null.
            if ((dirtyFlags and ((1L shl i) or 0x30L)) != 0L) {
                updateRegistration(i, fields[i])
                TextViewBindingAdapter.setText(digits[i], fields[i]?.get())
            }
        }
        // The watchers and click listeners are attached only once, on the setup pass.
        if ((dirtyFlags and 0x20L) != 0L) {
            TextViewBindingAdapter.setTextWatcher(otpDigit1, null, null, null, mOtpDigit1Watcher)
            TextViewBindingAdapter.setTextWatcher(otpDigit2, null, null, null, mOtpDigit2Watcher)
            TextViewBindingAdapter.setTextWatcher(otpDigit3, null, null, null, mOtpDigit3Watcher)
            TextViewBindingAdapter.setTextWatcher(otpDigit4, null, null, null, mOtpDigit4Watcher)
            backButton.setOnClickListener(mOnBackClickListener)
            infoIcon.setOnClickListener(mOnLanguageClickListener)
            submitContainer.setOnClickListener(mOnSubmitClickListener)
            resendText.setOnClickListener(mOnResendClickListener)
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x20L
        }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return mDirtyFlags != 0L
        }
    }

    /**
     * Only whole-object change notifications (BR._all) of an otpDigit field mark its slot dirty.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        if (localFieldId in 0..3 && fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or (1L shl localFieldId)
            }
            return true
        }
        return false
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId == BR.viewModel) {
            setViewModel(value as LoginOTPVerifyViewModel?)
            return true
        }
        return false
    }

    override fun setViewModel(value: LoginOTPVerifyViewModel?) {
        viewModel = value
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x10L
        }
        notifyPropertyChanged(BR.viewModel)
        super.requestRebind()
    }

    private fun listener(target: Int): ClickCallback {
        return ClickCallback(this, target)
    }

    companion object {
        val sViewsWithIds = SparseIntArray().apply {
            put(R.id.timerText, 9)
            put(R.id.appCompatImageView, 10)
            put(R.id.titleText, 11)
            put(R.id.otpLayout, 12)
            put(R.id.resendLayout, 13)
            put(R.id.appCompatTextView, 14)
        }
    }
}
