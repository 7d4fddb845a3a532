/*
 * Connects the offerwall adapter contract to the Personaly SDK: creating the adapter starts SDK
 * initialization, and starting the offerwall asks the SDK for the offerwall ad under the same app
 * hash and shows it. It reports no embedding, no authorization and no permissions.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.widget.FrameLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity

import ly.persona.sdk.OfferWallAd
import ly.persona.sdk.Personaly
import ly.persona.sdk.listener.AdListener

class PersonalyAdapter : OfferwallAdapter() {
    /**
     * Becomes true only from the init success callback; it starts false and nothing here resets
     * it.
     */
    var initSuccess = false

    override fun getName(): String {
        return "personaly"
    }

    override fun needEmbed(className: String): Boolean {
        return false
    }

    override fun canEmbed(): Boolean {
        return false
    }

    override fun getDisplayName(): String {
        return AppInstance.getString(R.string.etc_ui_channel_personaly)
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

        // Init completes asynchronously through the callback, and a failure leaves initSuccess
        // false.
        Personaly.init(activity, APP_HASH, object: Personaly.InitCallback {
            override fun onSuccess() {
                initSuccess = true
            }

            override fun onFailure(throwable: Throwable) {
            }
        })
    }

    override fun startOfferwall(activity: BaseAppActivity, adContainer: FrameLayout) {
        // The SDK shows the ad itself; adContainer is left untouched, matching canEmbed returning
        // false.
        OfferWallAd.get(APP_HASH).setListener(object: AdListener() {
            // Failures only reach the base listener.
            override fun onAdFailed(throwable: Throwable) {
                super.onAdFailed(throwable)
            }
        }).show()
    }

    companion object {
        private val APP_HASH = "YOUR_PERSONALY_APP_HASH"
    }
}
