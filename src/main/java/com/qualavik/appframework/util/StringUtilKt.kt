/*
 * Adds commaNum properties on String, Int and Long and an HTML-to-Spanned toHtml, plus top-level
 * functions whose JvmName sets the names Java calls. The file-level JvmName places them all in
 * StringUtilKt.
 */
@file:JvmName("StringUtilKt")

package com.qualavik.appframework.util

import android.os.Build
import android.text.Html
import android.text.Spanned

val String.commaNum: String get() = StringUtil.getCommaNumber(this)
val Int.commaNum: String get() = StringUtil.getCommaNumber(this)
val Long.commaNum: String get() = StringUtil.getCommaNumber(this)

@Suppress("DEPRECATION")
val String.toHtml: Spanned get() {
    // Android N and later take a mode flag; older versions only have the one-argument fromHtml.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}

/**
 * toHtml and commaNum in the form of their accessors, as callers write them: getToHtml(s),
 * s.getToHtml(), getCommaNum(n).
 */
@JvmName("toHtmlOf")
fun getToHtml(value: String): Spanned = value.toHtml
@JvmName("toHtmlOfReceiver")
fun String.getToHtml(): Spanned = toHtml
@JvmName("commaNumOf")
fun getCommaNum(value: Int): String = value.commaNum
