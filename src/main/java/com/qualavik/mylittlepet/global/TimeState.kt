/*
 * Pairs a name and its hour ranges with a pref key, enable flag and last-event time.
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.util.MyTime

class TimeState(var name: String, var timeRanges: Array<HourRange>, var prefValueName: String) {
    var hashCode: Int = name.hashCode()
    var isEnabled: Boolean = false
    var tLastEvent: MyTime? = null
}
