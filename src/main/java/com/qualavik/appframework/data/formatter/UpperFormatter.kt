package com.qualavik.appframework.data.formatter

/**
 * Make string upper case
 */
class UpperFormatter : StringFormatter() {
    /**
     * Format string and return the result
     */
    override fun format(value: String): String {
        return value.uppercase()
    }
}
