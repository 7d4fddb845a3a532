package com.qualavik.appframework.util

/**
 * Degrees to the EXIF GPS forms: "deg/1,min/1,sec*1000/1000" rationals and N/S, E/W references.
 */
object GPSUtil {
    /**
     * The sign is dropped: the reference tag carries it. For example 37.5 gives "37/1,30/1,0/1000".
     */
    fun convert(degree: Double): String {
        var value = Math.abs(degree)
        val deg = value.toInt()
        value = (value - deg) * 60.0
        val min = value.toInt()
        value = (value - min) * 60.0
        val sec = (value * 1000.0).toInt()
        return "$deg/1,$min/1,$sec/1000"
    }

    fun latitudeRef(latitude: Double): String {
        return if (latitude < 0.0) "S" else "N"
    }

    fun longitudeRef(longitude: Double): String {
        return if (longitude < 0.0) "W" else "E"
    }
}
