/*
 * Abstract activity base that delays building its content until the app has finished initializing,
 * and routes lifecycle, activity-result and permission callbacks to registered
 * ActivityEventHandler objects and the popup controller. onCreate sets the layout but keeps it
 * transparent, then calls tryExecuteInitContentView; if the app state is still Initializing it
 * waits for event 10004 and retries. Activity results that arrive before the content is ready are
 * queued and replayed at the end of executeInitContentView. The base also keeps a nesting counter
 * for the loading popup, a list of managed commands, the current in-app adapter, the current photo
 * selector and a data provider, and releases all of them in onDestroy.
 */
package com.qualavik.appframework.base

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.billing.InAppRequestResultListener
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.popup.BasePopupController
import com.qualavik.appframework.popup.DialogPopupView
import com.qualavik.appframework.popup.EditDialogPopupView
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.OnEditDialogPopupResult
import com.qualavik.appframework.popup.OnPopupResultListener
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.Logger
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Subclasses supply the layout id, the screen name reported to analytics, and initContentView,
 * which runs only once the app is past its Initializing state.
 */
abstract class BaseActivity: AppCompatActivity() {
    companion object {
        /**
         * Set in onResume and cleared in onPause only if it still points at the pausing activity,
         * so a non-null value means some BaseActivity is between onResume and onPause.
         */
        var currentBaseActivity: BaseActivity? = null
        fun isBaseActivityResumed(): Boolean {
            return currentBaseActivity != null
        }
    }

    /**
     * Popup dismissal callbacks from the controller are forwarded to the overridable
     * handleDismissPopupView and handleAllPopupDismissed hooks; the show* methods cast this
     * controller to LightPopupViewController.
     */
    val popupController = object: BasePopupController() {
        override fun getActivity(): BaseActivity = this@BaseActivity
        override fun handleDismissPopup(popupView: LightPopupView) {
            this@BaseActivity.handleDismissPopupView(popupView)
        }
        override fun handleAllPopupDismissed() {
            this@BaseActivity.handleAllPopupDismissed()
        }
    }

    /**
     * Held from onCreate until executeInitContentView passes it to the popup controller and clears
     * it; every retry of preInitContentView receives the same bundle.
     */
    var onCreateBundle: Bundle? = null; protected set
    /**
     * Nesting depth of loading requests: the popup is created on the 0 to 1 step and dismissed on
     * the step back to 0, so show, show, hide keeps it visible and only the second hide dismisses
     * it.
     */
    var loadingCount = 0
    /**
     * Only the timed showLoadingPopupView overload sets this; hideLoadingPopupView cancels it when
     * the count returns to 0.
     */
    private var _loadingTimeoutCommand: Command? = null
    var currentInAppAdapter: InAppAdapter? = null; protected set
    private var _currentPhotoSelector: PhotoSelector? = null
    var isActivityPaused = true; protected set
    var isActivityStopped = true; protected set
    var isActivityDestroyed = false; protected set
    /**
     * Created lazily on the first registration and set back to null in onDestroy.
     */
    private var _eventHandlers: ArrayList<ActivityEventHandler>? = null
    /**
     * Every command in this list is cancelled and the list is emptied in onDestroy.
     */
    protected var _managedCommands: ArrayList<Command> = ArrayList()
    /**
     * Each entry is a map with the keys requestCode, resultCode and data, stored in arrival order.
     */
    private var _pendingActivityResults: ArrayList<HashMap<String, Any?>>? = null
    var dataProvider: SimpleDataProvider? = null; protected set
    var isContentViewReady = false; protected set
    /**
     * Non-null only while waiting for the app to finish initializing; the null check in
     * preInitContentView keeps the listener from being registered twice.
     */
    private var appStateChangeListener: OnEventDispatchedListener? = null

    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private var closeActivityListener: OnEventDispatchedListener = OnEventDispatchedListener { id, param ->
        onCloseActivityEvent(this, id, param)
    }
    private fun onCloseActivityEvent(activity: BaseActivity, id: Int, param: Any?) {
        activity.finish()
    }

    /**
     * Runs before setContentView and before super.onCreate, so subclasses can prepare anything
     * those calls depend on.
     */
    protected open fun preOnCreate(savedInstanceState: Bundle?) {

    }

