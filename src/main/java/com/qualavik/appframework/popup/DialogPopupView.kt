/*
 * Shows a dialog with a title, a message and up to three buttons; the layout, view ids, button
 * texts and flags come from a DialogPopupConfig looked up by dialog type. createView inflates the
 * layout and wires each button to handleOK, handleCancel or handleMiddle. Back press, background
 * tap and an outside dismiss() also lead into these handlers. Each handler calls its listener,
 * sets _hasFired and calls closePopupView. dismiss() completes only after _hasFired is set, and
 * otherwise reports a cancel first.
 */
package com.qualavik.appframework.popup

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.SimpleOnClickListener
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml

// 제목, 메시지와 OK/취소/중간 버튼을 가지는 다이얼로그 팝업
open class DialogPopupView(context: Context, controller: LightPopupViewController, dialogType: Int,
                      title: String?, message: String?, okListener: OnPopupResultListener? = null,
                      cancelListener: OnPopupResultListener? = null, middleListener: OnPopupResultListener? = null) : LightPopupView(context, controller) {
    // 팝업 표시문자열
    protected var _title: String? = title
    protected var _message: String? = message

    // 결과리스너
    protected var _oklistener: OnPopupResultListener? = okListener
    protected var _cancellistener: OnPopupResultListener? = cancelListener
    /**
     * Starts as the same listener as _cancellistener. handleCancel tries it first for cancels that
     * do not come from a button, such as a background tap, back press or dismiss().
     */
    protected var _bgCancellistener: OnPopupResultListener? = cancelListener
    protected var _middlelistener: OnPopupResultListener? = middleListener

    // 결과 리스너가 이미 호출되었는지 여부
    protected var _hasFired: Boolean = false

    protected var _popupConfig: DialogPopupConfig      // 팝업 설정 - 제목, 메시지, OK버튼, 취소버튼

    private var viewTag: Int = 0                    // Popup view에 부가적으로 뷰 식별을 위해 사용하는 태그
    /**
     * Throws NullPointerException until animatingView is set, as do the chaining setters below
     * that use animatingView!!.
     */
    val view: View
        get() = animatingView!!

    fun getViewTag(): Int {
        return viewTag
    }
    fun setViewTag(value: Int) {
        viewTag = value
    }

    private var data: Any? = null                     // Popup view에 부가적으로 사용하기 위한 임시 데이터
    fun getData(): Any? {
        return data
    }
    fun setData(value: Any?) {
        data = value
    }

    init {
        supportAnimation = false
        supportFadeAnimation = true
        aniDuration = 150
        // commonPopupHandler must be set before any dialog is built, or the !! throws. dialogType
        // picks the layout, ids, texts and cancellable flag.
        _popupConfig = AppInstance.commonPopupHandler!!.getDialogPopupConfig(dialogType)
        _isCancellable = _popupConfig!!.isCancellable
    }

    override fun dismiss() {
        // Before any result, dismissing counts as a cancel: handleCancel(false) notifies the
        // listener and sets _hasFired, and this call returns without closing. Once a result has
        // fired, all listeners are dropped so none can run again, and then the base dismiss
        // proceeds.
        if (_hasFired) {
            _oklistener = null
            _cancellistener = null
            _bgCancellistener = null
            _middlelistener = null
        }
        else {
            handleCancel(false)
            return
        }
        super.dismiss()
    }

    override fun handleBackgroundCancel() {
        if (_isCancellable == false || isBlockBackgroundCancel) {
            return
        }

        // 버튼 하나만 있는 형태라면 OK로 처리!, 그렇지 않다면 Cancel로 처리!
        if (_popupConfig!!.isSingleButton) {
            handleOK(false)
        }
        else {
            handleCancel(false)
        }
    }

    override fun createView(): View {
        // Title and message views are hidden when their text is empty. Each of the three button
        // slots is skipped when its id in the config is 0.
        val parentView = LayoutInflater.from(context).inflate(_popupConfig!!.layoutId, this, false)

        initTextView(parentView, _popupConfig!!.titleId, _title)
        initTextView(parentView, _popupConfig!!.messageId, _message)
        initButton(parentView, PopupButtonType.OK)
        initButton(parentView, PopupButtonType.Cancel)
        initButton(parentView, PopupButtonType.Middle)

        return parentView
    }

    fun buttonText(buttonType: PopupButtonType?, text: String?): DialogPopupView {
        // An id of 0 means the config has no such button, and a view that is not found is skipped
        // the same way; either case returns unchanged. Returning this allows chains such as
        // buttonText(OK, "Save").messageCenterAlign().
        val buttonId = _popupConfig.getButtonId(buttonType!!)
        if (buttonId == 0) {
            return this
        }

        val tvButton: TextView = animatingView!!.findViewById<TextView>(buttonId) ?: return this

        tvButton.text = text
        return this
    }
    fun buttonText(buttonType: PopupButtonType?, textResId: Int): DialogPopupView {
        val buttonId = _popupConfig.getButtonId(buttonType!!)
        if (buttonId == 0) {
            return this
        }

        val tvButton: TextView = animatingView!!.findViewById<TextView>(buttonId) ?: return this

        tvButton.text = getString(textResId)
        return this
    }
    fun buttonGravity(buttonType: PopupButtonType?, gravity: Int): DialogPopupView {
        val buttonId = _popupConfig.getButtonId(buttonType!!)
        if (buttonId == 0) {
            return this
        }

        val tvButton: TextView = animatingView!!.findViewById<TextView>(buttonId) ?: return this
        val lp: ViewGroup.LayoutParams = tvButton.layoutParams
        // Gravity is applied only when the button sits in a FrameLayout. The params are assigned
        // back so that the view is laid out again.
        val flp: FrameLayout.LayoutParams = (lp as? FrameLayout.LayoutParams) ?: return this

        flp.gravity = gravity
        tvButton.layoutParams = flp
        return this
    }
    fun messageCenterAlign(): DialogPopupView {
        val messageId = _popupConfig.messageId
        if (messageId == 0) {
            return this
        }

        val tvMessage: TextView = animatingView!!.findViewById<TextView>(messageId) ?: return this
        // This replaces the whole gravity, while initTextView ORs CENTER_HORIZONTAL into the
        // existing gravity.
        tvMessage.gravity = Gravity.CENTER_HORIZONTAL
        return this
    }

    fun titleCenterAlign(): DialogPopupView {
        val titleId = _popupConfig.titleId
        if (titleId == 0) {
            return this
        }

        val tvTitle: TextView = animatingView!!.findViewById<TextView>(titleId) ?: return this
        tvTitle.gravity = Gravity.CENTER_HORIZONTAL
        return this
    }

    fun viewTag(value: Int) : DialogPopupView {
        viewTag = value
        return this
    }
    fun data(value: Any?) : DialogPopupView {
        data = value
        return this
    }

    protected fun initTextView(parent: View, controlId: Int, text: String?) {
        if (controlId == 0) {
            return
        }

        val tv: TextView = parent.findViewById<TextView>(controlId) ?: return
        if (StringUtil.isEmpty(text)) {
            tv.visibility = View.GONE
        }

        // Newlines become <BR/> before the HTML conversion so the line breaks survive, e.g. "a\nb"
        // shows as two lines. A null text becomes "".
        tv.text = text?.replace("\n", "<BR/>")?.toHtml ?: ""

        if (_popupConfig.isCenterAlign == true) {
            tv.gravity = tv.gravity or Gravity.CENTER_HORIZONTAL
        }
        tv.visibility = if (StringUtil.isEmpty(text) == false) View.VISIBLE else View.GONE
    }

    protected fun initButton(parent: View, buttonType: PopupButtonType) {
        val buttonId = _popupConfig.getButtonId(buttonType)
        if (buttonId == 0) {
            return
        }

        val tv: TextView = parent.findViewById<TextView>(buttonId) ?: return
        if (buttonType == PopupButtonType.Cancel && _popupConfig.isSingleButton) {
            // 버튼은 1개인 형태에서는 취소버튼을 숨긴다.
            tv.visibility = View.GONE
            return
        }

        tv.text = _popupConfig.getButtonText(context, buttonType)
        tv.setOnClickListener(object : SimpleOnClickListener() {
            override fun handleOnClick(view: View) {
                // The shared click listener tells buttons apart by view id. Any id that is not OK
                // or Cancel goes to handleMiddle. Button clicks pass true, so a cancel from a
                // button uses _cancellistener.
                if (view!!.id == _popupConfig!!.getButtonId(PopupButtonType.OK)) {
                    handleOK(true)
                }
                else if (view!!.id == _popupConfig!!.getButtonId(PopupButtonType.Cancel)) {
                    handleCancel(true)
                }
                else {
                    handleMiddle()
                }
            }
        })
    }

    override fun handleBackButton(): Boolean {
        // Returns false, leaving the back press unhandled, while loading or while already
        // dismissing. Before a result, back is treated as a cancel and consumed; after a result,
        // closePopupView decides the return value.
        if (hasLoadingView() || dismissing) {
            // 로딩중 여부 및 dismissing 상태인지 체크!
            return false
        }

        if (!_hasFired) {
            handleCancel(false)
        }
        else {
            return closePopupView()
        }

        return true
    }

    protected open fun handleOK(isPositive: Boolean) { // positive - 긍정 버튼 눌렀을때만 true!
        val okListener = _oklistener
        // Setting _hasFired before closePopupView means any later dismiss() clears the listeners
        // instead of reporting a cancel.
        okListener?.onPopupResult(this)

        _hasFired = true
        closePopupView()
    }

    protected open fun handleCancel(fromButton: Boolean) { // fromButton - 일반 버튼 눌렀을때만 true!
        val listener = if (!fromButton) _bgCancellistener else null
        // With fromButton false, the background listener is tried first. When it is null, which is
        // always the case for button clicks, or when its call yields null, _cancellistener is
        // called instead.
        listener?.onPopupResult(this)?:_cancellistener?.onPopupResult(this)

        _hasFired = true
        closePopupView()
    }

    protected fun handleMiddle() {
        val listener = _middlelistener
        listener?.onPopupResult(this)

        _hasFired = true
        closePopupView()
    }

}
