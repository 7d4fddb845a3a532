/*
 * Base for OAuth provider adapters whose lifetime is tied to a BaseActivity. init stores the
 * activity and registers the adapter for its events. close unregisters the adapter and clears the
 * activity, and the activity's destroy callback triggers close automatically. Subclasses implement
 * connect, reconnect, sign-out and revoke, and may set connectResult.
 */
package com.qualavik.appframework.oauth

import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.base.SimpleActivityEventHandler

// base class for all OAuth related operations
abstract class OAuthAdapter : SimpleActivityEventHandler() {
    private var _activity:BaseActivity? = null
    var connectResult: OAuthConnectResult? = null
        protected set

    open fun init(activity:BaseActivity):Boolean {
        _activity = activity;
        activity.registerActivityEventHandler(this)
        return true;
    }

    open fun close() {
        // _activity is cleared before unregistering, so a second close does nothing.
        val activity = _activity
        if(activity != null) {
            _activity = null
            activity.unregisterActivityEventHandler(this)
        }
    }

    var baseActivity: BaseActivity?
        get() = _activity
        protected set(value) {
            _activity = value
        }

    override fun handleOnDestroy(activity: BaseActivity) {
        close()
    }

    abstract fun connect(listener: OnOAuthCommonResult):Boolean
    abstract fun reconnect(listener: OnOAuthCommonResult):Boolean
    abstract fun signOut():Boolean
    abstract fun revokeAccess(listener: OnOAuthCommonResult):Boolean

    abstract fun getName(): String
}
