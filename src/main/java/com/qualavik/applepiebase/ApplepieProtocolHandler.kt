/*
 * Builds and reads this app's JSON API traffic: it formats API, web, photo and resource URLs for
 * the server domain, stamps each request with device, locale, version and identity fields, and
 * turns responses into protocol results. While parsing, it records app-update and per-URL
 * maintenance states in companion fields shared by all instances, guarded by locking on the
 * maintenance map. When a response reports a newer data version than local raw data, updateRawData
 * fetches it with a separate command and suspends until that command finishes. Subclasses supply
 * the raw data store, its URL, type and parser.
 */
package com.qualavik.applepiebase

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.network.PostParam
import com.qualavik.appframework.network.ProtocolHandler
import com.qualavik.appframework.network.ProtocolResult
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

abstract class ApplepieProtocolHandler(var appVersion : String, var serverDomain : String) : ProtocolHandler {
    companion object {
        val MARKET   = "GS"
        /**
         * memberUid and adId are added to requests only while they are non-empty.
         */
        var memberUid = ""
        var adId = ""
        /** URL별 점검 정보 **/
        var maintenanceMap = HashMap<String, MaintenanceInfo>()
        /**
         * Holds the last response whose errorCode was 97; parseProtocol clears it on any other
         * code, so isNeedAppUpdate reflects only the most recent parsed response.
         */
        var updateResponse : JSONObject? = null

        /**
         * When set, parseProtocol overwrites each response's errorCode with 98, or with 97 if only
         * testUpdate is set, before parsing; testMaintenance takes priority.
         */
        var testMaintenance = false
        var testUpdate = false

        /** SNS 사용자 ID를 해시 처리
         * @param snsId SNS 사용자 ID
         * @return 해쉬처리된 SNS 사용자 ID
         */
        fun getUidFromSNSId(snsId : String) : String? {
            // Empty input returns null; if SHA-1 is unavailable the trace is printed and an empty
            // string is returned.
            if(StringUtil.isEmpty(snsId)) return null
            val data = snsId.toByteArray()
            var bRet = ""
            try {
                val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
                val str = digest.digest(data)
                for (b in str) {
                    // Each digest byte becomes two lowercase hex digits, so a SHA-1 result is 40
                    // characters.
                    bRet += String.format("%02x", b)
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return bRet
        }

        fun getTicket(deviceId: String?): String {
            // A null device id gives an empty ticket instead of a hash.
            if(deviceId == null) return ""

            // 앞쪽 절반의 짝수 위치 바이트를 뒤쪽 대칭 위치의 바이트로 바꾼 뒤 SHA-1 해시
            val data = deviceId.toByteArray()
            val len = data.size
            // Example: "abcdef" (6 bytes) visits i = 0, 1, 2; i = 0 copies 'f' into position 0 and
            // i = 2 copies 'd' into position 2, giving "fbddef" before hashing.
            for(i in 0 until len / 2) {
                if(i % 2 == 0)
                    data[i] = data[len - i - 1]
            }
            var bRet = ""
            try {
                val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
                val str: ByteArray = digest.digest(data)
                for (b in str) {
                    bRet += String.format("%02x", b)
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return bRet
        }

        /** 현재 시간대의 UTC 기준 시간값 **/
        fun getTimeOffset() : String {
            // Integer division drops partial hours: UTC+9 gives 32400000 / 3600000 = "9", while
            // UTC+5:30 gives 19800000 / 3600000 = "5".
            return "" + (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 3600)).toInt()
        }

        fun isNeedAppUpdate(): Boolean {
            // Locks the same object that parseProtocol holds while writing updateResponse.
            return synchronized (maintenanceMap) { updateResponse != null }
        }

        fun isMaintenanceAPI(url: String) : Boolean {
            return synchronized (maintenanceMap) { maintenanceMap.containsKey(url) }
        }

        fun getNetworkCountry(context: Context) : String {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.getSimCountryIso()
                // Without a SIM the value is not two letters, so control falls through to the
                // network check.
                if (simCountry.length == 2) { // SIM country code is available
                    return simCountry.uppercase(Locale.getDefault())
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        return networkCountry.uppercase(Locale.getDefault())
                    }
                }
            } catch (e: Exception) {
            }

            // Returned when no source yields a two-letter code or a telephony call throws.
            return "XX"
        }
    }

    private val ANDROID_ASSET = "file:///android_asset/"
    final override var sessionToken : String? = null
        private set
    /**
     * CDN rewriting is on for every language type except "ko".
     */
    private var supportCDN = "ko".equals(AppInstance.getLangType()) == false
    /**
     * False whenever the server domain contains "qa".
     */
    var supportEncode = serverDomain.contains("qa") == false
    override val userAgent= "Hellopet"

    abstract val rawData : RawDataBase

    override fun formatAPIUrl(pageName : String) : String {
        return "https://$serverDomain/api/$pageName"
    }

    override fun formatPhotoUrl(url: String): String {
        if(url.isEmpty()) {
            return url
        }

        // 앱 리소스(res://), 서버에 저장된 이미지, 그 외 경로로 구분
        if (url.contains("://")) {
            var url = url
            if(url.startsWith("res://")) {
                url = ANDROID_ASSET + url.substring(6)
            }
            return url
        } else {
            var finalPath = url
            if(url.startsWith("upload/") || url.startsWith("/upload/") ||
                url.startsWith("resource/") || url.startsWith("/resource/") ) {
                val serverURL = "http://$serverDomain/"
                finalPath = serverURL + finalPath
            }
            return formatResUrl(finalPath)
        }
    }

    override fun formatWebPageUrl(pageName: String): String {
        return "https://$serverDomain/$pageName"
    }

    override fun formatResUrl(url: String): String {
        if (supportCDN == false) {
            return url
        }

        return url.replace("-api.", "-cdn.")
                    .replace("//upload/", "/upload/")
    }

    override fun processParams(params: ArrayList<PostParam>?): ArrayList<PostParam>? {
        return params
    }

    protected open fun getCountryCode() : String {
        return Locale.getDefault().country
    }

    /**
     * Country comes from getCountryCode, which subclasses may override.
     */
    override fun initDefaultJSONCommandParams(command: JSONCommand) {
        val country = getCountryCode()

        var appLang = AppInstance.getLangType()

        val locale = Locale.getDefault()
        val languageCode = locale.language
        var udid = AppInstance.udId
        if(udid.isEmpty()) {
            // uuid가 없는 상태에서는, 임시 udid를 생성해서 넣어준다.
            udid = generateTempUdid()
        }

        command.param("os", "A")
        command.param("market", MARKET)
        command.param("nation", country.uppercase(Locale.ROOT))
        command.param("langType", appLang)
        command.param("sysLang", languageCode)
        command.param("deviceId", udid)
        // The ticket is derived from the same udid sent as deviceId, including a temporary one.
        command.param("ticket", getTicket(udid))
        if(!adId.isEmpty())
            command.param("adId", adId)
        // getProtocolVersion reads rawData, so the subclass's rawData must be available before
        // requests are built.
        command.param("version", getProtocolVersion())
        command.param("timeOffset", getTimeOffset())
        command.param("nc", getNetworkCountry(AppInstance.context))
        if(!memberUid.isEmpty())
            command.param("memberUid", memberUid)
    }

    /**
     * Fills the same fields as the command overload; a JSONException stops filling silently,
     * keeping only the fields put so far.
     */
    override fun initDefaultJSONCommandParams(bodyData: JSONObject) {
        val locale = Locale.getDefault()
        val country = getCountryCode().uppercase(Locale.ROOT)
        var appLang = AppInstance.getLangType()

        var udid = AppInstance.udId
        if(StringUtil.isEmpty(udid)) {
            // uuid가 없는 상태에서는, 임시 udid를 생성해서 넣어준다.
            udid = generateTempUdid()
        }

        try {
            bodyData.put("os", "A")
            bodyData.put("market", MARKET)
            bodyData.put("nation", country)
            bodyData.put("langType", appLang)
            bodyData.put("sysLang", locale.language)
            bodyData.put("deviceId", udid)
            bodyData.put("ticket", getTicket(udid));
            if(!adId.isEmpty())
                bodyData.put("adId", adId );
            bodyData.put("version", getProtocolVersion());
            bodyData.put("timeOffset", getTimeOffset());
            bodyData.put("nc", getNetworkCountry(AppInstance.context));
            if(!memberUid.isEmpty())
                bodyData.put("memberUid", memberUid);
        } catch (e: JSONException) {

        }
    }

    private fun generateTempUdid() : String {
        // 저장된 임시 udid가 있으면 재사용, 없으면 ANDROID_ID 또는 무작위 값으로 생성해서 저장
        var context = AppInstance.context

        // Once stored, later calls return this value without reading ANDROID_ID or reporting the
        // analytics event again.
        var tempUdid = PrefUtil.getConfigString("tempUdid", "")!!
        if(tempUdid.isEmpty() == false) {
            return tempUdid
        }

        var androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )

        // 비정상적인 ANDROID_ID(9774d56d682e549c)나 너무 짧은 값은 무작위 값으로 대체
        if(androidId == "9774d56d682e549c" || androidId.length < 15) {
            val random = SecureRandom()
            androidId = BigInteger(64, random).toString(16)
        }

        PrefUtil.setConfigString("tempUdid", androidId)
        // Reported only when a new temporary id is created and stored.
        AnalyticsManager.reportEvent("udid_error", null)

        return androidId
    }

