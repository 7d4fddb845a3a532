/*
 * Requests mission road data, calling StartRoad when isStart is true and GetRoadData otherwise. A
 * successful answer is merged into a fresh copy of RawData.
 */
package com.qualavik.mylittlepet.commands

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.global.RawData
import okhttp3.Response

class GetRoadDataCommand(isStart: Boolean) : JSONCommand(AppInstance.getAPIUrl(if (isStart) "StartRoad" else "GetRoadData")) {
	init {
		// Only the GetRoadData call sends the local roadVersion.
		if (!isStart) param("roadVersion", "" + RawData.current.roadVersion)
	}

	override fun parseResponseBody(response: Response) {
		super.parseResponseBody(response)

		if (isSucceeded) {
			// RawData 업데이트
			val rawData = RawData.copyCurrent()
			rawData.updateMissionData(getBody())
			RawData.replaceCurrent(rawData)
		}
	}

}
