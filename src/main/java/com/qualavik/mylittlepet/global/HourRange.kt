package com.qualavik.mylittlepet.global

/**
 * Hours of a day from startHour (inclusive) to endHour (exclusive); 24 means through 23:59.
 */
class HourRange(var startHour: Int, var endHour: Int)