    /**
     * Error results carry only the code and message, with no raw response or body.
     */
    override fun getErrorResult(errorCode: Int, errorMsg: String?): ProtocolResult {
        var bodyJson : JSONObject? = null
        var jsonObject: JSONObject? = null
        return HelloPetProtocolResult(errorCode, errorMsg, jsonObject, bodyJson)
    }

    override fun parseProtocol(url : String, resultData: JSONObject): ProtocolResult {
        if(testMaintenance) {
            resultData.put("errorCode", 98)
            resultData.put("errorMsg", "테스트 점검 중")
        } else if(testUpdate) {
            resultData.put("errorCode", 97)
            resultData.put("errorMsg", "테스트 업데이트")
        }

        // getInt and getString throw JSONException if either key is missing.
        val errorCode = resultData.getInt("errorCode")
        val errorMsg = resultData.getString("errorMsg")

        synchronized (maintenanceMap) {
            // Both the update flag and the maintenance entry change under the lock that
            // isNeedAppUpdate and isMaintenanceAPI use; code 98 records the time and response for
            // this URL, and any other code for the same URL removes its entry.
            updateResponse = if(errorCode == 97) resultData else null

            if (errorCode == 98) {
                maintenanceMap.put(url, MaintenanceInfo(System.currentTimeMillis(), resultData))
            } else {
                maintenanceMap.remove(url)
            }
        }

        // The body may be any JSON value; a missing body becomes an empty object.
        val bodyJson = if(resultData.has("body")) resultData.get("body") else JSONObject()
        // parseDataVersion sets the dataVersion that needUpdateRawData later compares.
        val protocolResult = HelloPetProtocolResult(errorCode, errorMsg, resultData, bodyJson)

        // parse data version
        protocolResult.parseDataVersion(resultData)

        return protocolResult
    }

