/*
 * Loads a bad-word list and popup text from resources in init, which must run before checkBadWords
 * can match anything.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import com.qualavik.mylittlepet.R
import java.util.Locale

object WordManager {
    var badWords = arrayOf<String>()
    var popupMessage = ""

    fun init(context: Context) {
        badWords = context.resources.getStringArray(R.array.bad_words)
        popupMessage = context.resources.getString(R.string.bad_words_popup)
    }

    /**
     * Lowercases the text in the default locale and returns the popup message if any listed word
     * appears as a substring; null, empty or clean text gives an empty string.
     */
    fun checkBadWords(text: String?) : String {
        if (text.isNullOrEmpty()) return ""

        val locale = Locale.getDefault()
        val lower = text.lowercase(locale)

        badWords.forEach {
            if (lower.contains(it)) return popupMessage
        }
        return ""
    }
}
