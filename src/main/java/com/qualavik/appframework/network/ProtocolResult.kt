/*
 * Holds a parsed reply: error code, message, full response and body data.
 */
package com.qualavik.appframework.network

import org.json.JSONObject

open class ProtocolResult(
    var errorCode: Int,
    var errorMsg: String?,
    var response: JSONObject?,
    var bodyData: Any?
) {
}
