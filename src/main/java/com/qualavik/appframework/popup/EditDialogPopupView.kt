/*
 * Adds a single-line text field to the dialog; the field's id, length limit, input type and IME
 * option come from an EditDialogPopupConfig. dialogType must therefore map to that config type, or
 * the cast in createView fails. The chaining setters use editInput, which exists only after
 * createView. After show(), a delayed command focuses the field and opens the keyboard, and
 * dismiss() cancels it if it is still pending. OK sends the trimmed text to editListener, and OK
 * stays disabled for empty input unless canEmpty(true) is set.
 */
package com.qualavik.appframework.popup

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil

// 텍스트 입력창을 가지는 다이얼로그 팝업
open class EditDialogPopupView(context: Context, controller: LightPopupViewController, dialogType: Int,
                     title: String?, message: String?, initialText: String?,
                     placeholder: String?, editListener: OnEditDialogPopupResult?)
    : DialogPopupView(context, controller, dialogType, title, message) {

    protected lateinit var editInput: EditText

    protected var okButton: TextView? = null
    protected var isCanEmpty: Boolean = false
    protected var initialText: String? = null
    protected var placeholder: String? = null
    protected var editListener: OnEditDialogPopupResult? = null

    protected var delayedCommand: Command? = null

    init {
        _title = title
        _message = message
        this.initialText = initialText
        this.placeholder = placeholder
        this.editListener = editListener

        // This is the same lookup the base init makes; createView later casts the result to
        // EditDialogPopupConfig.
        _popupConfig = AppInstance.commonPopupHandler!!.getDialogPopupConfig(dialogType)
    }

    fun maxLength(maxLength: Int): EditDialogPopupView {
        // Replaces every existing filter, including the config's length limit set in createView.
        val arr = arrayOfNulls<InputFilter>(1)
        arr[0] = InputFilter.LengthFilter(maxLength)
        editInput.filters = arr
        return this
    }

    // 빈 입력 허용 여부
    fun canEmpty(value: Boolean): EditDialogPopupView {
        isCanEmpty = value
        updateOKEnable()
        return this
    }

    fun inputType(type: Int): EditDialogPopupView {
        editInput.inputType = type
        return this
    }

    fun imeOptions(options: Int): EditDialogPopupView {
        editInput.imeOptions = options
        return this
    }

    fun textWatcher(watcher: TextWatcher): EditDialogPopupView {
        editInput.addTextChangedListener(watcher)
        return this
    }

    /**
     * Only _cancellistener is set. This class's handleCancel never reads _bgCancellistener, so the
     * listener also runs for background and back cancels.
     */
    fun onCancel(listener: OnPopupResultListener): EditDialogPopupView {
        _cancellistener = listener
        return this
    }

    fun control(): EditText {
        return editInput
    }

    override fun handleBackgroundCancel() {
        // Unlike the base class, there is no OK path for single-button dialogs and no
        // isBlockBackgroundCancel check.
        if (_popupConfig.isCancellable == false) {
            return
        }

        handleCancel(false)
    }

    override fun createView(): View {
        val parentView = LayoutInflater.from(context).inflate(_popupConfig.layoutId, this, false)
        val config = _popupConfig as EditDialogPopupConfig
        initTextView(parentView, _popupConfig.titleId, _title)
        initTextView(parentView, _popupConfig.messageId, _message)
        editInput = parentView.findViewById<EditText>(config.editId)
        editInput.setSingleLine()
        editInput.setText(initialText)
        if (StringUtil.isEmpty(initialText) == false) {
            // Selects the whole initial text so that typing replaces it.
            editInput.setSelection(0, initialText!!.length)
        }
        editInput.hint = placeholder

        val inputType = config.inputType
        if (inputType != 0) {
            editInput.inputType = inputType
        }
        // Compared by equality, so the password mask applies only when the config value is exactly
        // this constant and not combined with other flags.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // 비밀번호 형식은 입력 문자를 가려서 보여준다
            editInput.transformationMethod = PasswordTransformationMethod.getInstance()
        }

        val imeOption: Int = config.imeOption
        if (imeOption != 0) {
            editInput.imeOptions = imeOption
        }
        editInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val str: String = s.toString()
                // setText runs this watcher again, so leading spaces are removed one per pass: "
                // a" becomes " a", then "a".
                if (str.startsWith(" ")) {
                    // 문자열 앞에 공백이 있는 경우 앞 글자를 하나 지워준다!
                    editInput.setText(str.substring(1))
                }

                updateOKEnable()
            }
        })
        val arr = arrayOfNulls<InputFilter>(1)
        arr[0] = InputFilter.LengthFilter(config.maxLength)
        editInput.filters = arr

        // Kept for updateOKEnable. Only OK and Cancel are wired here; there is no middle button.
        okButton = parentView.findViewById<TextView>(_popupConfig.getButtonId(PopupButtonType.OK))

        initButton(parentView, PopupButtonType.OK)
        initButton(parentView, PopupButtonType.Cancel)

        updateOKEnable()
        return parentView
    }

    override fun show() {
        super.show()

        // 잠시 후 입력창에 포커스를 주고 키보드를 띄운다
        delayedCommand = DelayCommand(500).listener {
            // Cleared first so that dismiss() does not cancel a command that has already run.
            delayedCommand = null

            editInput.requestFocus()
            showIME()
        }.execute()
    }

    override fun dismiss() {
        // Cancelling a pending command keeps focus and the keyboard from being requested after the
        // popup closes.
        if (delayedCommand != null) {
            val cmd = delayedCommand
            delayedCommand = null
            cmd!!.cancel()
        }
        super.dismiss()
    }

    override fun handleOK(isPositive: Boolean) {
        // Setting _hasFired first makes dismiss() close directly instead of turning into a cancel.
        // The base _oklistener is not called. editListener gets the text after dismissal, with
        // spaces and control characters trimmed from both ends, e.g. " ab\t" becomes "ab".
        _hasFired = true
        hideIME()
        dismiss()

        if (editListener != null) {
            editListener!!.onEditDialogPopupResult(editInput.text.toString().trim({ it <= ' ' }))
        }
    }

    override fun handleCancel(fromButton: Boolean) {
        _hasFired = true
        hideIME()
        // dismiss()가 리스너를 비우므로 미리 보관한다
        val cancelListener = _cancellistener
        dismiss()

        if (cancelListener != null) {
            cancelListener.onPopupResult(this)
        }
    }

    fun updateOKEnable() {
        // OK is enabled when empty input is allowed or when there is text. While disabled, the
        // button is drawn at half alpha and the field is put in its selected state.
        val enable = isCanEmpty || editInput.text.length > 0
        // 입력 글자 길이에 따라 버튼 활성화 처리
        if (okButton != null) {
            okButton!!.isEnabled = enable
        }
        if (okButton != null) {
            okButton!!.alpha = if (enable) 1f else 0.5f
        }
        editInput.isSelected = !enable
    }
}
