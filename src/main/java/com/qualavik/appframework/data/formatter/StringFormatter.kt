package com.qualavik.appframework.data.formatter

/**
 * String formatter
 * It is used to format string with various rules
 */
abstract class StringFormatter {
    /**
     * Get registered formatter
     */
    companion object {
        /**
         * List of formatters
         */
        var map = HashMap<String, StringFormatter>()

        /**
         * Register a string formatter
         */
        fun registerFormatter(key: String, formatter: StringFormatter) { map[key] = formatter }
        /**
         * Unregister a string formatter
         */
        fun unregisterFormatter(key: String) { map.remove(key) }
        /**
         * Get a string formatter
         */
        fun getFormatter(key: String) : StringFormatter? {
            // Null for an unregistered key; registering the same key again replaces the earlier
            // formatter, because the map holds one formatter per key.
            return map[key]
        }
    }

    /**
     * Format string and return the result
     */
    abstract fun format(value: String): String
}
