/*
 * Lists the kinds of payload that a PostParam's data can hold.
 */
package com.qualavik.appframework.network

enum class PostParamType {
    String,
    File,
    Bytes,
    Bitmap,
    FileUri,
    GZip
}
