package com.galbetro.bluetoothlocation

/*
GPGGA - Global Positioning System Fix Data.
GPGLL - Geographic latitude and longitude.
GPGSA - GNSS Dilution of precision and active satellites.
GPGSV - GNSS Satellites in view.
GPRMC - Recommended minimum specific GPS/Transit data.
GPRTE - GPS Route.
GPVTG - Course over ground and ground speed.
GPWPL - Waypoint Location.
*/

sealed class NMEAMessage {
    companion object {
        /**
         * Returns null for malformed text, a checksum mismatch, or any ID other than GGA, GLL or
         * VTG. endsWith accepts any talker prefix, such as GP or GN.
         */
        fun parse(msg: String): NMEAMessage? =
            NMEAParts.tokenize(msg)?.let { parts ->
                if (!parts.isValid()) return null

                return when {
                    parts.id.endsWith("GGA") -> GGAMessage.parse(parts.fields)
                    parts.id.endsWith("GLL") -> GLLMessage.parse(parts.fields)
                    parts.id.endsWith("VTG") -> VTGMessage.parse(parts.fields)
                    else -> null
                }
            }
    }
}
