/*
 * Drives the Tapjoy offerwall through a connect-then-request state machine. onCreate starts a
 * silent connect. startOfferwall sends the "CookieStore" channel to showTapjoyOfferwall, which
 * then takes one of three branches: it reconnects after a failure, defers while connecting
 * (onConnectSuccess picks the flag up), or requests placement content with a loading dialog and a
 * timeout. onContentReady shows the content and clears the dialog and the timer. A request failure
 * or timeout instead goes through handleTapjoyError, which clears them and shows an error message,
 * but only after a show was attempted.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.app.ProgressDialog
import android.widget.FrameLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy

import java.util.Hashtable

open class TapjoyAdapter : OfferwallAdapter(), TJPlacementListener {
    /**
     * Null until initTapjoy first runs. It is set to Connecting synchronously and then updated by
     * the connect callbacks.
     */
    private var tapjoyState: TapjoyState? = null
    /**
     * When true, onConnectSuccess opens the offerwall right away for the remembered channel.
     */
    private var needTapjoyPlacement = false
    /**
     * Set by the first show attempt and never cleared. Until then showTapjoyError stays silent, so
     * a failed background connect from onCreate shows no message.
     */
    private var tapjoyStarted = false
    /**
     * Remembered so a show deferred until connect uses the same channel; it also picks the
     * placement name.
     */
    private var tapjoyAdChannel: String? = null
    /**
     * Set only by a placement request. showTapjoyError nulls it so content that arrives late is
     * ignored.
     */
    private var tapjoyPlacement: TJPlacement? = null
    private var tapjoyTimer: Command? = null
    /**
     * At most one dialog is tracked, because showTapjoyLoading hides any previous one first.
     */
    private var progressDialog: ProgressDialog? = null

    override fun getName(): String {
        return "tapjoy"
    }

    override fun needEmbed(className: String): Boolean {
        return false
    }

    override fun canEmbed(): Boolean {
        return false
    }

    override fun getDisplayName(): String {
        return AppInstance.getString(R.string.etc_ui_channel_tapjoy)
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
        // Background connect with no loading dialog and no automatic show.
        initTapjoy(false)
    }

    override fun onStart() {
        super.onStart()
        Tapjoy.onActivityStart(activity)
    }

    override fun onStop() {
        super.onStop()
        Tapjoy.onActivityStop(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog so it is not left showing after the adapter is destroyed.
        hideTapjoyLoading()
    }

    override fun startOfferwall(activity: BaseAppActivity, adContainer: FrameLayout) {
        // "CookieStore" is not "tapjoyVideo", so this resolves to the CookieStore placement.
        showTapjoyOfferwall("CookieStore")
    }

    enum class TapjoyState {
        Connecting, Connected, ConnectFailed
    }

    private fun initTapjoy(startAfterSuccess: Boolean) {
        // False from onCreate and true from a retry after failure; showTapjoyOfferwall can also
        // set it later while still Connecting.
        needTapjoyPlacement = startAfterSuccess
        if (startAfterSuccess) {
            showTapjoyLoading()
        }
        tapjoyState = TapjoyState.Connecting
        val flags = Hashtable<String, Any>()
        Tapjoy.setActivity(activity)
        // The !! requires a set activity; showTapjoyOfferwall checks for it before retrying.
        Tapjoy.connect(activity, activity!!.getString(R.string.tapjoy_key),
                flags, object : TJConnectListener {
            override fun onConnectSuccess() {
                tapjoyState = TapjoyState.Connected
                // The user id is set on every connect success and again before each placement
                // request.
                Tapjoy.setUserID(adUserId)
                // An offerwall was requested while connecting; show it now
                if (needTapjoyPlacement) {
                    hideTapjoyLoading()
                    showTapjoyOfferwall(tapjoyAdChannel)
                }
            }

            override fun onConnectFailure() {
                // Hides the dialog a retry may have opened; the error message then appears only if
                // a show was attempted.
                hideTapjoyLoading()
                tapjoyState = TapjoyState.ConnectFailed
                showTapjoyError()
            }
        })
    }

    private fun getTapjoyPlacement(): String {
        // "tapjoyVideo" gives "VideoAd"; "CookieStore" or null gives "CookieStore".
        return if ("tapjoyVideo" == tapjoyAdChannel) "VideoAd" else "CookieStore"
    }

    fun showTapjoyError() {
        // Clearing the placement first makes onContentReady ignore content that arrives after a
        // failure or timeout.
        tapjoyPlacement = null
        if (!tapjoyStarted) {
            return
        }
        // The message is deferred, so activity is checked again when it runs.
        DelayCommand(1).listener {
            if (activity == null) {
                return@listener
            }
            activity!!.showMessage(activity!!.getString(R.string.mycookie_alert_no_tapjoy_ad))
        }.execute()
    }

    private fun showTapjoyLoading() {
        // Replaces any dialog still open so only one is tracked.
        hideTapjoyLoading()
        try {
            val dialog = ProgressDialog(activity)
            dialog.setMessage("Loading...")
            dialog.show()
            progressDialog = dialog
        } catch (th: Throwable) {
        }
    }

    protected fun hideTapjoyLoading() {
        // Clearing the field before dismissing makes repeated calls do nothing.
        val dialog = progressDialog ?: return
        progressDialog = null
        try {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (th: Throwable) {
        }
    }

    private fun startTapjoyTimer() {
        cancelTapjoyTimer()
        // If content is not ready when DelayCommand(15000) fires, handleTapjoyError ends the wait.
        tapjoyTimer = DelayCommand(15000).listener { handleTapjoyError() }.execute()
    }

    private fun cancelTapjoyTimer() {
        val timer = tapjoyTimer ?: return
        tapjoyTimer = null
        timer.cancel()
    }

    /**
     * Shared end path for the timeout and request failure: stop the timer, drop the dialog,
     * report.
     */
    private fun handleTapjoyError() {
        cancelTapjoyTimer()
        hideTapjoyLoading()
        showTapjoyError()
    }

    override fun onRequestSuccess(tjPlacement: TJPlacement) {
        if (Logger.canLog) {
            Logger.writeLog("Tapjoy Placement Request Success")
        }
    }

    override fun onContentReady(tjPlacement: TJPlacement) {
        // A null placement means the wait already ended through an error or timeout.
        if (tapjoyPlacement == null) {
            return
        }
        if (Logger.canLog) {
            Logger.writeLog("Tapjoy Placement Ready")
        }
        hideTapjoyLoading()
        cancelTapjoyTimer()
        // Shows the stored placement, not the callback argument.
        tapjoyPlacement?.showContent()
    }

    override fun onRequestFailure(tjPlacement: TJPlacement, tjError: TJError) {
        if (Logger.canLog) {
            Logger.writeLog("Tapjoy Placement Error : $tjError")
        }
        // Error handling is deferred rather than run inside the SDK callback.
        DelayCommand(1).listener { handleTapjoyError() }.execute()
    }

    override fun onContentShow(tjPlacement: TJPlacement) {
        if (Logger.canLog) {
            Logger.writeLog("Tapjoy Placement Content Show")
        }
    }

    override fun onContentDismiss(tjPlacement: TJPlacement) {
        if (Logger.canLog) {
            Logger.writeLog("Tapjoy Placement Content dismiss")
        }
    }

    override fun onPurchaseRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, productId: String) {
    }

    override fun onRewardRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, itemId: String, quantity: Int) {
    }

    override fun onClick(tjPlacement: TJPlacement) {
    }

    private fun showTapjoyOfferwall(adChannel: String?) {
        // Without an activity, no connect or placement request is made.
        if (activity == null) {
            return
        }
        tapjoyStarted = true
        tapjoyAdChannel = adChannel
        // Example: with ConnectFailed, initTapjoy(true) reconnects with a dialog. Success then
        // hides it and calls back here in the Connected state, which reaches the placement request
        // below.
        if (tapjoyState == TapjoyState.ConnectFailed) {
            initTapjoy(true)
            return
        } else if (tapjoyState == TapjoyState.Connecting) {
            // No dialog is opened here; onConnectSuccess shows the offerwall once connected.
            needTapjoyPlacement = true
            return
        }
        Tapjoy.setActivity(activity)
        Tapjoy.setUserID(adUserId)
        // This adapter is the placement listener, so the callbacks above drive the rest of the
        // flow.
        tapjoyPlacement = Tapjoy.getPlacement(getTapjoyPlacement(), this)
        tapjoyPlacement?.requestContent()
        // The dialog and the timer start together, and the ready or error paths undo both.
        showTapjoyLoading()
        startTapjoyTimer()
    }
}
