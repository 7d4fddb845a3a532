/*
 * Asks the user for the single runtime permission named in the intent's "permission" extra, then
 * reports the outcome. On API 23 and above, it first shows the "message" extra when the system
 * says a rationale is due, then requests the permission with code 25. On the result it sets
 * RESULT_OK if the permission was granted, dispatches event 78 with the permission name and
 * finishes. Below API 23 it finishes at once.
 */
package com.qualavik.mylittlepet.ui.etc

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.mylittlepet.base.BaseAppActivity

class ReqPermissionActivity: BaseAppActivity() {
    // 여기서는 content가 없음.
    override fun initContentView() {}
    override fun getContentLayoutId(): Int { return 0 }

    override fun getScreenName(): String {
        return "권한요청"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val perm = intent.getStringExtra("permission") ?: ""

        // No result is set here, so the caller sees the default result.
        if (Build.VERSION.SDK_INT < 23) {
            finish() // error
        } else if (shouldShowRequestPermissionRationale(perm)) {
            showMessage(intent.getStringExtra("message")) { _ -> requestCustomPermission() }
        } else {
            requestCustomPermission();
        }
    }

    private fun requestCustomPermission() {
        val perm = intent.getStringExtra("permission")!!
        val permissions = arrayOf(perm)
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, 25)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 25) {
            // Empty results mean the request was cancelled, so the activity finishes without
            // dispatching the event.
            if (grantResults.isEmpty()) {
                finish()
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setResult(Activity.RESULT_OK)
                }
                // The event is dispatched whether the permission was granted or denied.
                EventDispatcher.dispatchEvent(78, permissions[0])
                finish()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
