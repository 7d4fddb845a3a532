/*
 * Fetches pet sale info from the server, sending the date of the local pet data. The result is
 * applied to a copy of RawData, which then replaces the current one. Unless isForce is set,
 * initCommand checks lastReqDate against a one-minute window and, inside it, completes through a
 * zero-delay DelayCommand without a request.
 */
package com.qualavik.mylittlepet.commands

import android.os.SystemClock
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.global.RawData
import okhttp3.Response

class GetPetInfoCommand(val isForce: Boolean) : JSONCommand(AppInstance.getAPIUrl("GetPetInfo")) {
	companion object {
		private var lastReqDate:Long = 0
	}
	private var reqTime:Long = 0

	init {
		param("updateDate", "" + RawData.current.rawDataPetsDate)
	}

	override fun initCommand() {
		// 1분 이내에 다시 요청한 경우 => 서버 요청 없이 완료 처리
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

	override fun parseResponseBody(response: Response) {
		super.parseResponseBody(response)

		if (isSucceeded) {
			// RawData 업데이트
			val rawData = RawData.copyCurrent()
			rawData.updateSaleInfo(getBody())
			RawData.replaceCurrent(rawData)
		}
	}

}
