/*
 * Fetches item sale info from the server, sending the date of the local item data, and merges the
 * answer into RawData. Unless isForce is set, a call within 60 seconds of the last successful
 * fetch skips the network.
 */
package com.qualavik.mylittlepet.commands

import android.os.SystemClock
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.global.RawData
import okhttp3.Response

class GetItemInfoCommand(val isForce: Boolean) : JSONCommand(AppInstance.getAPIUrl("GetItemInfo")) {
	companion object {
		private var lastReqDate:Long = 0
	}
	private var reqTime:Long = 0

	init {
		param("updateDate", "" + RawData.current.rawDataItemsDate)
	}

	override fun initCommand() {
		// 1분 이내에 다시 요청한 경우 => 서버 요청 없이 완료 처리
		if (!isForce) {
			reqTime = SystemClock.elapsedRealtime()
			if (reqTime - lastReqDate < 1000 * 60 * 1) {
				// Completion goes through a zero-delay DelayCommand, so fire runs after
				// initCommand returns, as it would for a real request.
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
			rawData.updateItemSaleInfo(getBody())
			RawData.replaceCurrent(rawData)
			lastReqDate = SystemClock.elapsedRealtime()
		}
	}

}
