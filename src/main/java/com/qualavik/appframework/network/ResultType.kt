/*
 * Names the expected response form; JSONCommand always passes JSONObject.
 */
package com.qualavik.appframework.network

enum class ResultType {
    None,
    String,
    Bytes,
    JSONObject,
    JSONArray
}
