/*
 * Decodes a position frame into scaled readings and turns each reserved invalid raw value into
 * NaN. It exposes the readings as a Location or a broadcast Intent, and every field comes from an
 * absolute offset in the inherited buffer.
 */
package com.galbetro.bluetoothlocation

import android.content.Intent
import android.location.Location
import android.os.SystemClock

import java.util.Date

class UWISDivingData(data: ByteArray) : UWISData(data) {
    /**
     * These bytes are signed, so raw values above 127 become negative.
     */
    val type: Int = buf.get(28).toInt()
    val id: Int = buf.get(29).toInt()
    val group: Int = buf.get(30).toInt()
    val visibility: Int = buf.get(31).toInt()
    val date: Date = buf.getDate(4)
    val latitude: Double
    val longitude: Double
    val depth: Double
    val canisterPressure: Double
    val temperature: Double
    val name: String = buf.getName(22)

    init {
        // A raw value equal to one of these marks the reading as absent, and it becomes NaN.
        val RAW_POSITION_INVALID = 0x80000000.toInt()
        val RAW_VALUE_INVALID  = 0x8000.toShort()

        // Stored in hundredths as a signed short, like depth below, so raw 1250 gives 12.5.
        val rawCPressure = buf.getShort(18)
        canisterPressure = if (rawCPressure == RAW_VALUE_INVALID)
            Double.NaN
        else
            rawCPressure.toDouble() / 100.0

        val rawDepth = buf.getShort(16)
        depth = if (rawDepth == RAW_VALUE_INVALID)
            Double.NaN
        else
            rawDepth.toDouble() / 100.0

        // Offset by 27315 before scaling, so raw 29815 gives (29815 - 27315) / 100 = 25.0.
        val rawTemperature = buf.getShort(20)
        temperature = if (rawTemperature == RAW_VALUE_INVALID)
            Double.NaN
        else
            (rawTemperature.toDouble()  -27315.0) / 100.0

        // Scaled by ten million, so raw 455000000 gives 45.5.
        val rawLatitude = buf.getInt(8)
        latitude = if (rawLatitude == RAW_POSITION_INVALID)
            Double.NaN
        else
            rawLatitude.toDouble() / 10_000_000.0

        val rawLongitude = buf.getInt(12)
        longitude = if (rawLongitude == RAW_POSITION_INVALID)
            Double.NaN
        else
            rawLongitude.toDouble() / 10_000_000.0
    }

    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n  command: ${command.toInt()},\n" +
                "  date: '$date',\n  latitude: $latitude,\n  longitude: $longitude,\n  depth: $depth,\n" +
                "  canisterPressure: $canisterPressure,\n  temperature: $temperature,\n  name: '$name'," +
                "\n  type: $type,\n  id: $id,\n  group: $group,\n  visibility: $visibility\n}"

    val location: Location
        get() {
            val l = Location("?")
            l.latitude = latitude
            l.longitude = longitude
            // Altitude is the negated depth, so a depth of 12.5 gives -12.5, and a NaN depth stays
            // NaN.
            l.altitude = depth * -1
            l.accuracy = 2.5f
            // Both timestamps are taken when the getter runs, not from the frame's date.
            l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            l.time = System.currentTimeMillis()
            return l
        }
    val isSelf = type == 0 || type == 1
    /**
     * Declared after the init block so that latitude and longitude are already assigned. Placed
     * above it, this check would read them before assignment.
     */
    val hasLocation = !latitude.isNaN() && !longitude.isNaN()

    val intent: Intent
        get() {
            val i = Intent()
            i.action = "com.galbetro.uwis.DIVING_DATA"
            i.putExtra("date", date)
            // Coordinates are left out when either one is NaN, so receivers must handle the
            // missing extras. The other readings are sent even when they are NaN.
            if (hasLocation) {
                i.putExtra("latitude", latitude)
                i.putExtra("longitude", longitude)
            }
            i.putExtra("depth", depth)
            i.putExtra("canisterPressure", canisterPressure)
            i.putExtra("temperature", temperature)
            i.putExtra("name", name)
            i.putExtra("type", type)
            i.putExtra("id", id)
            i.putExtra("group", group)
            i.putExtra("visibility", visibility)
            return i
        }
}
