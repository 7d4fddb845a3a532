/*
 * Wraps the IronSource offerwall behind OfferwallAdapter. onCreate registers this class as the
 * offerwall listener, routes SDK logs to Logger and starts an asynchronous init limited to the
 * offerwall unit. A request made before init finishes opens a loading popup and a DelayCommand
 * timeout. The wait then ends through one of three paths: handleShowOfferwall (from the init
 * callback or onOfferwallAvailable), the timeout, or onDestroy. Whichever path runs first clears
 * loadingCommand, so the wait is resolved only once. Pause and resume reach the SDK only after
 * init.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.app.Activity
import android.widget.FrameLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.TAG_AD
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.OfferwallListener

class SupersonicAdapter : OfferwallAdapter(), OfferwallListener {
    /**
     * Set only in the init completion callback. It gates pause/resume forwarding and decides
     * whether startOfferwall shows now or waits.
     */
    private var isInitalized = false
    /**
     * Non-null only while a user request is waiting. Each path clears it before acting, so none of
     * them handles the same wait twice.
     */
    private var loadingCommand: Command? = null

    override fun getName(): String {
        return "supersonic"
    }

    override fun needEmbed(className: String): Boolean {
        return false
    }

    override fun canEmbed(): Boolean {
        return false
    }

    override fun getDisplayName(): String {
        return AppInstance.getString(R.string.etc_ui_channel_supersonic)
    }

    override fun isAuthorized(): Boolean {
        return false
    }

    override fun getNeededPermission(): Array<String>? {
        return null
    }

    override fun getNeededPermissionNames(): String? {
        return null
    }

    override fun onCreate(activity: BaseAppActivity) {
        super.onCreate(activity)

        // The user id and listener are set before init, so they are in place when the SDK starts
        // calling back.
        IronSource.setUserId(adUserId)
        IronSource.setOfferwallListener(this)
        IronSource.setLogListener { tag, message, level ->
            Logger.writeLog(tag.toString(), message)
        }
        // The cast matches the SDK's Activity parameter. Only the OFFERWALL ad unit is
        // initialized.
        IronSource.init(activity as Activity, "YOUR_IRONSOURCE_APP_KEY", {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_AD, "Supersonic initialized")
            }
            // Init can finish after the user already asked for the offerwall. handleShowOfferwall
            // shows it only if a loading wait is still pending; until the offerwall is available,
            // onOfferwallAvailable triggers it instead.
            isInitalized = true
            if (IronSource.isOfferwallAvailable()) {
                handleShowOfferwall()
            }
        }, IronSource.AD_UNIT.OFFERWALL)

    }

    override fun onResume() {
        super.onResume()
        // SDK lifecycle calls are skipped until init completes.
        if (isInitalized) {
            IronSource.onResume(activity)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isInitalized) {
            IronSource.onPause(activity)
        }
    }

    override fun startOfferwall(activity: BaseAppActivity, adContainer: FrameLayout) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic startOfferwall")
        }
        if (!isInitalized) {
            // Repeated taps while waiting neither restart the timer nor stack popups.
            if (loadingCommand == null) {
                // Give the SDK a limited time to initialize before giving up
                loadingCommand = DelayCommand(10000).listener {
                    // Clearing first means a later availability callback finds no pending wait, so
                    // the offerwall does not open after the no-ad message.
                    loadingCommand = null
                    // The captured activity may be destroyed by the time the timeout fires.
                    if (!activity.isActivityDestroyed) {
                        activity.hideLoadingPopupView()
                        activity.showMessage(activity.getString(R.string.mycookie_alert_no_video_ad))
                    }
                }.execute()
                activity.showLoadingPopupView()
            }
        } else {
            // Once initialized there is no waiting; current availability alone decides between
            // showing and the no-ad message.
            tryShowOfferwall()
        }
    }

    private fun tryShowOfferwall() {
        if (IronSource.isOfferwallAvailable()) {
            IronSource.showOfferwall()
        } else {
            activity?.showMessage(AppInstance.getString(R.string.mycookie_alert_no_video_ad))
        }
    }

    private fun handleShowOfferwall() {
        // Returns at once unless a request is waiting, so availability callbacks with no pending
        // tap show nothing.
        val cmd = loadingCommand ?: return
        loadingCommand = null
        // Cancelling stops the timeout from also showing the no-ad message.
        cmd.cancel()
        activity?.hideLoadingPopupView()
        tryShowOfferwall()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops SDK callbacks from reaching this adapter after destroy.
        IronSource.setOfferwallListener(null)
        loadingCommand?.let {
            loadingCommand = null
            it.cancel()
        }
    }

    override fun onOfferwallAvailable(available: Boolean) {
        // The work is deferred through DelayCommand(0) instead of running inside the SDK callback.
        // handleShowOfferwall runs even when available is false, and tryShowOfferwall rechecks
        // availability, so a pending tap then ends with the no-ad message.
        DelayCommand(0).listener {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallAvailable : $available")
            }
            handleShowOfferwall()
        }.execute()
    }

    override fun onOfferwallOpened() {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallOpened")
        }
    }

    override fun onOfferwallShowFailed(ironSourceError: IronSourceError) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallShowFailed : $ironSourceError")
        }
    }

    /**
     * Credits are only logged, and every call returns false.
     */
    override fun onOfferwallAdCredited(credits: Int, totalCredits: Int, isTotal: Boolean): Boolean {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallAdCredited")
        }
        return false
    }

    override fun onGetOfferwallCreditsFailed(ironSourceError: IronSourceError) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic onGetOfferwallCreditsFailed")
        }
    }

    override fun onOfferwallClosed() {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallClosed")
        }
    }
}
