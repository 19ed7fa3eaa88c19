/*
 * Maps the fix-quality codes "0", "1" and "2" to enum values; any other string, including an empty
 * one, yields null.
 */
package com.galbetro.bluetoothlocation

enum class GPSQuality {
    NO_FIX,
    GPS_FIX,
    DGPS_FIX;

    companion object {
        fun parse(s: String): GPSQuality? {
            return when (s) {
                "0" -> NO_FIX
                "1" -> GPS_FIX
                "2" -> DGPS_FIX
                else -> null
            }
        }
    }
}
