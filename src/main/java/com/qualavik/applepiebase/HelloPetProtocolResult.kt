package com.qualavik.applepiebase

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.ProtocolResult
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.PrefUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * HelloPet server client data protocol result 정보를 담고 있는 번들 클래스
 *
 */
class HelloPetProtocolResult(errorCode: Int, errorMsg: String?, response: JSONObject?, bodyData: Any?) : ProtocolResult (errorCode, errorMsg, response, bodyData) {

    companion object {
        /** 마켓에 등록된 최신 앱 버전 */
        var currentVersion: String?= null
    }

    /**
     * 데이터 버전 (마지막 수정 버전)
     */
    private var _dataVersion:Int = 0
    val dataVersion get() = _dataVersion


    /**
     * 수정된 버전 값을 파싱한다. (_dataversion 세팅) <br>
     * marketVersion 값이 있는 경우에 최신 앱 버전 정보를 PrefUtil 에 저장한다.
     * @param response 서버 결과 데이터
     */
    @Throws(JSONException::class)
    fun parseDataVersion(response: JSONObject?) {
        // A null response throws here. With no "version" key, _dataVersion keeps its value and
        // marketVersion is not read.
        val versionString = JSONUtil.getJsonString(response!!, "version") ?: return

        // version 값 확인
        val versionList = versionString.split(".")
        if (versionList.size < 2) throw JSONException("Invalid Version Format")
        // Only the second dot-separated field is used, so "3.1205" gives 1205. A non-numeric field
        // becomes a JSONException.
        _dataVersion = try {
            // aa.bbb 형태의 버전, bbb 를 데이터 버전으로 사용
            versionList[1].toInt()
        } catch (e: Throwable) {
            throw JSONException("Invalid Version Format")
        }
        // 1000 미만이면 앱 버전(major.minor.build 형태)으로 만든 값을 더한다.
        if (_dataVersion < 1000) {
            // The app version is added as major*1000 + minor*100 + build. App "1.5.17" gives 1517,
            // so data version 12 becomes 1529. "1.05.17" parses to the same numbers.
            val version = AppUtil.getAppVersion(AppInstance.context)
            // 1.05.17 뿐만 아니라 1.5.17 같은 형식도 처리되도록 한다.
            val splitedVersion = version.split(".")
            val major = splitedVersion[0].toInt()
            val minor = splitedVersion[1].toInt()
            val editVersion = splitedVersion[2].toInt()
            val dataVersionBase = major * 1000 + minor * 100 + editVersion
            _dataVersion += dataVersionBase
        }
        // marketVersion 값 처리
        // marketVersion : 1203 -> 1.2.3
        val newMarketVersionString = JSONUtil.getJsonString(response, "marketVersion")
        // Fixed positions: "1203" gives major 1, minor 2 and edit "03" as 3, so "1.2.3".
        // Characters after the fourth are ignored.
        if (newMarketVersionString != null && newMarketVersionString.length >= 4) {
            val major = newMarketVersionString.substring(0, 1).toInt()
            val minor = newMarketVersionString.substring(1, 2).toInt()
            val edit = newMarketVersionString.substring(2, 4).toInt()
            // The stored value is loaded once, so preferences are written only when the market
            // version actually changes.
            if (currentVersion == null)
                currentVersion = PrefUtil.getConfigString("latestAppVersion2", null)
            val newVersion = "$major.$minor.$edit"
            if (newVersion != currentVersion) {
                PrefUtil.setConfigString("latestAppVersion2", newVersion)
                currentVersion = newVersion
            }
        }
    }
}
