package com.qualavik.appframework.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.GzipSource
import okio.buffer

/**
 * JSONCommand asks for "Accept-Encoding: gzip" itself, so OkHttp leaves such replies compressed:
 * this unzips a reply sent with "Content-Encoding: gzip" and passes any other reply on as it is.
 */
class GZipInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        if (!"gzip".equals(response.header("Content-Encoding"), ignoreCase = true)) {
            return response
        }

        // The length of the unzipped body is not known in advance.
        return response.newBuilder()
            .removeHeader("Content-Encoding")
            .removeHeader("Content-Length")
            .body(GzipSource(body.source()).buffer().asResponseBody(body.contentType(), -1L))
            .build()
    }
}
