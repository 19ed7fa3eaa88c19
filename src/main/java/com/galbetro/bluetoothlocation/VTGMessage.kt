/*
 * Builds a VTG NMEA message from split sentence fields and keeps the track and speed values as
 * nullable numbers.
 */
package com.galbetro.bluetoothlocation

data class VTGMessage(
    val trackTrue: Double?,
    val trackMagnetic: Double?,
    val speedKnots: Double?,
    val speedKmh: Double?,
    val integrity: Integrity?
) : NMEAMessage() {

    companion object {
        /**
         * The order in which received fields are matched. Unit-marker entries such as "true" and
         * "knots" are listed but never read.
         */
        private val FIELDS = listOf("id", "trackTrue", "true", "trackMagnetic", "magnetic",
            "speedKnots", "knots", "speedKmh", "kmh", "integrity")
        fun parse(fields: List<String>): NMEAMessage? =
            nmeaFieldMap(FIELDS, fields)?.let {
                // Empty or non-numeric fields become null, and the built message is dropped,
                // returning null, when integrity is NOT_VALID.
                VTGMessage(
                    it["trackTrue"]!!.toDoubleOrNull(),
                    it["trackMagnetic"]!!.toDoubleOrNull(),
                    it["speedKnots"]!!.toDoubleOrNull(),
                    it["speedKmh"]!!.toDoubleOrNull(),
                    Integrity.parse(it["integrity"])
                ).takeIf { message -> message.integrity != Integrity.NOT_VALID }
            }
    }
}
