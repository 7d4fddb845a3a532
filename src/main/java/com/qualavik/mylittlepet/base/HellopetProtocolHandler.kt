package com.qualavik.mylittlepet.base

import com.qualavik.appframework.network.PostParam
import com.qualavik.appframework.network.PostParamType
import com.qualavik.appframework.util.DigestUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.applepiebase.HelloPetProtocolResult
import com.qualavik.applepiebase.RawDataBase
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.RawData

import org.json.JSONObject

class HellopetProtocolHandler : ApplepieProtocolHandler("3.6.3", Constants.SERVER_DOMAIN) {
    override val rawData: RawDataBase
        get() = RawData.current

    override fun getRawDataUrl(): String {
        return formatAPIUrl("GetRawData")
    }

    override fun formatAPIUrl(pageName: String): String {
        val sb = StringBuilder()
        sb.append("http://").append(serverDomain).append("/api_v2/").append(pageName)

        return sb.toString()
    }

    override fun formatPhotoUrl(url: String): String {
        var photoUrl = url

        if (photoUrl.isNotEmpty() && !photoUrl.contains("://")) {
            val sb = StringBuilder()

            sb.append("http://").append(serverDomain)
            if (!photoUrl.startsWith("/")) {
                sb.append("/")
            }

            sb.append(photoUrl)

            photoUrl = sb.toString()
        }

        return photoUrl
    }

    override fun getCountryCode(): String {
        return MString.countryCode
    }

    override fun getRawDataType(): String {
        return "pet,item,heart,heartReward,achievementReward,theme,mission"
    }

    override fun parseNewRawData(protocolResult: HelloPetProtocolResult): RawDataBase? {
        try {
            val rawData = RawData()
            // The response's data version is written into the body JSON itself before RawData.init
            // reads the result.
            val dataJson = protocolResult.bodyData!! as JSONObject

            dataJson.put("dataVersion", protocolResult.dataVersion)
            rawData.init(protocolResult)

            // A current data version of 0 skips the sale-info copy; any exception in this block is
            // printed and the method returns null.
            if (RawData.current!!.currentDataVersion != 0) {
                RawData.copySaleInfo(RawData.current, rawData)
            }

            // The current data is replaced only after init and the copy have succeeded.
            RawData.replaceCurrent(rawData)

            return rawData
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return null
    }

    override fun processParams(params: ArrayList<PostParam>?): ArrayList<PostParam>? {
        // Null or empty input yields null, not an empty list.
        if (params == null || params.size == 0)
            return null

        val resultParam = ArrayList<PostParam>()

        val encodeParams = JSONObject()

        for (param in params) {
            // With supportEncode off, every parameter passes through as is, and non-String
            // parameters always do. For example, String a, String b and a non-String c become [c,
            // enc].
            if (supportEncode && param.paramType == PostParamType.String) {
                encodeParams.put(param.name, param.data as String)
            } else {
                resultParam.add(param)
            }
        }

        // No "enc" parameter is added when no String parameter was collected.
        if (encodeParams.length() > 0) {
            val encData = encodeParams.toString()
            val encDataStr = DigestUtil.encrypt(encData, AES_KEY)

            resultParam.add(PostParam("enc", PostParamType.String, encDataStr, "text/plain"))
        }

        return resultParam
    }

    override fun preProcessResponseBodyString(body: String): String {
        // A body that fails to decrypt is returned unchanged.
        return try {
            DigestUtil.decrypt(body, AES_KEY)
        } catch (ex: Throwable) {
            body
        }
    }

    companion object {
        private const val AES_KEY = "AES_KEY_PLACEHOLDER"
    }
}
