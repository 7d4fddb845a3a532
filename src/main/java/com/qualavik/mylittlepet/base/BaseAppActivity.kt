/*
 * Supplies the shared base for the app's screens: before content is built it checks that raw data
 * is loaded and, except on the start screen, that an account exists, finishing the activity
 * otherwise. User data is fetched through a guarded request, and failures pass through an update
 * check before the outcome reaches handleOnUserDataReady. Event observers follow the lifecycle: a
 * finish observer lives from onCreate to onDestroy, a URL observer from onResume to onPause, and
 * photo and doctor-profile observers from content resume to content pause. It also wraps
 * permission requests, billing setup, the chat token check and image sharing.
 */
package com.qualavik.mylittlepet.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.data.PhotoListReq
import com.qualavik.mylittlepet.chatbot.ui.CaptureImagePopupView
import com.qualavik.mylittlepet.chatbot.ui.DoctorInfoPopupView
import com.qualavik.mylittlepet.chatbot.ui.NoTokenPopupView
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.addUserDataSerial
import com.qualavik.mylittlepet.util.BranchUtil
import java.io.File

abstract class BaseAppActivity : BaseActivity() {
    /**
     * Subclasses override this to true to skip the account check in preInitContentView; the raw
     * data check still applies to them.
     */
    protected open val isStartActivity: Boolean
        get() = false

    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) {
            return false
        }
        // When raw data is not ready, content init is deferred here; checkRawDataReady resumes it
        // through tryExecuteInitContentView once loading succeeds.
        if (!checkRawDataReady()) {
            return false
        } else if (isStartActivity) return true
        // Any activity other than the start one closes itself when no account exists, so such a
        // screen never builds its content without a profile.
        return if (!MyProfile.hasAccount) {
            finish()
            false
        } else true
    }

    override fun needDelayActivityResult(): Boolean {
        // Results are held back while the app is still initializing and, when an account exists,
        // until the content view is ready; without an account they are delivered at once.
        if (AppInstance.appState === AppState.Initializing) return true
        return if (!MyProfile.hasAccount) false else !isContentViewReady
    }

    // Returns true when the raw data is ready; otherwise loads it and resumes content init afterwards
    private fun checkRawDataReady(): Boolean {
        if (Logger.canLog) {
            Logger.writeLog("checkRawData")
        }
        val currentVersion = RawData.current.currentDataVersion
        // A needUpdate extra of "1" forces a reload even when a data version is present; otherwise
        // any version above zero counts as ready.
        if ("1" != intent.getStringExtra("needUpdate")) {
            if (currentVersion > 0) return true
        }
        showLoadingPopupView()
        val command = JSONUtil.parseJSONString("{\"errorCode\" : 0,\"errorMsg\" : \"OK\", \"version\" : \"1.1\", \"body\" : {}}")
        JSONCommand(AppInstance.getAPIUrl("VirtualRawData")).testResultData(command!!)
            .listener { result: Command ->
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                if (result.isSucceeded) {
                    tryExecuteInitContentView()
                } else {
                    // On failure the user can retry, which re-enters checkRawDataReady, or close
                    // the screen.
                    showConfirmMessage("", result.errorMsg,
                        { view -> checkRawDataReady() },
                        { view -> finish() }, 3)
                }
            }.execute()
        return false
    }

    fun requestPermission(permission: String, messageId: Int, reqId: Int): Boolean {
        return requestPermissions_2(arrayOf(permission), messageId, reqId)
    }

    fun requestPermissions_2(permissions: Array<String>, messageId: Int, reqId: Int): Boolean {
        // Returns false only below API 23, where runtime permissions are not requested; otherwise
        // it returns true, although the grant itself arrives later through the activity's
        // permission result callback under reqId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in permissions.indices) {
                // The first permission that needs a rationale shows the message and ends the loop;
                // the whole array is requested only after the user dismisses that message.
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    showMessage(getString(messageId)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissions, reqId)
                        }
                    }
                    return true
                }
            }
            requestPermissions(permissions, reqId)
            return true
        }
        return false
    }

    /**
     * Keeps the last failed GetUserData command so subclasses can inspect its error after
     * handleOnUserDataReady(false).
     */
    protected var lastErrorCommand: JSONCommand? = null

    /**
     * Without an account there is nothing to fetch, so success is reported at once; isForce is not
     * used here.
     */
    protected open fun requestAllUserData(isForce: Boolean, flags: Int) {
        if (!MyProfile.hasAccount) {
            handleOnUserDataReady(true)
        } else {
            requestUserData(flags)
        }
    }

    open fun requestUserData(flags: Int) {
        // Drops overlapping calls: the flag is set here and cleared first in the listener, so at
        // most one request runs at a time.
        if (isUserDataRequesting) return
        isUserDataRequesting = true
        if (needShowUserDataProgress()) {
            if (Logger.canLog) {
                Logger.writeLog("showProgress-requestUserAllData")
            }
            showLoadingPopupView()
        }
        JSONCommand(AppInstance.getAPIUrl("GetUserData")).addUserDataSerial(flags, true)
            .listener { command: Command ->
                isUserDataRequesting = false
                val jsonCommand = command as JSONCommand
                if (needShowUserDataProgress()) {
                    if (Logger.canLog) {
                        Logger.writeLog("hideProgress-requestUserAllData")
                    }
                    hideLoadingPopupView()
                }
                val errorCode = command.errorCode
                if (errorCode == 0) {
                    MyProfile.setLoginData(jsonCommand.getBody(), false)
                } else {
                    lastErrorCommand = jsonCommand
                    // When checkNeedUpdate shows an update or shutdown message for the error,
                    // handleOnUserDataReady is skipped entirely.
                    if (!ignoreUpdateCheck() && checkNeedUpdate(jsonCommand)) return@listener
                }
                // Success is passed as errorCode == 0, so a non-zero code not handled by
                // checkNeedUpdate still reaches the handler as a failure.
                if (!isActivityDestroyed) {
                    handleOnUserDataReady(errorCode == 0)
                }
            }.execute()
    }

    protected open fun needShowUserDataProgress(): Boolean {
        return true
    }

    private var isUserDataRequesting = false

    protected open fun handleOnUserDataReady(succeeded: Boolean) {}
    protected open fun ignoreUpdateCheck(): Boolean {
        return false
    }

    /**
     * Code 97 offers an update through the market link and 98 only closes the activity; both
     * return true so the caller stops its normal handling, and any other code returns false.
     */
    protected open fun checkNeedUpdate(command: JSONCommand): Boolean {
        when (command.errorCode) {
            97 -> {
                showMessage(command.errorMsg) { view -> executeMarketLink() }
                    .buttonText(PopupButtonType.OK, getString(R.string.common_button_update))
                return true
            }
            98 -> {
                showMessage(command.errorMsg) { view -> finish() }
                    .buttonText(PopupButtonType.OK, getString(R.string.common_button_close))
                return true
            }
        }
        return false
    }

    protected open fun executeMarketLink() {
        val packageName = packageName
        // The activity finishes only when the market URL could be opened.
        if (AppUtil.executeUrl(this, "market://details?id=$packageName", true)) finish()
    }

    override fun executeInitContentView() {
        super.executeInitContentView()
        // Content built while the activity is already resumed would miss the onContentViewResume
        // call made in onResume, so it is triggered here instead.
        if (!isActivityPaused) onContentViewResume()
    }

    private var finishAllListener: OnEventDispatchedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Event 102 finishes this activity unless its param is this very instance, so the sender
        // stays open while other registered instances close.
        val listener = OnEventDispatchedListener { eventId: Int, param: Any? ->
            if (param != this@BaseAppActivity)
                finish()
        }
        EventDispatcher.registerObserver(102, listener)
        finishAllListener = listener
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the field before unregistering keeps a repeated call from unregistering twice.
        finishAllListener?.let {
            finishAllListener = null
            EventDispatcher.unregisterObserver(102, it)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isContentViewReady) {
            onContentViewResume()
        }
        // A URL posted as event 100 is handled only while this activity is resumed; links
        // BranchUtil can open go there, and anything else falls back to AppUtil.executeUrl.
        val listener = OnEventDispatchedListener { eventId: Int, param: Any? ->
            val url = param as String
            if (!BranchUtil.openBranchApplication(this, url)) AppUtil.executeUrl(this, url)
        }
        EventDispatcher.registerObserver(100, listener)
        openUrlEventListener = listener
    }

    override fun onPause() {
        super.onPause()
        if (isContentViewReady) {
            onContentViewPause()
        }
        openUrlEventListener?.let {
            openUrlEventListener = null
            EventDispatcher.unregisterObserver(100, it)
        }
    }

    private var openUrlEventListener: OnEventDispatchedListener? = null
    private var photoListener: OnEventDispatchedListener? = null
    private var profileListener: OnEventDispatchedListener? = null
    protected open fun onContentViewResume() {
        // The null checks keep this idempotent, since both onResume and executeInitContentView can
        // call it without a pause in between.
        if (photoListener == null) {
            val listener = OnEventDispatchedListener { eventId: Int, param: Any? ->
                showPhotoList(param as PhotoListReq)
            }
            EventDispatcher.registerObserver(1021, listener)
            photoListener = listener
        }
        if (profileListener == null) {
            val listener = OnEventDispatchedListener { eventId: Int, param: Any? ->
                showDoctorProfile(param as Doctor)
            }
            EventDispatcher.registerObserver(1026, listener)
            profileListener = listener
        }
    }

    /**
     * Mirrors onContentViewResume; onPause calls it only when the content view is ready.
     */
    protected open fun onContentViewPause() {
        photoListener?.let {
            photoListener = null
            EventDispatcher.unregisterObserver(1021, it)
        }
        profileListener?.let {
            profileListener = null
            EventDispatcher.unregisterObserver(1026, it)
        }
    }

    private fun showDoctorProfile(doctor: Doctor) {
        // The popup controller must be a LightPopupViewController here for the cast to succeed.
        val popup = DoctorInfoPopupView(this, popupController as LightPopupViewController, doctor)
        popup.show()
    }

    protected open fun safeInflate(layoutId: Int): View {
        return ControlUtil.safeInflate(layoutInflater, layoutId, null)
    }

    protected open fun safeInflate(layoutId: Int, parent: ViewGroup): View {
        return ControlUtil.safeInflate(layoutInflater, layoutId, parent)
    }

    protected var inAppInitialized = false
    /**
     * With needLoading, setup runs under the loading popup; failure shows an error whose dismissal
     * finishes the activity, while success sets inAppInitialized and passes currentInAppAdapter to
     * the listener.
     */
    fun initInAppModule(needLoading: Boolean, successListener: ((InAppAdapter) -> Unit)?) {
        if (needLoading) showLoadingPopupView()
        initInAppModule("") { adapter: InAppAdapter?, succeeded: Boolean ->
            if (isActivityDestroyed) return@initInAppModule
            if (needLoading) hideLoadingPopupView()
            if (!succeeded) {
                showMessage(getString(R.string.pet_alert_error_billing_module)) { view -> finish() }
            } else {
                inAppInitialized = true
                successListener?.invoke(currentInAppAdapter!!)
            }
        }
    }

    /**
     * Like the overload above, but the loading popup stays up through a second step,
     * queryInventory for productIds, and success is reported only after both steps succeed.
     */
    fun initInAppModule(needLoading: Boolean, productIds: List<String>, successListener: ((InAppAdapter) -> Unit)?) {
        if (needLoading) showLoadingPopupView()
        initInAppModule("") { adapter: InAppAdapter?, succeeded: Boolean ->
            if (isActivityDestroyed) return@initInAppModule
            if (!succeeded) {
                if (needLoading) hideLoadingPopupView()
                showMessage(getString(R.string.pet_alert_error_billing_module)) { view -> finish() }
                return@initInAppModule
            }
            currentInAppAdapter!!.queryInventory(productIds, null, { adapter: InAppAdapter?, succeeded2: Boolean ->
                if (isActivityDestroyed) return@queryInventory
                if (needLoading) hideLoadingPopupView()
                if (!succeeded2) {
                    showMessage(getString(R.string.pet_alert_error_billing_module)) { view -> finish() }
                } else {
                    inAppInitialized = true
                    successListener?.invoke(currentInAppAdapter!!)
                }
            })
        }
    }

    open fun checkGeneralTokenAndRun(runnable: Runnable?) {
        // With a general chat allowance the action runs at once; otherwise the focused view loses
        // focus and the keyboard is hidden before the no-token popup, which receives the runnable.
        if (MyProfile.mpChat.canSendGeneralChat()) {
            runnable?.run()
        } else {
            val v = currentFocus
            if (v != null) {
                v.clearFocus()
                val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.hideSoftInputFromWindow(v.windowToken, 0)
            }
            val popup = NoTokenPopupView(this, popupController as LightPopupViewController, runnable)
            popup.show()
        }
    }

    fun shareEpisodeImages(imageUrls: List<Uri>): Boolean {
        // Exactly one image uses ACTION_SEND; any other count, including an empty list, uses
        // ACTION_SEND_MULTIPLE.
        if (imageUrls.size == 1) {
            val imgUri = imageUrls[0]
            try {
                val shareImageIntent = Intent(Intent.ACTION_SEND)
                shareImageIntent.type = "image/jpeg"
                // Each file path is exposed through the FileProvider authority packageName +
                // ".provider" so the receiving app can read it; a Uri with no path throws, and the
                // catch turns that into false.
                shareImageIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, this.packageName + ".provider",
                        File(imgUri.path!!)) as Parcelable?)
                startActivity(Intent.createChooser(shareImageIntent, getString(R.string.share_short)))
            } catch (e:Throwable) {
                e.printStackTrace()
                return false
            }
        } else {
            try {
                val shareImageIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                shareImageIntent.type = "image/jpeg"
                var uris = ArrayList<Uri>()
                for (image in imageUrls) {
                    uris . add (image.let { FileProvider.getUriForFile(this, this.packageName + ".provider", File(it.path!!)) })
                }
                shareImageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                startActivity(Intent.createChooser(shareImageIntent, getString(R.string.share_short)))
            } catch (e:Throwable) {
                e.printStackTrace()
                return false
            }
        }
        // True means the chooser was started, not that anything was actually shared.
        return true
    }

    fun showPhotoList(req:PhotoListReq) {
        val popup = CaptureImagePopupView(this, popupController as LightPopupViewController, req)
        popup.show()
    }
}
