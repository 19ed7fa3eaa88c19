/*
 * Splits one NMEA sentence by regex into its payload, id and hex checksum, and checks the checksum
 * by XOR over the payload.
 */
package com.galbetro.bluetoothlocation

class NMEAParts(private val parts: List<String>) {
    companion object {
        /**
         * The payload is at least five characters long, so the reduce in isValid never sees an
         * empty list.
         */
        private val PATTERN = Regex("^[\$!]((P[A-Z]{3}|[A-Z]{5}).+)\\*([0-9A-F][0-9A-F])\$")
        private var numParts = 4

        fun tokenize(msg: String): NMEAParts? =
            PATTERN.find(msg)?.groupValues?.let { parts ->
                if (parts.size != numParts) null
                else NMEAParts(parts)
            }
    }

    val payload: String
        get() = parts[1]

    /**
     * The id is the first field, which matches the "id" title that field lists start with.
     */
    val fields: List<String>
        get() = payload.split(",")

    val id: String
        get() = parts[2]

    val crc: String
        get() = parts[3]

    // XOR of all payload characters must match the hex checksum
    fun isValid(): Boolean = payload
        .map(Char::code)
        .reduce(Int::xor)
        .and(0xFF) == crc.toInt(16)
}
