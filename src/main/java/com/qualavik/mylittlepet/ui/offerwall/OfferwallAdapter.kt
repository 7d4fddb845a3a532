/*
 * Defines the shape every offerwall network adapter follows. OfferwallManager creates each
 * adapter, hands it the current activity through onCreate, forwards lifecycle events, and clears
 * the activity in onDestroy. Subclasses read the nullable activity field and must check it, since
 * it is null before onCreate and after onDestroy.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.MyProfile

abstract class OfferwallAdapter {
    protected var activity: BaseAppActivity? = null

    open fun initApplication(ctx: Context) {}
    open fun onCreate(activity: BaseAppActivity) {
        this.activity = activity;
    }
    open fun onDestroy() {
        activity = null;
    }
    fun onActivate() {}
    fun onDeactivate() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStart() {}
    open fun onStop() {}
    /**
     * Returns true when the adapter consumed the result; OfferwallManager stops asking the other
     * adapters at the first true.
     */
    open fun onActivityResult(requestCode: Int, result: Int, data: Intent?): Boolean { return false; }
    abstract fun getName(): String
    abstract fun getDisplayName(): String
    abstract fun getNeededPermission(): Array<String>?
    abstract fun getNeededPermissionNames(): String?
    abstract fun isAuthorized(): Boolean
    abstract fun canEmbed(): Boolean
    abstract fun needEmbed(className: String): Boolean

    open fun startOfferwall(activity: BaseAppActivity, adContainer: FrameLayout) {}

    protected val adUserId: String
        get() = "${MyProfile.memberUid}_${ApplepieProtocolHandler.getTimeOffset()}"
}
