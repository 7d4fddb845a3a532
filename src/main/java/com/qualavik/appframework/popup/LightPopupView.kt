/*
 * Base class for an overlay popup: a full-size FrameLayout that hosts a lazily built content view
 * and is registered with, and removed through, a LightPopupViewController. show() adds the content
 * view and registers with the controller. When the layout first gets a nonzero size, onSizeChanged
 * defers a step that plays the slide or fade entry animation or goes straight to onPopupReady.
 * Closing runs through closePopupView, which either calls dismiss() at once or plays an exit
 * animation whose end calls dismiss(). dismiss() fires the close result once, unregisters, drops
 * the listener and cancels managed commands, while the flags dismissing, dismissed, isReady,
 * needStartAnim and resultFired keep these paths from running a step twice.
 */
package com.qualavik.appframework.popup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.GarbageViewManager
import com.qualavik.appframework.util.SimpleOnClickListener

import java.util.ArrayList

abstract class LightPopupView : FrameLayout {
    /*
    *   LightPopupViewController for this popup
    *  */
    var popupController: LightPopupViewController
        protected set

    /*
    *   Listener for receiving popup command
    *  */
    var listener: OnUICommandListener? = null

    /*
    *   Is popup displaying?
    *  */
    protected var isAttached: Boolean = false

    /*
    *   Can user cancel(back button, background touch) the view?
    *  */
    protected var _isCancellable:Boolean = true
    /**
     * Becomes false while a loading view is shown, even when _isCancellable is true; with
     * _isCancellable true and one loading view shown it returns false.
     */
    val isCancellable:Boolean
        get() = _isCancellable && !hasLoadingView()

    /**
     * Passed to AnimUtil.moveAndHideView by the slide show and hide animations; subclasses
     * override these to change the slide.
     */
    open val animXPos:Float = 1f
    open val animYPos:Float = 0f
    /**
     * Used as the duration for every show, hide and fade animation.
     */
    protected var aniDuration:Long = ANI_DURATION

    /*
    *   Does popup have animation?
    *  */
    var supportAnimation:Boolean = false
        protected set

    /**
     * Only has an effect when supportAnimation is also true, since show() and closePopupView()
     * check supportAnimation first.
     */
    var supportFadeAnimation:Boolean = false
        protected set

    // Create View lazily
    protected var _contentView:View? = null
    /**
     * Calls createView() on first access and caches the result; dismiss() does not clear
     * _contentView, so a later show() gets the same instance.
     */
    val contentView:View
        get() {
            if (_contentView == null) {
                _contentView = createView()
            }
            return _contentView!!
        }

    val baseActivity: BaseActivity?
        get() = popupController.getActivity()

    companion object {
        const val ANI_DURATION = 250L
    }

    /*
    *   Started to dismiss?
    *  */
    protected var dismissing: Boolean = false
    /*
    *   Ready to run
    *  */
    protected var isReady: Boolean = false

    // Real view for animation
    protected var animatingView: View? = null

    /*
    *   Dialog loading view
    *  */
    protected var loadingView: View? = null
    /**
     * Counts nested showLoadingPopupView calls; only one loading view exists, and it is removed
     * when the count falls back to zero.
     */
    protected var loadingViewCount: Int = 0

    protected var managedCommands = ArrayList<Command>()

    protected var dismissed: Boolean = false
    protected var needStartAnim: Boolean = false
    /**
     * Makes fireResult send at most once; dismissWithHomeButton sets it early so no result is
     * sent.
     */
    protected var resultFired: Boolean = false

    /*
    *   Result Code. this code is passed on popup dismiss
    *  */
    var closeResult: Int = 0
        protected set

    // block dismissing popup when background is touched.
    protected var isBlockBackgroundCancel:Boolean = false

    constructor(context: Context, controller: LightPopupViewController) : super(context) {
        popupController = controller
    }

    constructor(context: Context, controller: LightPopupViewController, savedInstance: Bundle?) : super(context) {
        this.popupController = controller
        // Kept until the end of show(), which clears it.
        this.savedInstance = savedInstance
    }

    /**
     * Returns this so setup calls can be chained, e.g. listener(l).supportAnimation(true).show().
     */
    fun listener(listener: OnUICommandListener?): LightPopupView {
        this.listener = listener
        return this
    }

    fun supportAnimation(value: Boolean): LightPopupView {
        supportAnimation = value
        return this
    }

    fun supportFadeAnimation(value: Boolean): LightPopupView {
        supportFadeAnimation = value
        return this
    }

    protected abstract fun createView() : View

    open protected fun safeInflate(layoutId: Int, parent: ViewGroup? = null): View {
        return ControlUtil.safeInflate(context, layoutId, parent)
    }

