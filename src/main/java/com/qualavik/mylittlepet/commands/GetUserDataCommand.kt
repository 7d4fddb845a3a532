/*
 * Fetches the user's data and applies it to MyProfile, at most once a minute unless isForce is
 * set.
 */
package com.qualavik.mylittlepet.commands

import android.os.SystemClock
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.global.MyProfile

class GetUserDataCommand(val isForce: Boolean, flags:Int) : JSONCommand(AppInstance.getAPIUrl("GetUserData")) {
	companion object {
		private var lastReqDate:Long = 0
	}
	private var reqTime:Long = 0

	init {
		MyProfile.addUserDataSerial(this, flags, true)
	}

	override fun initCommand() {
		// 1분 이내에 이미 받아온 경우 => 서버 요청 없이 이전 데이터 유지
		if (!isForce) {
			reqTime = SystemClock.elapsedRealtime()
			if (reqTime - lastReqDate < 1000 * 60 * 1) {
				DelayCommand(0).listener {
					reqTime = 0
					fire()
				}.execute()
				return
			}
		}

		super.initCommand()
	}

	override fun fire(): Boolean {
		// reqTime is zero after the throttled path, so only a real request updates the profile.
		// lastReqDate takes the request's start time, not its end.
		if (isSucceeded && reqTime > 0) {
			MyProfile.setLoginData(getBody(), false)
			lastReqDate = reqTime
		}
		return super.fire()
	}

}
