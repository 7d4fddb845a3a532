package com.qualavik.appframework.data.formatter

import com.qualavik.appframework.util.StringUtil

/**
 * Apply 을/를 to string
 * It uses StringUtil.hasLetterBottom function
 */
class EulRulFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        return apply(value)
    }

    companion object {
        /**
         * Apply 을/를 to string
         */
        fun apply(value: String): String {
            // Outside a Korean locale the value is returned unchanged, with no particle appended.
            if (!StringUtil.isKoreanLocale())
                return value

            val sb = StringBuilder()
            sb.append(value)
            // 을 follows a syllable ending in a final consonant and 를 one without; hasLetterBottom
            // decides.
            return sb.append( if( StringUtil.hasLetterBottom(value) ) "을" else "를" ).toString()
        }
    }
}
