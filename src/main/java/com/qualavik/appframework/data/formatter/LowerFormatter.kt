package com.qualavik.appframework.data.formatter

/**
 * Make string lower case
 */
class LowerFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        return value.lowercase()
    }
}