    abstract fun parseNewRawData(protocolResult: HelloPetProtocolResult) : RawDataBase?

    abstract fun getRawDataUrl() : String
    abstract fun getRawDataType() : String
    override fun preProcessResponseBodyString(body: String): String {
        return body
    }

    override fun needUpdateRawData(command: JSONCommand): Boolean {
        // RawData를 요청하는 패킷은 제외
        if(command is GetRawDataCommand) {
            return false
        }

        val protocolResult = command.protocolResult as HelloPetProtocolResult
        // An update is needed only when the server's data version is strictly greater than the
        // local one.
        return protocolResult.dataVersion > rawData.currentDataVersion
    }

    override suspend fun updateRawData(command: JSONCommand) {
        val protocolResult = command.protocolResult as HelloPetProtocolResult
        if(Logger.canLog) {
            val log = String.format(
                "JSONCommand : rawDataVersion - server(%d), local(%d)",
                protocolResult.dataVersion, rawData.currentDataVersion
            )
            Logger.writeLog(log)
        }

        // The channel is unbuffered, so receive below suspends updateRawData until the listener
        // sends, making the fetch look sequential to the caller; the send runs in a launched
        // coroutine because the listener is not a suspending context.
        var channel = Channel<Boolean>()
        GetRawDataCommand(getRawDataUrl(), command) {
            // The parser lambda turns the fetched response into new raw data via the subclass.
            parseNewRawData(it)
        }
                .header("Accept-Encoding", "gzip")
                .param("type", getRawDataType())
                .listener {
                    handleGetRawDataCommand(it as GetRawDataCommand)
                    GlobalScope.launch {channel.send(true)}
                }.execute()
        channel.receive()
    }

    private fun handleGetRawDataCommand(command: GetRawDataCommand) {
        // On failure the raw-data result is copied onto the original command so its caller sees
        // the failure; success leaves the original result as is.
        if(command.isSucceeded == false) {
            command.orgCommand.copyResult(command)
        }
    }

    fun getProtocolVersion(): String {
        // appVersion needs at least three dot-separated integers, else indexing or toInt throws;
        // example: "1.2.3" with data version 45 gives "1203.45", padding only the third part to
        // two digits.
        val appVers = appVersion.split(".")
        val major = appVers[0].toInt()
        val minor = appVers[1].toInt()
        val dev = appVers[2].toInt()
        val dataVers = rawData.currentDataVersion
        return String.format(Locale.ROOT, "%d%d%02d.%d", major, minor, dev, dataVers)
    }
}
