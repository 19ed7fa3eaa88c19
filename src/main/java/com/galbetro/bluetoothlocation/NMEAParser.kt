/*
 * Converts raw NMEA field strings into typed values: a UTC time of day placed near now, signed
 * decimal degrees, metres, and a title-to-value map of a sentence's fields. Input that is not
 * recognised gives null.
 */
package com.galbetro.bluetoothlocation

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

internal fun parseTime(s: String): Date? {
    Regex("^(\\d{2})(\\d{2})(\\d{2})(\\.(\\d+))?\$").find(s)?.let { m ->
        val g = m.groupValues
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val co = c.clone() as Calendar
        try {
            co.set(Calendar.HOUR_OF_DAY, g[1].toInt())
            co.set(Calendar.MINUTE, g[2].toInt())
            co.set(Calendar.SECOND, g[3].toInt())
            // GPS time has no date so ensure dates don't jump...
            val diff = (co.timeInMillis - c.timeInMillis) / 1000
            if (diff > 12 * 60 * 60) { // 12 hours
                co.add(Calendar.HOUR, -24)
            } else if (diff < -12 * 60 * 60) {
                co.add(Calendar.HOUR, 24)
            }
        } catch (e: Exception) {
            return null
        }
        return co.time
    }
    return null
}

private fun parseCoord(s: String, d: String, p: Regex, neg: String, pos: String): Double? {
    p.find(s)?.let { m ->
        val g = m.groupValues
        val h = when (d) {
            pos -> 1
            neg -> -1
            else -> return null
        }
        // For example, 4916.45 with N gives 49 + 16.45/60 = 49.274 degrees; S or W negates the
        // result.
        return h * (g[2].toDouble() / 60 + g[1].toDouble())
    }
    return null
}

internal fun parseLatitude(s: String, d: String): Double? =
    parseCoord(s, d, Regex("^(\\d{2})(\\d{2}.\\d+)?\$"), "S", "N")

internal fun parseLongitude(s: String, d: String): Double? =
    parseCoord(s, d, Regex("^(\\d{3})(\\d{2}.\\d+)?\$"), "W", "E")

internal fun parseDistance(s: String, u: String): Double? {
    val m = when (u) {
        "M" -> 1.0
        "f" -> .3048
        else -> return null
    }
    return s.toDoubleOrNull()?.let { d -> d * m }
}

internal fun nmeaFieldMap(titles: Collection<String>, values: Collection<String>): Map<String, String>? {
    // Allows the last field to be missing, in which case zip leaves that title out of the map.
    if (values.size != titles.size && values.size != titles.size - 1) return null
    return titles.zip(values).toMap()
}
