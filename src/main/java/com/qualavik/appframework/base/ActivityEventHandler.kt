/*
 * Declares the callbacks a handler receives, each with the BaseActivity it concerns. There are
 * five plain lifecycle hooks, two result hooks that return a Boolean, and state save and restore.
 */
package com.qualavik.appframework.base

import android.content.Intent
import android.os.Bundle

interface ActivityEventHandler {
    fun handleOnStart(activity: BaseActivity)
    fun handleOnStop(activity: BaseActivity)
    fun handleOnResume(activity: BaseActivity)
    fun handleOnPause(activity: BaseActivity)
    fun handleOnDestroy(activity: BaseActivity)

    /**
     * The permission names and grant results may arrive as null.
     */
    fun handleOnRequestPermissionsResult(activity: BaseActivity, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean
    fun handleOnActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun handleOnSaveInstanceState(activity: BaseActivity, outState: Bundle?)
    /**
     * Save and restore accept a null bundle.
     */
    fun handleOnRestoreInstanceState(activity: BaseActivity, state: Bundle?)
}
