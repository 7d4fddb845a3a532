/*
 * Defines the app-wide hooks that JSONCommand calls through AppInstance.protocolHandler: defaults
 * and the User-Agent at construction, body-string preprocessing, parsing into ProtocolResult, and
 * raw-data refresh, where needUpdateRawData is checked before updateRawData.
 */
package com.qualavik.appframework.network

import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

interface ProtocolHandler {
    val sessionToken: String?
    val userAgent: String?

    fun formatWebPageUrl(pageName: String): String
    fun formatPhotoUrl(url: String): String
    fun formatAPIUrl(pageName: String): String
    fun formatResUrl(url: String): String

    fun initDefaultJSONCommandParams(command: JSONCommand)
    fun initDefaultJSONCommandParams(bodyData: JSONObject)

    /**
     * Returning null leaves JSONCommand's protocolResult null, which skips its error copying and
     * its result conversion.
     */
    @Throws(JSONException::class)
    fun parseProtocol(url: String, resultData: JSONObject): ProtocolResult?
    fun getErrorResult(errorCode: Int, errorMsg: String?): ProtocolResult

    fun preProcessResponseBodyString(body: String): String
    @Throws(JSONException::class)
    fun processParams( params: ArrayList<PostParam>? ) : ArrayList<PostParam>?
    fun needUpdateRawData(command: JSONCommand): Boolean
    suspend fun updateRawData(command: JSONCommand)
}
