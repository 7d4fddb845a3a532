/*
 * Turns plain text containing #tags into HTML where each tag becomes a link, and shows it through
 * the ellipsizing parent. setTaggedText escapes the text between tags, wraps each URL-encoded tag
 * in an anchor, converts newlines to breaks and passes the result to setTextViewHTML.
 * setTextViewHTML parses the HTML and replaces every URLSpan with a non-underlined clickable span.
 * That span opens the link through AppUtil, adding linkSuffix when it is set. A companion helper
 * pulls the distinct tags out of raw text.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.toHtml
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.regex.Pattern

class HashTagTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EllipsizingTextView(context, attrs) {
    private var srcText: String? = null
    /**
     * When set, this is appended to each tag link's URL at click time, so changing it affects
     * links already shown.
     */
    var linkSuffix: String? = null

    /**
     * The base click opens the URL without linkSuffix; makeLinkClickable overrides onClick to add
     * it.
     */
    open inner class NoUnderlineClickableSpan(private val span: URLSpan) : ClickableSpan() {

        override fun onClick(widget: View) {
            AppUtil.executeUrl(context, span.url, false)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

    }

    /**
     * Example: "hi #cat\nbye" becomes "hi ", then an anchor whose query holds "%23cat" and whose
     * label is "#cat", then "<BR/>bye". Null is treated as empty, and any failure leaves the view
     * with empty text.
     */
    fun setTaggedText(taggedText: String?) {
        try {
            srcText = taggedText ?: ""
            val source = srcText!!
            val builder = StringBuilder()

            // walk the tags in order, encoding the plain text between them
            val matcher = Pattern.compile("#\\w+", Pattern.UNICODE_CASE).matcher(source)
            var last = 0
            while (matcher.find()) {
                builder.append(TextUtils.htmlEncode(source.substring(last, matcher.start())))
                val tag = source.substring(matcher.start(), matcher.end())
                val htmlTag = TextUtils.htmlEncode(tag)

                // If the encoding fails, the tag is shown as plain escaped text with no link.
                var encodedTag: String? = null
                try {
                    encodedTag = URLEncoder.encode(tag, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                if (encodedTag != null) {
                    builder.append(String.format("<a href='hellopetex://article?tag=%s'>%s</a>", encodedTag, htmlTag))
                } else {
                    builder.append(htmlTag)
                }
                last = matcher.end()
            }
            builder.append(TextUtils.htmlEncode(source.substring(last)))

            // Newlines become break tags because HTML parsing would otherwise collapse them.
            setTextViewHTML(builder.toString().replace("\n", "<BR/>"))
        } catch (t: Throwable) {
            text = ""
        }
    }

    /**
     * Keeps the original span's range and flags, so the clickable region matches the anchor text
     * exactly.
     */
    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : NoUnderlineClickableSpan(span) {

            override fun onClick(view: View) {
                if (linkSuffix == null) {
                    AppUtil.executeUrl(context, span.url, false)
                } else {
                    AppUtil.executeUrl(context, span.url + linkSuffix!!, false)
                }
            }

        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    protected fun setTextViewHTML(html: String) {
        setLinkTextColor(0xFFF77C33.toInt())
        val sequence = html.toHtml
        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        // Goes through the parent's setText, so this spanned text becomes the full text used for
        // truncation.
        text = strBuilder

        // Without a link movement method, the clickable spans would not receive taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        /**
         * Returns each tag once, in order of first appearance; for example, "#a #b #a" gives [#a,
         * #b]. Null or empty input gives an empty list.
         */
        fun extractTags(text: String?): ArrayList<String> {
            val result = ArrayList<String>()
            if (text == null || text.isEmpty()) return result

            val pattern = Pattern.compile("#\\w+", Pattern.UNICODE_CASE)
            val matcher = pattern.matcher(text)
            while(matcher.find()) {
                val hashTag = text.substring(matcher.start(), matcher.end())
                if (result.indexOf(hashTag) == -1) result.add(hashTag)
            }
            return result
        }

        /**
         * Longer tags sort first, and equal lengths fall back to String.compareTo; for example,
         * "#cats" against "#dog" gives -1.
         */
        private fun compareTags(lhs: String, rhs: String): Int {
            val len1 = lhs.length
            val len2 = rhs.length
            if (len1 > len2) return -1
            return if (len1 < len2) 1 else lhs.compareTo(rhs)
        }
    }
}