    protected abstract fun getContentLayoutId(): Int
    override fun onCreate(savedInstanceState: Bundle?) {
        val rootView = window.decorView
        preOnCreate(savedInstanceState)

        val contentLayoutId = getContentLayoutId()
        // A layout id of 0 means no layout is set here, so nothing is hidden and nothing is shown
        // again later.
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId)
            // content stays hidden until executeInitContentView() runs
            val rootViewContent = (rootView.findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
            rootViewContent.alpha = 0f
        }

        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the selector that onSaveInstanceState stored under the same key and binds
            // it to this new activity instance.
            _currentPhotoSelector = savedInstanceState.getParcelable("AF_CPS") as PhotoSelector?
            if (_currentPhotoSelector != null) {
                _currentPhotoSelector!!.init(this)
            }
            // Restore callbacks go to ActivityEventHandler objects found among the bundle's
            // values, not to _eventHandlers, which are normally still empty at this point.
            for (key in savedInstanceState.keySet()) {
                val value = savedInstanceState[key]
                if (value is ActivityEventHandler) {
                    value.handleOnRestoreInstanceState(this, savedInstanceState)
                }
            }
        }
        AnalyticsManager.reportScreen(getScreenName())

        // Must be stored before tryExecuteInitContentView, which reads it through
        // preInitContentView and executeInitContentView.
        onCreateBundle = savedInstanceState
        tryExecuteInitContentView()
        // event 10003: request to close the activity
        EventDispatcher.registerObserver(10003, closeActivityListener)
    }

    /**
     * Repeated calls do nothing once the content is ready. When preInitContentView refuses, queued
     * results are replayed only if needDelayActivityResult, possibly overridden, says they no
     * longer need to wait.
     */
    protected open fun tryExecuteInitContentView() {
        if (isContentViewReady) return
        if (preInitContentView(onCreateBundle)) {
            executeInitContentView()
        }
        else {
            if (_pendingActivityResults != null && !needDelayActivityResult()) {
                resumeActivityResult()
            }
        }
    }
    /**
     * 화면 정보를 초기화한다.
     */
    protected open fun executeInitContentView() {
        // The guard makes the method idempotent, because the 10004 retry and a direct call can
        // both reach it.
        if (isContentViewReady) {
            return
        }
        val contentLayoutId = getContentLayoutId()
        if (contentLayoutId != 0) {
            // Set before initContentView runs, so with the default needDelayActivityResult any
            // result delivered during initContentView is dispatched at once instead of being
            // queued.
            isContentViewReady = true
            val rootViewContent = window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            rootViewContent.alpha = 1f
            initContentView()
        }
        else {
            isContentViewReady = true
        }
        // Popup state is restored only after initContentView, so restored popups appear over a
        // view that is already built.
        onCreateBundle?.let { popupController.onCreateInstanceState(it) }
        onCreateBundle = null
        postInitContentView()
        // Replays queued activity results last, after the subclass's postInitContentView hook.
        resumeActivityResult()

    }

    protected abstract fun initContentView()

    protected open fun postInitContentView() {}
    /**
     * Returns false while AppInstance.appState is Initializing and registers a one-shot 10004
     * listener; returning true lets the content be built at once.
     */
    protected open fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (Logger.canLog)
            Logger.writeLog("preInitContentView")
        if (AppInstance.appState == AppState.Initializing) {
            if (Logger.canLog)
                Logger.writeLog("preInitContentView - initializing")
            if (appStateChangeListener == null) {
                // event 10004: app state changed; retry once initialization has finished
                appStateChangeListener = OnEventDispatchedListener { _, _ ->
                    if (appStateChangeListener != null) {
                        val copy = appStateChangeListener
                        // The listener removes itself before retrying. If the app is still
                        // initializing, the retry finds the field null and registers a fresh
                        // listener.
                        appStateChangeListener = null
                        EventDispatcher.unregisterObserver(10004, copy!!)
                    }
                    tryExecuteInitContentView()
                }
                EventDispatcher.registerObserver(10004, appStateChangeListener!!)
            }
            return false
        }
        return true
    }

    protected abstract fun getScreenName(): String

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_eventHandlers != null) {
            // The handler list is copied before iterating so a handler can register or unregister
            // handlers during its callback without disturbing the loop; every lifecycle fan-out
            // below does the same.
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnSaveInstanceState(this, outState)
            }
        }
        if (_currentPhotoSelector != null) {
            // The selector is saved as a Parcelable so onCreate can restore it after the activity
            // is recreated.
            outState.putParcelable("AF_CPS", _currentPhotoSelector)
        }
        popupController.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        currentBaseActivity = this
        isActivityPaused = false

        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnResume(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The identity check stops a pausing activity from clearing a reference that another
        // BaseActivity has already taken.
        if (currentBaseActivity === this) {
            currentBaseActivity = null
        }
        isActivityPaused = true

        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnPause(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        isActivityStopped = false

        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnStart(this)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        isActivityStopped = true

        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnStop(this)
            }
        }
    }

    override fun onBackPressed() {
        // An open popup always consumes the back press, even when it cannot be cancelled and stays
        // on screen.
        if (tryDismissPopupView()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        isActivityDestroyed = true
        // Drops a pending init retry so event 10004 can no longer call tryExecuteInitContentView
        // on a destroyed activity.
        if (appStateChangeListener != null) {
            val listener = appStateChangeListener
            appStateChangeListener = null
            EventDispatcher.unregisterObserver(10004, listener!!)
        }

        // Popups are dismissed and handlers notified before the in-app adapter, commands, photo
        // selector and data provider are released.
        popupController.dismissAllPopupView()

        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                handler.handleOnDestroy(this)
            }
        }

        closeInAppModule()
        clearAllManagedCommands()
        closeCurrentPhotoSelector()
        _eventHandlers = null
        destoryDataProvider()
        EventDispatcher.unregisterObserver(10003, closeActivityListener)
    }
    /**
     * Returns true whenever any popup is showing, whether or not the top one was actually
     * dismissed.
     */
    fun tryDismissPopupView(): Boolean {
        if (popupController.hasPopupView()) {
            if (popupController.isCancellable()) {
                popupController.dismissTopPopupView()
            }
            return true
        }
        return false
    }
    fun getLoadingPopupView(): LightPopupView?{
        return popupController.getLoadingPopupView()
    }
    /**
     * Replays queued results through onActivityResult in arrival order and then drops the queue,
     * so each stored result is handled at most once here.
     */
    protected fun resumeActivityResult() {
        if (_pendingActivityResults != null) {
            for (hash in _pendingActivityResults!!) {
                val requestCode = hash["requestCode"] as Int
                val resultCode = hash["resultCode"] as Int
                onActivityResult(requestCode, resultCode, hash["data"] as Intent?)
            }
        }
        _pendingActivityResults = null
    }


    /**
     * Returns false instead of throwing when startActivity fails for any reason, for example when
     * no app can handle the URL.
     */
    fun openUrl(url: String, newTask: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // browser will run in new task
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
            return true
        } catch (t: Throwable) {
            t.printStackTrace()
            return false
        }
    }

    fun showLoadingPopupView() {
        // Without a common popup handler the request is neither counted nor shown, so a matching
        // hide finds the count unchanged.
        val commonPopupHandler = AppInstance.commonPopupHandler ?: return
        // The count rises even when createLoadingPopupView returns null, so each show still needs
        // a matching hide.
        if (loadingCount++ == 0) {
            val popupView = commonPopupHandler.createLoadingPopupView(this)
            popupView?.let {
                it.show()
            }
        }
    }

    /**
     * Only the first, outermost call starts a timer. Its expiry calls hide once, so after
     * show(3000) and then show(), the count drops from 2 to 1 after 3000 ms and the popup stays.
     */
    fun showLoadingPopupView(maxShowingTime: Int) {
        val commonPopupHandler = AppInstance.commonPopupHandler ?: return
        if (loadingCount++ == 0) {
            val popupView = commonPopupHandler.createLoadingPopupView(this)
            popupView?.let {
                it.show()
                val timeoutCommand = DelayCommand(maxShowingTime.toLong()).listener { command ->
                    removeManagedCommand(command)
                    if (_loadingTimeoutCommand === command) _loadingTimeoutCommand = null
                    hideLoadingPopupView()
                }.execute()
                _loadingTimeoutCommand = timeoutCommand
                addManagedCommand(timeoutCommand)
            }
        }
    }

    fun hideLoadingPopupView() {
        // Extra hide calls at 0 are ignored, so the count never goes negative.
        if (loadingCount == 0) return
        if (--loadingCount == 0) {
            _loadingTimeoutCommand?.let {
                it.cancel()
                removeManagedCommand(it)
            }
            _loadingTimeoutCommand = null
            // Dismisses whatever popup the controller reports as the loading popup, not a
            // reference kept by this class.
            getLoadingPopupView()?.let {
                it.dismiss()
            }
        }

    }

    fun showMessage(message: String?, okListener: OnPopupResultListener? = null): DialogPopupView {
        // Throws if AppInstance.commonPopupHandler is null. Plain messages ask for the default
        // dialog type with true, while the confirm variants pass false.
        val commonPopupHandler = AppInstance.commonPopupHandler!!
        val result = DialogPopupView(applicationContext,
                popupController as LightPopupViewController,
                commonPopupHandler.getDefaultDialogType(true), null, message, okListener, null, null)
        result.show()
        return result
    }

    fun showMessage(title: String?, message: String?, okListener: OnPopupResultListener? = null, dialogType: Int = -1): DialogPopupView {
        // A dialogType of -1 means the handler's default type; any other value is used as given.
        val dlgType = if (dialogType == -1) AppInstance.commonPopupHandler!!.getDefaultDialogType(true) else dialogType
        val result = DialogPopupView(applicationContext,
                popupController as LightPopupViewController,
                dlgType
                , title
                , message, okListener, null, null)
        result.show()
        return result
    }

    fun showConfirmMessage(message: String?, okListener: OnPopupResultListener?, cancelListener: OnPopupResultListener? = null): DialogPopupView {

        val commonPopupHandler = AppInstance.commonPopupHandler!!
        val result = DialogPopupView(applicationContext
                , popupController as LightPopupViewController
                , commonPopupHandler.getDefaultDialogType(false)
                , null, message, okListener, cancelListener, null)
        result.show()
        return result
    }

    /**
     * Same as the short confirm overload but adds a title, and accepts an explicit dialog type or
     * -1 for the default.
     */
    fun showConfirmMessage(title: String?, message: String?, okListener: OnPopupResultListener?, cancelListener: OnPopupResultListener? = null, dialogType: Int = -1): DialogPopupView {

        val dlgType = if (dialogType == -1) AppInstance.commonPopupHandler!!.getDefaultDialogType(false) else dialogType
        val result = DialogPopupView(applicationContext
                , popupController as LightPopupViewController
                , dlgType
                , title, message, okListener, cancelListener, null)
        result.show()
        return result
    }

    /**
     * No default type is looked up here, so the caller must supply a valid dialogType;
     * middleListener is the third listener passed to the dialog.
     */
    fun showConfirm3Message(title: String?, message: String?, okListener: OnPopupResultListener?, cancelListener: OnPopupResultListener?, middleListener: OnPopupResultListener?, dialogType: Int): DialogPopupView {
        val result = DialogPopupView(applicationContext
                , popupController as LightPopupViewController
                , dialogType, title, message, okListener, cancelListener, middleListener)
        result.show()
        return result
    }

    fun showEditMessage(title: String?, message: String?, initialText: String?, placeholder: String?, listener: OnEditDialogPopupResult?): EditDialogPopupView {
        // The dialog type always comes from getDefaultEditDialogType, which throws if no common
        // popup handler is set.
        val result = EditDialogPopupView(applicationContext
                , popupController as LightPopupViewController,
                AppInstance.commonPopupHandler!!.getDefaultEditDialogType(), title, message, initialText, placeholder, listener)
        result.show()
        return result
    }

    protected open fun handleDismissPopupView(popupView: LightPopupView?) {}
    protected open fun handleAllPopupDismissed() {}
    /**
     * Duplicates are not checked: a handler added twice gets every callback twice, and each
     * unregister removes only one occurrence.
     */
    fun registerActivityEventHandler(handler: ActivityEventHandler) {
        if (_eventHandlers == null) {
            _eventHandlers = ArrayList()
        }
        _eventHandlers!!.add(handler)
    }

    fun unregisterActivityEventHandler(handler: ActivityEventHandler) {
        if (_eventHandlers == null) return
        _eventHandlers!!.remove(handler)
    }

    /**
     * Any other messageId is ignored.
     */
    @Suppress("UNCHECKED_CAST")
    fun notifyActivityEventHandlerMessage(messageId: Int, messageParam: Any?): Unit {
        // 1000: photo loader result, 1001: photo album selection result
        when(messageId) {
            1000 -> handlePhotoLoaderResult(messageParam)
            1001 -> handleOnSelectPhotoAlbumResult(messageParam)
        }
    }

    private fun handleOnSelectPhotoAlbumResult(messageParam: Any?): Unit {
        if (_currentPhotoSelector == null) return
        // A null param is reported as a failed selection; the request id comes from the current
        // selector.
        handleOnSelectPhotoAlbumResult(_currentPhotoSelector!!.reqId, messageParam != null, messageParam as Array<Parcelable>?)
    }
    open fun handleOnSelectPhotoAlbumResult(reqId: Int, isSucceeded: Boolean, albumItems: Array<Parcelable>?): Boolean {
        return false
    }

    private fun handlePhotoLoaderResult(messageParam: Any?): Unit {
        if(_currentPhotoSelector == null) return

        val resultUries = messageParam as Array<Uri>?
        if (messageParam == null || resultUries == null || resultUries.isEmpty()) {
            handleOnSelectPhotoResult(_currentPhotoSelector!!, _currentPhotoSelector!!.reqId, false, null)
        }
        else {
            // wrapped media content uris are converted to direct MediaStore image uris
            var uries = resultUries.map {
                var uri = it
                var uriStr = uri.toString()
                // Looks for a URL-encoded content URI embedded inside the returned URI; URIs
                // without one pass through unchanged.
                var pos: Int = uriStr.indexOf("content%3A%2F%2F")
                if (pos != -1) {
                    try {
                        var uriStr2 = uriStr.substring(pos)
                        uriStr2 = URLDecoder.decode(uriStr2, "UTF-8")
                        if (uriStr2.startsWith("content://media/external/images/media/")) {
                            // 38 is the length of the media prefix above. For example, a decoded
                            // value ending in images/media/123/ORIGINAL gives imgId 123 and a URI
                            // of EXTERNAL_CONTENT_URI/123; with no slash after the id the URI is
                            // left unchanged.
                            pos = uriStr2.indexOf('/', 38)
                            if (pos != -1) {
                                val imgId = uriStr2.substring(38, pos)
                                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId)
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
                uri
            }
            handleOnSelectPhotoResult(_currentPhotoSelector!!, _currentPhotoSelector!!.reqId, true, uries.toTypedArray())
        }
    }

    /**
     * By default results wait until the content view is ready; subclasses may override this to
     * delay them longer or shorter.
     */
    protected open fun needDelayActivityResult(): Boolean {
        return !isContentViewReady
    }

    /**
     * While delayed, results are queued for resumeActivityResult. Otherwise the first handler
     * returning true stops dispatch, then the popup controller is asked, and only then super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (needDelayActivityResult()) {
            if (_pendingActivityResults == null) {
                _pendingActivityResults = ArrayList()
            }
            val hash = HashMap<String, Any?>()
            hash["requestCode"] = requestCode
            hash["resultCode"] = resultCode
            hash["data"] = data
            _pendingActivityResults!!.add(hash)
        }
        else {
            if (_eventHandlers != null) {
                val handlers = ArrayList(_eventHandlers!!)
                for (handler in handlers) {
                    if (handler.handleOnActivityResult(this, requestCode, resultCode, data)) {
                        return
                    }
                }
            }
            if (popupController.handleOnActivityResult(requestCode, resultCode, data)) {
                return
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun needRequestPermissions(permissions: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so nothing is ever reported as
        // needing a request.
        if (Build.VERSION.SDK_INT < 23) return false

        val toReq = ArrayList<String>()
        for (item in permissions) {
            val resultCode = checkSelfPermission(item)
            if (resultCode != PackageManager.PERMISSION_GRANTED) {
                toReq.add(item)
            }
        }
        // True when at least one of the given permissions is not granted.
        return (toReq.size > 0)
    }

    /**
     * 권한 설정을 유저에게 요구한다.
     */
    fun requestPermissions(requestCode: Int, permissions: Array<String>): Boolean {
        // Requests only the permissions not yet granted and returns false when there are none, in
        // which case onRequestPermissionsResult will not be triggered by this call.
        if (Build.VERSION.SDK_INT < 23) return false
        val toReq = ArrayList<String>()
        for (item in permissions) {
            val resultCode = checkSelfPermission(item)
            if (resultCode != PackageManager.PERMISSION_GRANTED) {
                toReq.add(item)
            }
        }
        if (toReq.size == 0) return false
        this.requestPermissions(toReq.toTypedArray(), requestCode)
        return true
    }

    /**
     * Dispatch follows the same chain as onActivityResult: handlers in order, then the popup
     * controller, then super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (_eventHandlers != null) {
            val handlers = ArrayList(_eventHandlers!!)
            for (handler in handlers) {
                if (handler.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults)) return
            }
        }
        if (popupController.handleOnRequestPermissionsResult(requestCode, permissions, grantResults)) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun initInAppModule(appKey: String, listener: InAppRequestResultListener?) {
        // Any previous adapter is closed first, so only one adapter is active at a time; a null
        // adapter from AppInstance leaves none active.
        closeInAppModule()
        val adapter: InAppAdapter? = AppInstance.newInAppAdapter()
        currentInAppAdapter = adapter
        if (adapter != null) {
            adapter.initAdapter(this, appKey, listener)
        }
    }

    fun closeInAppModule() {
        val adapter = currentInAppAdapter
        if (adapter != null) {
            // The field is cleared before closeAdapter runs, so anything called during the close
            // already sees no current adapter.
            currentInAppAdapter = null
            adapter.closeAdapter()
        }
    }

    fun addManagedCommand(command: Command) {
        _managedCommands.add(command)
    }

    fun removeManagedCommand(command: Command) {
        _managedCommands.remove(command)
    }

    fun removeManagedCommandWithTag(tag: Int) {
        // Iterates over a copy because matching commands are removed from _managedCommands inside
        // the loop.
        var commands = ArrayList(_managedCommands)
        for (it in commands) {
            if (it.tag == tag) {
                it.cancel()
                removeManagedCommand(it)
            }
        }
    }

    /**
     * Returns the first command with the tag, in insertion order, or null.
     */
    fun findManagedCommand(tag: Int): Command? {
        for (it in _managedCommands) {
            if (it.tag == tag) {
                return it
            }
        }
        return null
    }

    /**
     * Each command is cancelled before the list is emptied.
     */
    fun clearAllManagedCommands() {
        for (i in _managedCommands) {
            i.cancel()
        }
        _managedCommands.clear()
    }


    /**
     * A nonzero tag replaces any running timer with the same tag; tag 0 allows several timers at
     * once. On expiry the timer is removed from the managed list before the listener runs.
     */
    fun addManagedTimer(delayMills: Long, tag: Int, data: Any?, listener: OnCommandCompletedListener?) {
        if (tag != 0) {
            removeManagedCommandWithTag(tag)
        }
        addManagedCommand(DelayCommand(delayMills).tag(tag).data(data).listener { command: Command ->
            removeManagedCommand(command)
            listener?.onCommandCompleted(command)
        }.execute())
    }

    /**
     * Any previous selector is closed first. The new one becomes current, so results and saved
     * state are routed to it.
     */
    fun selectPhotoFromAlbum(photoSelector: PhotoSelector) {
        closeCurrentPhotoSelector()
        _currentPhotoSelector = photoSelector
        photoSelector.init(this)
        photoSelector.selectPhotoFromAlbum(this)
    }

    fun selectPhotoFromCamera(photoSelector: PhotoSelector, filename: String) {
        closeCurrentPhotoSelector()
        _currentPhotoSelector = photoSelector
        photoSelector.init(this)
        photoSelector.selectPhotoFromCamera(this, filename)
    }

    private fun closeCurrentPhotoSelector() {
        if (_currentPhotoSelector != null) {
            _currentPhotoSelector!!.close(this)
            _currentPhotoSelector = null
        }
    }

    /**
     * By default the result goes to the popup controller, and its return value is passed back
     * unchanged.
     */
    open fun handleOnSelectPhotoResult(selector: PhotoSelector, reqId: Int, isSucceeded: Boolean, photoUries: Array<Uri>?): Boolean {
        return popupController.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)
    }

    protected fun connectViewIds() {
        AnnotationUtil.connectViewIds(this)
    }

    protected fun connectDataBinds() {
        // Creates the provider once, registers it with DataBroker, and binds the annotated fields
        // to it; onDestroy removes it again.
        createDataProvider()
        AnnotationUtil.connectDataBinds(this, dataProvider)
    }
    private fun createDataProvider() {
        if (dataProvider == null) {
            dataProvider = SimpleDataProvider()
            DataBroker.addDataProvider(dataProvider!!)
        }
    }
    private fun destoryDataProvider() {
        if (dataProvider != null) {
            DataBroker.removeDataProvider(dataProvider!!)
            dataProvider = null
        }
    }
}
