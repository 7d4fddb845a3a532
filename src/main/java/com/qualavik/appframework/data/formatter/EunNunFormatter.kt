package com.qualavik.appframework.data.formatter

import com.qualavik.appframework.util.StringUtil

/**
 * Apply 은/는 to string
 */
class EunNunFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        return apply(value)
    }

    companion object {
        /**
         * Apply 은/는 to string
         */
        fun apply(value: String): String {
            // Outside a Korean locale the value is returned unchanged, with no particle.
            if (!StringUtil.isKoreanLocale())
                return value

            val sb = StringBuilder()
            sb.append(value)
            // 은 follows a syllable ending in a final consonant and 는 one without; hasLetterBottom
            // decides.
            return sb.append( if( StringUtil.hasLetterBottom(value) ) "은" else "는" ).toString()
        }
    }
}
