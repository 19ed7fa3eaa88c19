/*
 * Turns the comma-split fields of a GLL sentence into a position message. It names the fields by
 * position and converts them with the shared coordinate, time and enum parsers, and a sentence
 * flagged INVALID or NOT_VALID yields null.
 */
package com.galbetro.bluetoothlocation

import java.util.Date

/**
 *
 * Example sentences:
 * $GPGLL,3751.65,S,14507.36,E*77
 * $GPGLL,4916.45,N,12311.12,W,225444,A,*1D
 *
 */

data class GLLMessage(
    val latitude: Double?,
    val longitude: Double?,
    val time: Date?,
    val status: Status?,
    val integrity: Integrity?
) : NMEAMessage() {
    companion object {
        private val FIELDS = listOf(
            "id",
            "latitude",
            "latitudeNS",
            "longitude",
            "longitudeEW",
            "time",
            "status",
            "integrity"
        )

        fun parse(fields: List<String>): NMEAMessage? {
            val fieldMap = nmeaFieldMap(FIELDS, fields) ?: return null
            val latitude = parseLatitude(fieldMap["latitude"]!!, fieldMap["latitudeNS"]!!)
            val longitude = parseLongitude(fieldMap["longitude"]!!, fieldMap["longitudeEW"]!!)
            val time = parseTime(fieldMap["time"]!!)
            val status = Status.parse(fieldMap["status"]!!)
            // Integrity is the last field and may be absent (seven fields instead of eight), so it
            // is read without the non-null assertion, and a missing value does not reject the
            // message.
            val integrity = Integrity.parse(fieldMap["integrity"])

            return GLLMessage(latitude, longitude, time, status, integrity)
                .let { if (status == Status.INVALID || integrity == Integrity.NOT_VALID) null else it }
        }
    }
}
