/*
 * Turns plain text into ellipsized text with clickable #hashtags. setTaggedText HTML-escapes the
 * text, wraps each tag in an anchor holding its URL-encoded form, and turns newlines into <BR/>.
 * setTextViewHTML then parses that HTML and swaps each URLSpan for a TagSuffixClickSpan. A tap
 * opens the URL through UrlUtil, with linkSuffix appended when one is set.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagTextView extends EllipsizingTextView {
    public HashTagTextView(Context context) {
        super(context);
    }

    public HashTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *  주어진 텍스트 안에 있는 #태그들을 리스트로 반환
     */
    public static ArrayList<String> extractTags(String value) {
        // Null or empty input gives an empty list. Tags keep the order they were first seen and
        // duplicates are dropped, so "#cat #dog #cat" gives [#cat, #dog].
        ArrayList<String> findItems = new ArrayList<>();

        if ((value == null) || (value.length() == 0)) {
            return findItems;
        }

        // A tag is '#' followed by one or more word characters, so a lone '#' is not matched.
        final Pattern TASKS_PATTERN = Pattern.compile("#\\w+", Pattern.UNICODE_CASE);
        final Matcher matcher = TASKS_PATTERN.matcher(value);

        while(matcher.find()) {
            String s = value.substring(matcher.start(), matcher.end());
            if (findItems.indexOf(s) == -1) {
                findItems.add(s);
            }
        }

        return findItems;
    }

    /**
     * The raw text last passed to setTaggedText, kept before any escaping.
     */
    protected String taggedText;
    /**
     * Appended to the tag URL on click. Null means the URL is opened as it is.
     */
    String linkSuffix;

    protected void replaceSpan(SpannableStringBuilder ssb, URLSpan span) {
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        int flags = ssb.getSpanFlags(span);

        // The replacement keeps the same range and flags, so the link still covers the same
        // characters.
        ssb.setSpan(new TagSuffixClickSpan(this, span), start, end, flags);
        ssb.removeSpan(span);
    }

    /**
     * URL 을 눌렀을 때 url suffix 를 붙일지 말지.
     * @param suffix
     */
    public void setLinkSuffix(String suffix) {
        linkSuffix = suffix;
    }

    public void setTaggedText(String text) {
        try {
            if (text == null) {
                text = "";
            }
            taggedText = text;
            StringBuilder html = new StringBuilder();
            final Matcher matcher = Pattern.compile("#\\w+", Pattern.UNICODE_CASE).matcher(text);
            int last = 0;
            while (matcher.find()) {
                // The text between tags is escaped so that '<' or '&' written by the user is not
                // parsed as markup.
                html.append(TextUtils.htmlEncode(text.substring(last, matcher.start())));
                String tag = matcher.group();
                String tagUrl = null;
                try {
                    tagUrl = URLEncoder.encode(tag, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // If encoding failed, the tag is kept as plain escaped text with no link.
                if (tagUrl == null) {
                    html.append(TextUtils.htmlEncode(tag));
                } else {
                    // For example, "#cat" gets the href with tag=%23cat.
                    html.append(String.format("<a href='hellopetex://article_en?tag=%s'>%s</a>", tagUrl, TextUtils.htmlEncode(tag)));
                }
                last = matcher.end();
            }
            html.append(TextUtils.htmlEncode(text.substring(last)));

            // Newlines become <BR/> because Html.fromHtml treats raw newlines as whitespace.
            setTextViewHTML(html.toString().replace("\n", "<BR/>"));
        } catch (Throwable e) {
            // Any failure while building the text leaves the view empty.
            setText("");
        }
    }

    protected void setTextViewHTML(String html)
    {
        // The 0xFF alpha byte makes the link color fully opaque.
        setLinkTextColor(0xFFF77C33);

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            replaceSpan(strBuilder, span);
        }
        setText(strBuilder);
        // Without LinkMovementMethod, taps never reach the ClickableSpans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    class UrlClickSpan extends ClickableSpan {
        protected URLSpan span;

        public UrlClickSpan(URLSpan urlSpan) {
            super();
            span = urlSpan;
        }

        @Override
        public void onClick(View widget) {
            UrlUtil.executeUrl(getContext(), span.getURL(), false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            super.updateDrawState(ds);
            // Links stay colored but are drawn without an underline.
            ds.setUnderlineText(false); // set to false to remove underline
        }
    }

    class TagSuffixClickSpan extends UrlClickSpan {
        final HashTagTextView tagView;
        TagSuffixClickSpan(HashTagTextView v, URLSpan span) {
            super(span);
            tagView = v;
        }

        @Override
        public void onClick(View widget) {
            // Reads the suffix when the tap happens, not when the span is built, so a later
            // setLinkSuffix applies to text already set.
            if (tagView.linkSuffix == null) {
                UrlUtil.executeUrl(tagView.getContext(), span.getURL(), false);
            } else {
                UrlUtil.executeUrl(tagView.getContext(), span.getURL() + tagView.linkSuffix, false);
            }
        }
    }
}
