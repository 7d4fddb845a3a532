/*
 * Turns epoch-millisecond times into display strings and whole-day counts, and picks a random
 * value from a range spec. Each formatter builds a MyTime and reads its calendar fields, treating
 * month as zero-based, so output adds 1 and the twelve-entry month table is indexed directly. The
 * day-based methods move both times to day start and round the millisecond gap to whole days.
 */
package com.qualavik.mylittlepet.util

import android.text.format.DateUtils
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.MString
import java.util.Locale

object TimeUtil {

	private var monthStrs = arrayOf("Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.")

	/**
	 * Input is a comma list of options, each a single number or a start-end pair. One option is
	 * picked with getRandomInt over the option count, and a pair then yields start plus
	 * getRandomInt of the span. Empty input, or an empty picked option, yields 0.
	 */
	fun selectTimeRange(timeRange: String) : Int {
		if(timeRange.isEmpty()) return 0;
		val rangeStrs = timeRange.split(",")
		var rangeStr = rangeStrs[AppInstance.getRandomInt(rangeStrs.size)]
		if(rangeStr.isEmpty()) return 0

		var rangeTime = rangeStr.split("-")
		if(rangeTime.size == 1) return rangeTime[0].toInt()

		var startTime : Int = 0
		var endTime : Int = 0
		// A bound that fails to parse stays 0, so "5-x" is handled as 5-0 and goes through the
		// wrap below.
		try	{
			startTime = rangeTime[0].toInt()
			endTime = rangeTime[1].toInt()
		} catch(t : Throwable) {}

		if(endTime == startTime) return startTime
		// An end before the start wraps by 12: "10-2" becomes start 10, end 14, span 4.
		if(endTime < startTime) endTime += 12
		return startTime + AppInstance.getRandomInt(endTime - startTime)
	}

	fun getRecentTimeString(time: Long) : String {
		val nowTime = MyTime().setToNow()
		// A future time gives a negative count, which falls into the "right now" branch.
		val seconds : Long = (nowTime.toMillis(true) - time) / 1000L
		val context = AppInstance.context

		if(seconds < 60L)	//	less than a minute
		{
			return context.getString(R.string.etc_ui_right_now);
		}
		else if(seconds < 60L* 60L) //	less than an hour
		{
			// For example, 90 seconds shows 1 minute, and 7200 seconds reaches the hour branch as
			// 2.
			return String.format(context.getString(R.string.etc_ui_minute_before), (seconds/60).toInt())
		}
		else if(seconds < 60L * 60L * 24L) // less than a day
		{
			return String.format(context.getString(R.string.etc_ui_hour_before), (seconds/ 60 /60).toInt())
		}
		else {
			// Older than a day: the clock time alone if the calendar date matches today, otherwise
			// month.day and clock time.
			val timeObj = MyTime(time);
			if (nowTime.year == timeObj.year && nowTime.month == timeObj.month && nowTime.monthDay == timeObj.monthDay) {
				return String.format(Locale.getDefault(), "%02d:%02d", timeObj.hour, timeObj.minute);
			} else {
				return String.format(
					Locale.getDefault(),
					"%02d.%02d %02d:%02d",
					timeObj.month + 1,
					timeObj.monthDay,
					timeObj.hour,
					timeObj.minute
				)
			}
		}
	}

	/**
	 * Today shows HH:mm, the previous calendar day shows the yesterday string, and any other day
	 * shows MM.dd.
	 */
	fun getPetCafeRecentTimeString(time: Long) : String {
		val nowTime = MyTime().setToNow()
		val timeObj = MyTime(time)
		if (nowTime.year == timeObj.year && nowTime.month == timeObj.month && nowTime.monthDay == timeObj.monthDay) {
			return String.format("%02d:%02d", timeObj.hour, timeObj.minute);
		}
		timeObj.setToDayStart()
		nowTime.setToDayStart()
		val diff = nowTime.toMillis(true) - timeObj.toMillis(true)
		// Day starts one day apart count as yesterday, also 23 or 25 hours apart across a
		// daylight-saving change; any other gap shows MM.dd.
		if(Math.round(diff / (1000.0 * 60.0 * 60.0 * 24.0)) == 1L)
			return AppInstance.getString(R.string.etc_ui_time_yesterday)
		else
			return String.format("%02d.%02d", timeObj.month + 1, timeObj.monthDay)
	}

