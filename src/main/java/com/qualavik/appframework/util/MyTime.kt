/*
 * Keeps one GregorianCalendar in the default time zone and mirrors its year, month, day, hour,
 * minute and second into read-only fields. Every setter builds a fresh calendar and then calls
 * updateFields, so the fields match the calendar after each change. Day and month arithmetic goes
 * through toMillis and the setters and relies on the calendar's lenient rollover. getDayOfWeek and
 * simpleFormat need a setter or toMillis to have run first, or the !! on the null calendar throws.
 */
package com.qualavik.appframework.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

class MyTime {
    var year: Int = 0
        private set

    /** The month, starting at 0 for January.  */
    var month = 0
        private set

    /** The day of the month, starting at 1.  */
    var monthDay = 0
        private set

    /** The hour, ranging from 0 to 23.  */
    var hour = 0
        private set

    /** The minute, ranging from 0 to 59.  */
    var minute = 0
        private set

    /** The second, ranging from 0 to 59.  */
    var second = 0
        private set

    private var _calendar: GregorianCalendar? = null

    constructor()
    constructor(time: Long) {
        set(time)
    }

    /**
     * Keeps the date and clears the time to 00:00:00.000.
     */
    fun setToDayStart(): MyTime {
        set(0, 0, 0, monthDay, month, year)
        return this
    }

    fun addDay(day: Int): MyTime {
        // Adds whole 24-hour blocks of milliseconds, so addDay(-2) moves the instant back
        // 172800000 ms.
        val time = this.toMillis(false) + day * 86400000L // millisec of 24hour
        set(time)
        return this
    }

    fun addMonth(m: Int): MyTime {
        var currentMonth = m
        if (currentMonth > 0) {
            var month = this.month + currentMonth
            val day = this.monthDay
            val year = this.year
            // Carries whole years out of the month sum: November (10) plus 3 gives 13, so the year
            // grows by 1 and the month becomes 1 (February).
            val addYear = month / 12
            var currentYear = year
            if (addYear > 0) {
                currentYear += addYear
                month %= 12
            }
            set(second, minute, hour, day, month, currentYear)

            // The day overflowed into the next month: step back to the last day of the target month
            if (month != this.month) {
                // Example: January 31 plus one month asks for February 31, which rolls to March 3
                // in a non-leap year; stepping back 3 days lands on February 28.
                addDay(-this.monthDay)
            }
        } else if (currentMonth < 0) {
            var month = this.month + currentMonth
            var year = this.year
            // Borrows a year when the sum drops below zero: January (0) minus 1 gives -1, so the
            // year drops by 1 and the month becomes 11 (December).
            if (month < 0) {
                year -= 1
                month += 12
            }
            val day = this.monthDay
            val addYear = month / 12
            var currentYear = year
            if (addYear > 0) {
                currentYear += addYear
                month %= 12
            }
            set(second, minute, hour, day, month, currentYear)

            if (month != this.month) {
                addDay(-this.monthDay)
            }
        }
        return this
    }

    /**
     * Sets the time to now when nothing was set yet; ignoreDst does not change the result.
     */
    fun toMillis(ignoreDst: Boolean): Long {
        if (_calendar == null) {
            set(System.currentTimeMillis())
        }
        return _calendar!!.timeInMillis
    }

    fun set(timeMilli: Long): MyTime {
        _calendar = GregorianCalendar()
        _calendar!!.timeInMillis = timeMilli
        updateFields()
        return this
    }

    operator fun set(monthDay: Int, month: Int, year: Int): MyTime {
        _calendar = GregorianCalendar()
        _calendar!!.set(year, month, monthDay)
        _calendar!!.set(Calendar.HOUR_OF_DAY, 0)
        _calendar!!.set(Calendar.MINUTE, 0)
        _calendar!!.set(Calendar.SECOND, 0)
        _calendar!!.set(Calendar.MILLISECOND, 0)
        updateFields()
        return this
    }

    /**
     * Accepts out-of-range parts leniently, which is how addMonth detects day overflow;
     * milliseconds are cleared to 0.
     */
    operator fun set(second: Int, minute: Int, hour: Int, monthDay: Int, month: Int, year: Int): MyTime {
        _calendar = GregorianCalendar()
        _calendar!!.set(year, month, monthDay, hour, minute, second)
        _calendar!!.set(Calendar.MILLISECOND, 0)
        updateFields()
        return this
    }

    fun setToNow(): MyTime {
        _calendar = GregorianCalendar()
        _calendar!!.timeInMillis = System.currentTimeMillis()
        updateFields()
        return this
    }

    private fun updateFields() {
        year = _calendar!![Calendar.YEAR]
        month = _calendar!![Calendar.MONTH]
        monthDay = _calendar!![Calendar.DAY_OF_MONTH]
        hour = _calendar!![Calendar.HOUR_OF_DAY]
        minute = _calendar!![Calendar.MINUTE]
        second = _calendar!![Calendar.SECOND]
    }

    /**
     * Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
     */
    fun getDayOfWeek(): Int {
        return _calendar!![Calendar.DAY_OF_WEEK] - 1
    }

    /**
     * Formats with the default locale and time zone.
     */
    fun simpleFormat(format: String): String {
        val fmt = SimpleDateFormat(format)
        return fmt.format(_calendar!!.time)
    }

    fun getDiffTime(t: MyTime): Long {
        return this.toMillis(false) - t.toMillis(false)
    }

    fun noramlize(ignoreDst: Boolean) {
    }

    override fun toString(): String {
        return this.simpleFormat("yyyyMMddHHmmssSSS")
    }

    companion object {
        /**
         * Compares local calendar dates, so two instants a minute apart across midnight give
         * false.
         */
        fun isSameDay(time1: Long, time2: Long): Boolean {
            val t1 = MyTime()
            val t2 = MyTime()

            t1.set(time1)
            t2.set(time2)

            return t1.monthDay == t2.monthDay && t1.month == t2.month && t1.year == t2.year
        }

        /**
         * format : yyyyMMddHHmmss
         */
        fun parseLocalTime(timeStr: String): Long {
            // Strings shorter than 8 characters return 0 instead of a time; non-digit parts make
            // parseInt throw NumberFormatException.
            val length = timeStr.length
            if (length < 8) {
                return 0
            }

            val year = Integer.parseInt(timeStr.substring(0, 4))
            // The month text is 1-based, so "03" becomes Calendar month 2 below.
            val month = Integer.parseInt(timeStr.substring(4, 6))
            val day = Integer.parseInt(timeStr.substring(6, 8))

            val calendar = Calendar.getInstance()

            // With 8 to 13 characters only the date is set, so hour, minute, second and
            // millisecond keep the values from when Calendar.getInstance ran.
            if (length < 14) {
                calendar.set(year, month - 1, day)
            } else {
                val hour = Integer.parseInt(timeStr.substring(8, 10))
                val min = Integer.parseInt(timeStr.substring(10, 12))
                val sec = Integer.parseInt(timeStr.substring(12, 14))

                calendar.set(year, month - 1, day, hour, min, sec)
            }
            return calendar.timeInMillis
        }
    }
}
