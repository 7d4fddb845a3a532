/*
 * Checks user text against a resource list of banned words and returns a popup message on a hit;
 * init must load both resources before checkBadWords is called.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;

import com.qualavik.mylittlepet.R;

/**
 * Bad words filtering manager
 */
public class BadWordFilter {
	static BadWordFilter instance = null;
	public static BadWordFilter getInstance() {
		if (instance == null)
			instance = new BadWordFilter();
		return instance;
	}

	String badWords[];
	String badWordMessage;

	public BadWordFilter() {
	}

	/**
	 * Case-insensitive substring match, so a banned word inside a longer word also hits. Returns
	 * null for null or empty text or when nothing matches.
	 */
	public String checkBadWords(String text) {
		if (text == null || text.length() == 0)
			return null;

		text = text.toLowerCase();
		for (String badWord : badWords) {
			if (text.contains(badWord)) {
				return badWordMessage;
			}
		}
		return null;
	}

	public void init(Context context) {
		badWords = context.getResources().getStringArray(R.array.bad_words);
		badWordMessage = context.getResources().getString(R.string.bad_words_popup);
	}

}
