/*
 * Checks NMEAMessage.parse against sentences wrapped by nmea. A wrong checksum, a missing dollar
 * sign, lowercase text, short or unsupported sentences, and an invalid status or integrity all
 * give null. Good GGA, GLL and VTG sentences come back as typed messages with converted fields.
 */
package com.galbetro.bluetoothlocation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

/** Wraps a payload into a sentence with its checksum. */
fun nmea(payload: String) = "$" + payload + "*" + "%02X".format(payload.fold(0) { x, c -> x xor c.code })

class NmeaParsingTest {
    @Test
    fun checksumAndSentenceShapeDecide() {
        val line = nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K")
        assertEquals(VTGMessage::class, NMEAMessage.parse(line)!!::class)
        // Each of these makes parse reject the line: replacing the checksum with 00, dropping the
        // leading $, or lowercasing the whole line, which also lowercases the hex digits.
        assertNull(NMEAMessage.parse(line.dropLast(2) + "00"))
        assertNull(NMEAMessage.parse(line.drop(1)))
        assertNull(NMEAMessage.parse(line.lowercase()))
        // Too few fields, or an unsupported sentence, give no message.
        assertNull(NMEAMessage.parse(nmea("GPVTG,054.7,T,034.4")))
        assertNull(NMEAMessage.parse(nmea("GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W")))
    }

    @Test
    fun anyTalkerIsAccepted() {
        val gll = NMEAMessage.parse(nmea("GNGLL,4916.45,N,12311.12,W,225444,A,")) as GLLMessage
        // ddmm.mm positions become decimal degrees, so 4916.45 gives 49 + 16.45/60, and a W
        // hemisphere makes the longitude negative.
        assertEquals(49 + 16.45 / 60, gll.latitude!!, 1e-9)
        assertEquals(-(123 + 11.12 / 60), gll.longitude!!, 1e-9)
        assertEquals(Status.VALID, gll.status)
    }

    @Test
    fun ggaFields() {
        // The S hemisphere makes latitude negative, and the separation's unit f is expected to
        // convert at 0.3048 m per unit. There is no integrity field, so integrity is null.
        val gga = NMEAMessage.parse(nmea("GPGGA,123519,4807.038,S,01131.000,E,2,08,0.9,545.4,M,46.9,f,3.5,0120")) as GGAMessage
        val time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = gga.time!! }
        assertEquals(listOf(12, 35, 19), listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], time[Calendar.SECOND]))
        assertEquals(-(48 + 7.038 / 60), gga.latitude!!, 1e-9)
        assertEquals(11 + 31.0 / 60, gga.longitude!!, 1e-9)
        assertEquals(GPSQuality.DGPS_FIX, gga.gpsQuality)
        assertEquals(8, gga.numSatellites)
        assertEquals(0.9, gga.hdop!!, 0.0)
        assertEquals(545.4, gga.altitude!!, 1e-9)
        assertEquals(46.9 * 0.3048, gga.geoidalSeparation!!, 1e-9)
        assertEquals(3.5, gga.dgpsAge!!, 0.0)
        assertEquals(120, gga.dgpsStation)
        assertNull(gga.integrity)
    }

    @Test
    fun emptyOrUnknownFieldsBecomeNull() {
        val gga = NMEAMessage.parse(nmea("GPGGA,,,,,,0,,,,,,,,")) as GGAMessage
        assertEquals(GPSQuality.NO_FIX, gga.gpsQuality)
        assertNull(gga.time)
        assertNull(gga.latitude)
        assertNull(gga.hdop)
        assertNull(gga.altitude)
        // An unknown hemisphere X, quality code 7 and altitude unit Y each leave only that value
        // null; the sentence is not dropped.
        val odd = NMEAMessage.parse(nmea("GPGGA,123519,4807.038,X,01131.000,E,7,08,0.9,545.4,Y,46.9,M,,")) as GGAMessage
        assertNull(odd.latitude)
        assertNull(odd.gpsQuality)
        assertNull(odd.altitude)
    }

    @Test
    fun invalidStatusOrIntegrityDropsTheSentence() {
        // Integrity N on GGA, GLL or VTG, or status V on GLL, makes parse return null, while
        // integrity D is kept as DIFFERENTIAL.
        assertNull(NMEAMessage.parse(nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,,N")))
        assertNull(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,V,")))
        assertNull(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,A,N")))
        assertNull(NMEAMessage.parse(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,N")))
        val vtg = NMEAMessage.parse(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,D")) as VTGMessage
        assertEquals(VTGMessage(54.7, 34.4, 5.5, 10.2, Integrity.DIFFERENTIAL), vtg)
    }
}
