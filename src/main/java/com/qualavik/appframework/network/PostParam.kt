/*
 * Describes one request parameter: name, kind, payload, MIME type, filename and quality.
 */
package com.qualavik.appframework.network

data class PostParam(
    val name: String,
    val paramType: PostParamType,
    val data: Any,
    val mimeType: String,
    val filename: String = "",
    val quality: Int = 90
) {

}
