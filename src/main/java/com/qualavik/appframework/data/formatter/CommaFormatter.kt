package com.qualavik.appframework.data.formatter

import com.qualavik.appframework.util.StringUtil

/**
 * Apply comma to number string
 */
class CommaFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        // The value stays a string; digit grouping is done by StringUtil.getCommaNumber.
        return StringUtil.getCommaNumber(value)
    }
}
