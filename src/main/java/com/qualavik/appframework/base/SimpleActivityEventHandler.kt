/*
 * Empty implementations of ActivityEventHandler's lifecycle, activity-result and permission
 * callbacks, so a subclass overrides only the events it needs.
 */
package com.qualavik.appframework.base

import android.content.Intent
import android.os.Bundle

/**
 * Declared open so it can be used as a base class.
 */
open class SimpleActivityEventHandler : ActivityEventHandler {
    override fun handleOnRestoreInstanceState(activity: BaseActivity, state: Bundle?) {}

    override fun handleOnSaveInstanceState(activity: BaseActivity, outState: Bundle?) {}

    override fun handleOnStart(activity: BaseActivity) {}

    override fun handleOnResume(activity: BaseActivity) {}

    override fun handleOnPause(activity: BaseActivity) {}

    override fun handleOnStop(activity: BaseActivity) {}

    override fun handleOnDestroy(activity: BaseActivity) {}

    override fun handleOnActivityResult(
        activity: BaseActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Always false here; a subclass that handles a result overrides this to return its own
        // value.
        return false
    }

    override fun handleOnRequestPermissionsResult(
        activity: BaseActivity,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ): Boolean {
        // Same as the activity-result callback: false unless a subclass overrides it.
        return false
    }
}
