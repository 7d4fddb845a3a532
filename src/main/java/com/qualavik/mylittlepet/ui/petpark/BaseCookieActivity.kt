/*
 * Shared base for cookie-related screens: it refreshes the subclass's cookie count after user data
 * loads, and gives helpers to open the offerwall screen, open the agreement URL, and build an ad
 * user id.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.content.Intent
import com.qualavik.appframework.util.AppUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity

abstract class BaseCookieActivity : BaseAppActivity() {
    /**
     * Calls updateCookieCount after the parent handles the event, even when loading did not
     * succeed.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        updateCookieCount()
    }

    protected abstract fun updateCookieCount()

    protected fun showFreeOfferWall() {
        startActivity(Intent(this, OfferwallActivity::class.java))
    }

    protected fun showAgreement() {
        AppUtil.executeUrl(this@BaseCookieActivity, getString(R.string.etc_url_agreement))
    }

    protected open val adUserId: String
        get() {
            return "" + MyProfile.memberUid + "_" + ApplepieProtocolHandler.getTimeOffset()
        }
}