    /*
    *   Show popup with animation
    * */
    open fun show() {
        // hideIME uses animatingView's window token, so on a first show nothing is hidden; on a
        // repeat show it uses the previous view.
        hideIME()

        dismissed = false
        // Removing the previous view keeps a repeated show() from stacking two content views.
        animatingView?.let {
            removeView(it)
        }

        animatingView = contentView
        contentView.apply {
            isClickable = true

            // Taps that reach the content view itself count as a background touch and close the
            // popup when cancellable and not blocked.
            setOnClickListener(object:SimpleOnClickListener() {
                override fun handleOnClick(v: View) {
                    if (_isCancellable && !isBlockBackgroundCancel) {
                        handleBackgroundCancel()
                    }
                }
            })
        }
        // Added before registering with the controller so the view is already in place when the
        // controller receives it.
        addView(animatingView!!, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        popupController.addPopupView(this)

        if (supportAnimation) {
            needStartAnim = true
            // The view stays invisible until onSizeChanged's deferred step makes it visible and
            // starts the animation.
            animatingView!!.visibility = View.INVISIBLE
            // A popup shown before is already ready and its size will not change again, so isReady
            // is reset and onSizeChanged is replayed with the current size to start the animation.
            if (isReady) {
                isReady = false
                if (width > 0 && height > 0) {
                    onSizeChanged(width, height, width, height)
                }
            }
        }
        savedInstance = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // start show animation when this view is ready
        if (!isReady && w > 0 && h > 0) {
            // The deferred step rechecks the flags because the popup may be dismissed, or the step
            // queued twice, before it runs.
            DelayCommand(0).listener {
                if (!dismissing && !dismissed && !isReady) {
                    isReady = true
                    // With needStartAnim set by show(), the view is revealed and onPopupReady
                    // waits for the animation's end; otherwise onPopupReady runs now.
                    if (needStartAnim) {
                        needStartAnim = false
                        animatingView!!.visibility = View.VISIBLE
                        if (supportFadeAnimation) {
                            startFadeInAnimation()
                        } else {
                            startShowAnimation()
                        }
                    } else {
                        onPopupReady()
                    }
                }
            }.execute()
        }
    }
    /*
    *   dismiss popup for Home button without firing the result
    *  */
    fun dismissWithHomeButton(isTop: Boolean) {
        // The result is suppressed; the top popup closes through closePopupView and may animate,
        // while any other popup is dismissed at once.
        if (!dismissed && !dismissing) {
            resultFired = true
            if (isTop) {
                closePopupView()
            } else {
                dismiss()
            }
        }
    }
    /*
    *   Dismiss popup without animation
    * */
    open fun dismiss() {
        // Makes repeated calls no-ops.
        if (dismissed) return

        // Fired before the listener is cleared below, otherwise the result would have no receiver.
        fireResult()
        dismissed = true
        popupController.dismissPopupView(this)

        listener = null
        animatingView?.let {
            animatingView = null
            GarbageViewManager.addGarbageView(it)
        }

        // Cancels every command registered with addManagedCommand, so none of them runs against a
        // dismissed popup.
        managedCommands.forEach { it.cancel() }
        managedCommands.clear()
    }

    /**
     * Without an animatingView, the end step runs immediately.
     */
    protected fun startShowAnimation() {
        animatingView?.let {
            AnimUtil.moveAndHideView(true, it, animXPos, animYPos, aniDuration, 0L) {
                dismissing = false
                onPopupReady()
            }
        } ?: kotlin.run {
            dismissing = false
            onPopupReady()
        }
    }

    open protected fun startHideAnimation() {
        animatingView?.also {
            // Set for the length of the exit animation so closePopupView and handleBackButton
            // ignore repeated requests.
            dismissing = true

            AnimUtil.moveAndHideView(false, it, animXPos, animYPos, aniDuration, 0L) {
                dismissing = false
                dismiss()
            }
        } ?: run {
            dismiss()
        }
    }

    open protected fun onPopupReady() {
    }

    open protected fun fireResult() {
        if (!resultFired) {
            resultFired = true
            // Sends this popup and closeResult as intParam1 to the listener.
            fireUICommand(10001, this, closeResult)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
    }

    protected fun fireUICommand(uiCommandId: Int, objParam: Any? = null, intParam1: Int = 0, intParam2: Int = 0) {
        listener?.onUICommand(UICommand(uiCommandId, objParam, intParam1, intParam2))
    }

    protected fun fireUICommand(uiCommand: UICommand) {
        listener?.onUICommand(uiCommand)
    }

    open fun handleBackButton(): Boolean {
        // Returns false while loading or already closing; otherwise returns closePopupView's
        // result, true only when the popup was dismissed immediately.
        return if (hasLoadingView() || dismissing) {
            false
        } else {
            closePopupView()
        }
    }

    open fun closePopupView(): Boolean {
        if (dismissing) {
            return false
        }
        hideIME()
        if (!supportAnimation) {
            dismiss()
            return true
        } else {
            if (supportFadeAnimation) {
                startFadeOutAnimation()
            } else {
                startHideAnimation()
            }
        }
        // Returns false when an exit animation was started, since the popup is not gone yet.
        return false
    }

    open fun handleBackgroundCancel() {
        closePopupView()
    }

    fun handleOnActivityResult(requestCode:Int, resultCode:Int, data: Intent?):Boolean {
        return false
    }

    fun handleOnRequestPermissionsResult(requestCode:Int, permissions:Array<out String>?, grantResults:IntArray?):Boolean {
        return false
    }

    fun handleOnSelectPhotoResult(selector: PhotoSelector?, reqId:Int, isSucceeded:Boolean, photoUries:Array<out Uri>?):Boolean {
        return false
    }

    protected open fun hideIME() {
        popupController.getActivity()?.also { activity ->
            if (animatingView != null) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(animatingView!!.windowToken, 0)
            }
        }
    }

    /**
     * Shows the keyboard for the activity's currently focused view, which need not be inside this
     * popup.
     */
    protected fun showIME() {
        popupController.getActivity()?.also { activity ->
            activity.currentFocus?.also {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(it, 0)
            }
        }
    }

    /**
     * The fade animations need the content view to be a ViewGroup whose first child is the part
     * that moves; any other layout fails here.
     */
    protected fun getFadeChildView(animatingView: View): View {
        return (animatingView as ViewGroup).getChildAt(0)
    }

    protected fun startFadeInAnimation() {
        animatingView?.also {
            val child = getFadeChildView(it)
            // The child gets its own moveAndHideView call with fixed 0f and 1f positions while the
            // whole view fades; only the fade's end callback marks the popup ready.
            AnimUtil.moveAndHideView(true, child, 0f, 1f, 0, aniDuration)

            AnimUtil.fadeInView(it, aniDuration, 0L) {
                dismissing = false
                onPopupReady()
            }
        } ?: kotlin.run {
            dismissing = false
            onPopupReady()
        }
    }

    protected fun startFadeOutAnimation() {
        // Unlike startHideAnimation, this returns early when a close is already running.
        if (dismissing) return

        animatingView?.also {
            dismissing = true
            val child = getFadeChildView(it)
            AnimUtil.moveAndHideView(false, child, 0f, 1f, 0, aniDuration)
            AnimUtil.fadeOutView(it, aniDuration, 0L) {
                dismissing = false
                dismiss()
            }
        } ?: kotlin.run {
            dismiss()
        }
    }

    protected open fun isPopupUnavail(): Boolean {
        // True once dismissed, when the controller has no activity, or when that activity is
        // destroyed.
        return dismissed || baseActivity == null || baseActivity!!.isActivityDestroyed
    }

    /*
    *   Show loading popup
    * */
    fun showLoadingPopupView() {
        if (dismissed) return

        // Two show calls followed by one hide leave the count at 1 and the view in place; a second
        // hide brings the count to 0 and removes it.
        if (loadingViewCount == 0) {
            // Requires AppInstance.commonPopupHandler to be set; the view is clickable and lies on
            // top, so it takes touches meant for the content view.
            loadingView = AppInstance.commonPopupHandler!!.createLoadingView(this)
            loadingView!!.isClickable = true
            addView(loadingView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        loadingViewCount++
    }

    /*
    *   Hide loading view
    * */
    fun hideLoadingPopupView() {
        if (!dismissed) {
            if (loadingViewCount >= 1) {
                loadingViewCount--
                if (loadingViewCount == 0) {
                    loadingView?.let {
                        loadingView = null
                        // Handed to GarbageViewManager instead of being removed here.
                        GarbageViewManager.addGarbageView(it)
                    }
                }
            }
        }
    }

    // return true if loading view is displaying
    fun hasLoadingView() : Boolean {
        return loadingView != null
    }

    // save managed Command objects. if dialog is closed, all managed commands are cancelled.
    fun addManagedCommand(command:Command) {
        // Commands added here are cancelled and cleared by dismiss().
        managedCommands.add(command)
    }

    fun removeManagedCommand(command: Command) {
        managedCommands.remove(command)
    }

    fun getString(resId: Int) : String {
        return context.getString(resId)
    }

    protected var savedInstance:Bundle? = null

    fun onSavePopupInstanceState(): Bundle? {
        return null
    }
}
