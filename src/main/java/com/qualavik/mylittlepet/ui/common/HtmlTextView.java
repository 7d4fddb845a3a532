/*
 * A TextView that reads the first attribute of its HtmlTextView styleable and renders it as HTML.
 * Without attributes, or when that attribute is absent, the text is left as it was set.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;

public class HtmlTextView extends TextView
{
	public HtmlTextView(Context context) {
		super(context);
		setHtmlFromAttributes(null);
	}
	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHtmlFromAttributes(attrs);
	}
	public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHtmlFromAttributes(attrs);
	}

	private void setHtmlFromAttributes(AttributeSet attrs) {
		String text = null;
		
		if(attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlTextView);
			if(a != null) {
				text = a.getString(0);
				if(text != null) {
					// HTML rendering ignores raw newlines, so each one becomes a break tag to keep
					// the line breaks.
					text = text.replace("\n", "<BR/>");
				}
				a.recycle();
			}
		}
		
		if(text != null) {
			String html = text;
			setText(Html.fromHtml(html));
		}
	}
}