	fun getEngTimeFormat(time: Long, showMinute: Boolean) : String {
		if(MString.isEnglishLocale) {
			val timeObj = MyTime(time)
			// a time of xx:59:59 is rounded up to the next hour
			val roundUp = if (timeObj.minute == 59 && timeObj.second == 59) 1 else 0
			// Only the form with minutes moves ahead one second, so its minute reads 00 and its
			// date becomes the next day after 23:59:59.
			val shownObj = MyTime(time + if (showMinute) roundUp * 1000L else 0L)
			// 23:59:59 rounds to hour 24, which is 12 AM of the next day; without minutes it reads
			// "Midnight, " with its own day.
			var showMidnight: Boolean = (timeObj.hour == 23 && roundUp != 0)
			val roundedHour = timeObj.hour + roundUp
			var isAM = (roundedHour % 24 < 12)
			// 13 gives 1 PM, 0 or 24 gives 12 AM, and 12 gives 12 PM.
			var hour: Int = roundedHour % 12;
			if (hour == 0)
				hour = 12
			var timeStr : String
			if (showMinute) {
				timeStr = String.format(
					"%02d:%02d",
					hour,
					shownObj.minute
				)
				timeStr += if (isAM) " AM " else " PM "
			}
			else {
				if(showMidnight) timeStr = "Midnight, "
				else {
					timeStr = "$hour"
					timeStr += if (isAM) " AM " else " PM "
				}
			}
			// Without minutes, shownObj equals timeObj, so that form never advances the date.
			timeStr += getMonthStr(shownObj.month) + " " + shownObj.monthDay
			return timeStr
		} else {
				// Other locales use the platform's localized date and time, without the year.
				return DateUtils.formatDateTime(AppInstance.context, time, android.text.format.DateUtils.FORMAT_SHOW_TIME or android.text.format.DateUtils.FORMAT_NO_YEAR or android.text.format.DateUtils.FORMAT_SHOW_DATE)
		}
	}

	fun getHallOfFameTimeString(time : Long) : String {
		val myTime = MyTime(time)
		// Not zero-padded, so the third month and seventh day print as 3 and 7.
		return String.format("%1\$d.%2\$d.%3\$d", myTime.year, myTime.month + 1, myTime.monthDay)
	}

	fun getTimeString(time : Long) : String {
		val myTime = MyTime(time)
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", myTime.hour, myTime.minute, myTime.second)
	}

	fun getDateTimeString(time : Long) : String {
		val myTime = MyTime(time)
		return String.format("%04d/%02d/%02d %02d:%02d:%02d", myTime.year, myTime.month + 1, myTime.monthDay, myTime.hour, myTime.minute, myTime.second)
	}

	fun getDiffDay(time1: Long, time2: Long) : Int {
		val dayTime1 = MyTime(time1).setToDayStart()
		val dayTime2 = MyTime(time2).setToDayStart()
		val diff = dayTime1.toMillis(true) - dayTime2.toMillis(true)
		// Rounded, so a 23 or 25 hour day across a daylight-saving change counts as one; positive
		// when time1 falls on a later day than time2.
		return Math.round(diff / (1000.0 * 60.0 * 60.0 * 24.0)).toInt()
	}

	/**
	 * Indices outside 0 to 11 throw ArrayIndexOutOfBoundsException.
	 */
	fun getMonthStr(monthIdx: Int) : String {
		return monthStrs[monthIdx]
	}
}
