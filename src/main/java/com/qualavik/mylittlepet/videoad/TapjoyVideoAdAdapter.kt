/*
 * Shows Tapjoy placement content through a connect, request, ready and show sequence. init
 * connects the SDK. On success it sets isInitialed and runs handleStart; on failure it sets
 * needReInit, so the next start calls init again. handleStart either schedules a show of an
 * already-ready placement or calls requestVideoAd, which isRequestingAd guards. The placement
 * listener clears that flag and either stores a ready placement and schedules checkShowAd or
 * reports through delayError. A dismissed placement triggers the next request and
 * notifyNeedRefresh.
 */
package com.qualavik.mylittlepet.videoad

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.BuildConfig
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy

import java.util.Hashtable

class TapjoyVideoAdAdapter(var placementId: String) : VideoAdAdapter(), TJPlacementListener {
    var isInitialed = false
    var needReInit = false
    var isRequestingAd = false
    var readyPlacement: TJPlacement? = null

    var delayedCommand: Command? = null

    override fun start(activity: BaseAppActivity, listener: VideoAdAdapterListener?) {
        super.start(activity, listener)

        // If neither flag is set, the connect call has not finished yet, and onConnectSuccess will
        // call handleStart when it succeeds.
        if (isInitialed) {
            handleStart()
        } else if (needReInit) {
            init(activity, extParam)
        }
    }

    override fun close() {
        // Only the pending delayed show is cancelled; readyPlacement is kept, so it can be shown
        // on a later start.
        super.close()
        clearDelayedCommand()
    }

    fun clearDelayedCommand() {
        // Nulls the field before cancelling, so the adapter stops holding a command once it has
        // been cancelled.
        if (null != delayedCommand) {
            val cmd = delayedCommand
            delayedCommand = null
            cmd!!.cancel()
        }
    }

    fun startDelayedCommand() {
        clearDelayedCommand()
        delayedCommand = DelayCommand(10).listener {
            delayedCommand = null
            checkShowAd()
        }.execute()
    }

    fun checkShowAd(): Boolean {
        if (!isStarted) return false

        readyPlacement?.let { placement ->
            readyPlacement = null
            placement.showContent()
            handleAdResult(true, false)
            return true
        }

        // No placement ready yet, so request a new one
        requestVideoAd()
        return true
    }

    fun handleStart() {
        if (readyPlacement != null) {
            // A ready placement with no active start is kept and left unscheduled.
            if (!isStarted) return
            startDelayedCommand()
        } else {
            requestVideoAd()
        }
    }

    fun requestVideoAd() {
        // handleAdResult and the request listener callbacks clear this flag.
        if (isRequestingAd) return
        isRequestingAd = true

        val adUserId = adUserId
        // The activity and user id are set on the SDK before every request, not only at connect.
        Tapjoy.setActivity(activity)
        Tapjoy.setUserID(adUserId)
        val listener = this

        val tjPlacement = Tapjoy.getPlacement(placementId, listener)
        tjPlacement.requestContent()
    }

    override fun handleAdResult(succeeded: Boolean, noAd: Boolean) {
        isRequestingAd = false
        super.handleAdResult(succeeded, noAd)
    }


    // Placement Listener
    override fun onRequestSuccess(tjPlacement: TJPlacement) {
        // With content available, the flag stays set until onContentReady stores the placement.
        // Without content, the result is reported through delayError(true), but only while started
        // and before any result has fired.
        if (!tjPlacement.isContentAvailable) {
            isRequestingAd = false
            if (isStarted && !resultFired) {
                delayError(true)
            }
        }
    }

    override fun onRequestFailure(tjPlacement: TJPlacement, tjError: TJError) {
        isRequestingAd = false
        if (isStarted && !resultFired) {
            // Request failures are reported with the opposite delayError flag to the no-content
            // case, under the same started and not-yet-fired check.
            delayError(false)
        }
    }

    override fun onContentReady(tjPlacement: TJPlacement) {
        isRequestingAd = false
        // The placement is stored even when the adapter is not started, so a later handleStart can
        // schedule it.
        readyPlacement = tjPlacement

        if (!resultFired && isStarted) {
            delayedCheckShowAd()
        }
    }

    fun delayedCheckShowAd() {
        // Runs checkShowAd through a DelayCommand instead of directly inside the listener
        // callback.
        DelayCommand(1).listener {
            checkShowAd()
        }.execute()
    }

    override fun onContentShow(tjPlacement: TJPlacement) {
    }

    override fun onContentDismiss(tjPlacement: TJPlacement) {
        // After dismissal the next placement is requested at once, and listeners are told to
        // refresh.
        requestVideoAd()
        notifyNeedRefresh()
    }

    override fun onPurchaseRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, s: String) {
    }

    override fun onRewardRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, s: String, i: Int) {
    }

    override fun onClick(tjPlacement: TJPlacement) {
    }

    override fun init(activity: BaseAppActivity, extParam: String?) {
        setExtParam(extParam)

        val connectFlags = Hashtable<String, Any?>()

        // Initialize Tapjoy Connect call
        Tapjoy.setDebugEnabled("release" != BuildConfig.BUILD_TYPE)
        Tapjoy.setActivity(activity)
        Tapjoy.connect(activity, activity.getString(R.string.tapjoy_key), connectFlags, object : TJConnectListener {
            override fun onConnectSuccess() {
                isInitialed = true
                needReInit = false
                handleStart()
            }

            override fun onConnectFailure() {
                // needReInit makes the next start call init again; the error is reported now only
                // if the adapter is currently started.
                needReInit = true

                if (isStarted) {
                    delayError(false)
                }
            }
        })

    }
    override fun getName(): String {
        return "Tapjoy"
    }
}
