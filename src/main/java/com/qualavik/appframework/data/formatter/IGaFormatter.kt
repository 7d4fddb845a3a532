package com.qualavik.appframework.data.formatter

import com.qualavik.appframework.util.StringUtil

/**
 * Apply 이/가 to string
 * It uses StringUtil.hasLetterBottom function
 */
class IGaFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        return apply(value)
    }

    companion object {
        /**
         * Apply 이/가 to string
         */
        fun apply(value: String): String {
            // Outside a Korean locale the value is returned unchanged, with no particle appended.
            if (!StringUtil.isKoreanLocale())
                return value

            val sb = StringBuilder()
            sb.append(value)
            // 이 follows a syllable ending in a final consonant and 가 one without; hasLetterBottom
            // decides.
            return sb.append( if( StringUtil.hasLetterBottom(value) ) "이" else "가" ).toString()
        }
    }
}
