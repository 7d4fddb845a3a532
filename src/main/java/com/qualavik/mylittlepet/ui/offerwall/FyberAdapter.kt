/*
 * Connects the Fyber offerwall to the shared adapter lifecycle. Each resume starts the SDK for the
 * attached activity with the per-user id. startOfferwall then requests a wall, with this adapter
 * as the callback. The isStarted flag ties each request to one outcome, so only a pending request
 * shows the wall or the no-ad message and hides the loading popup.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.content.Intent
import android.widget.FrameLayout
import com.qualavik.appframework.base.AppInstance
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.fyber.Fyber
import com.fyber.ads.AdFormat
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestCallback
import com.fyber.requesters.RequestError

class FyberAdapter : OfferwallAdapter(), RequestCallback {
    private var isStarted = false

    override fun getName(): String {
        return "fyber"
    }

    override fun getDisplayName(): String {
        return AppInstance.getString(R.string.etc_ui_channel_fyber)
    }

    override fun onResume() {
        super.onResume()
        // Skipped while no activity is attached, that is, before onCreate or after onDestroy.
        activity?.let { activity ->
            Fyber.with("YOUR_FYBER_APP_ID", activity)
                .withUserId(adUserId)
                .withSecurityToken("YOUR_FYBER_SECURITY_TOKEN")
                .start()
        }
    }

    override fun startOfferwall(activity: BaseAppActivity, adContainer: FrameLayout) {
        // Set before the request, because both callbacks ignore any result that arrives while no
        // request is pending.
        isStarted = true
        activity.showLoadingPopupView()
        // adContainer goes unused here; the wall comes back as an Intent in onAdAvailable and is
        // launched as its own activity.
        val offerWallRequester = OfferWallRequester.create(this)
            .closeOnRedirect(false)
        offerWallRequester.request(AppInstance.context)
    }

    override fun onAdAvailable(intent: Intent) {
        val act = activity
        if(isStarted && act != null) {
            // Cleared before launching, so a repeated callback cannot open the wall twice.
            isStarted = false
            act.hideLoadingPopupView()
            act.startActivity(intent)
        }
    }

    override fun onAdNotAvailable(adFormat: AdFormat) {
        handleOnError()
    }
    override fun onRequestError(requestError: RequestError) {
        handleOnError()
    }

    /**
     * Both failure callbacks end here; the flag is reset, so a later request starts clean.
     */
    private fun handleOnError() {
        activity?.let {activity ->
            if(isStarted) {
                isStarted = false;
                activity.hideLoadingPopupView()
                activity.showMessage(activity.getString(R.string.mycookie_alert_no_tapjoy_ad))
            }
        }
    }

    override fun getNeededPermission(): Array<String>? {
        return null
    }

    override fun getNeededPermissionNames(): String? {
        return null
    }

    override fun isAuthorized(): Boolean {
        return false
    }

    override fun canEmbed(): Boolean {
        return true
    }

    override fun needEmbed(className: String): Boolean {
        // Only Fyber's own offerwall activity class is claimed for embedding.
        return "com.fyber.ads.ofw.OfferWallActivity" == className;
    }
}
