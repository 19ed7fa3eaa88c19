/*
 * Holds the fix data from a GGA sentence, with every value nullable. parse matches the raw fields
 * to the names in FIELDS through nmeaFieldMap, turns each into its typed value, and returns null
 * if that map is null or the integrity is NOT_VALID.
 */
package com.galbetro.bluetoothlocation

import java.util.Date

data class GGAMessage
(
	val time: Date?,
	val latitude: Double?,
	val longitude: Double?,
	val gpsQuality: GPSQuality?,
	val numSatellites: Int?,
	val hdop: Double?,
	val altitude: Double?,
	val geoidalSeparation: Double?,
	val dgpsAge: Double?,
	val dgpsStation: Int?,
	val integrity: Integrity?
) : NMEAMessage() {

	companion object {

		/**
		 * Names are matched by position in the sentence, so this order must follow it; index 0 is
		 * the sentence id.
		 */
		private val FIELDS = listOf(
				"id",
				"time",
				"latitude",
				"latitudeNS",
				"longitude",
				"longitudeEW",
				"gpsQuality",
				"numSatellites",
				"hdop",
				"altitude",
				"altitudeUnit",
				"geoidalSeparation",
				"geoidalSeparationUnit",
				"dgpsAge",
				"dgpsStation",
				"integrity")

		fun parse(fields: List<String>): NMEAMessage? {

			val fieldMap = nmeaFieldMap(FIELDS, fields)

			return if (fieldMap != null) {
				// Every name except integrity is force-unwrapped, so a non-null map must contain
				// all of them; Integrity.parse receives a value that may be null.
				val message = GGAMessage(
						parseTime(fieldMap["time"]!!),
						parseLatitude(fieldMap["latitude"]!!, fieldMap["latitudeNS"]!!),
						parseLongitude(fieldMap["longitude"]!!, fieldMap["longitudeEW"]!!),
						GPSQuality.parse(fieldMap["gpsQuality"]!!),
						fieldMap["numSatellites"]!!.toIntOrNull(),
						fieldMap["hdop"]!!.toDoubleOrNull(),
						parseDistance(fieldMap["altitude"]!!, fieldMap["altitudeUnit"]!!),
						parseDistance(fieldMap["geoidalSeparation"]!!, fieldMap["geoidalSeparationUnit"]!!),
						fieldMap["dgpsAge"]!!.toDoubleOrNull(),
						fieldMap["dgpsStation"]!!.toIntOrNull(),
						Integrity.parse(fieldMap["integrity"]))

				// A NOT_VALID integrity drops the whole message, even if the other fields parsed.
				if (message.integrity == Integrity.NOT_VALID) {
					null
				} else
					message
			} else
				null
		}
	}
}
