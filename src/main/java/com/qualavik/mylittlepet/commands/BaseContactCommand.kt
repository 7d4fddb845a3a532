/*
 * Base for contact-reading thread commands that holds off the thread work until READ_CONTACTS is
 * granted. execute either runs the work at once, or opens ReqPermissionActivity and waits for
 * event 78 from EventDispatcher. onEventDispatched then starts the work, and cancel undoes the
 * wait. isReqPermission ties these three together.
 */
package com.qualavik.mylittlepet.commands

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity

val Logger.TAG_CONTACT: String get() = "${appName}_Contact"

abstract class BaseContactCommand : ThreadCommand(), OnEventDispatchedListener {
	protected var isReqPermission = false

	override fun execute():Command {
		val context = AppInstance.context
		// Runtime permissions exist only from API 23, so older devices skip the check and run at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	// API 23
			if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermission(context)
				// Returns without starting the thread; the work begins later from
				// onEventDispatched.
				return this
			}
		}
		super.execute()
		return this
	}

	override fun cancel(): Boolean {
		if (isCancelled) return false
		else if (isReqPermission) {
			isReqPermission = false
			this.isCancelled = true
			EventDispatcher.unregisterObserver(78, this)
			return true
		}
		else return super.cancel()
	}

	protected fun requestPermission(context:Context) {
		// Repeat calls while waiting do nothing, so the activity is opened and the observer
		// registered only once.
		if (isReqPermission) return

		isReqPermission = true
		// 78: 권한 요청 결과 이벤트
		EventDispatcher.registerObserver(78, this)

		val intent = Intent(context, ReqPermissionActivity::class.java)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		intent.putExtra("permission", Manifest.permission.READ_CONTACTS)
		intent.putExtra("message", context.getString(R.string.etc_permission_contact))
		context.startActivity(intent)
	}

	override fun onEventDispatched(eventId: Int, param: Any?) {
		isReqPermission = false
		EventDispatcher.unregisterObserver(78, this)
		super.execute()
	}
}
