/*
 * Builds UWIS byte frames in a little-endian ByteBuffer and checks UWISData.fromData on them.
 * fromData should pick the type from the command byte, read each field at its offset and turn
 * minimum-value sentinels into NaN. ReceivingTest sends divingFrame, alarmFrame and
 * descriptionFrame through a GATT link.
 */
package com.galbetro.bluetoothlocation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

/** A UWIS frame of the given size: markers, counter and command, then what fill writes. */
fun frame(command: Int, size: Int, fill: ByteBuffer.() -> Unit = {}): ByteArray {
    // Bytes 0 and 1 and the last two hold fixed markers, byte 2 the counter, always 7 here, and
    // byte 3 the command. fill runs afterwards, and every other byte stays zero.
    val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    buf.putChar(0, 0xbabe.toChar()).put(2, 7).put(3, command.toByte()).putChar(size - 2, 0xfeca.toChar())
    buf.fill()
    return buf.array()
}

/**
 * Absolute puts leave the position alone, so it is set before the relative put of the text's UTF-8
 * bytes.
 */
fun ByteBuffer.putText(position: Int, text: String) = apply { position(position); put(text.toByteArray()) }

/**
 * A 34-byte frame laid out as date at 4, latitude 8, longitude 12, depth 16, canister pressure 18,
 * temperature 20 and a six-byte name at 22. Type, id, group and visibility fill bytes 28 to 31.
 */
fun divingFrame(type: Int, latitude: Int = 600_000_000, depth: Short = 1250) = frame(2, 34) {
    putInt(4, 1_000_000_000).putInt(8, latitude).putInt(12, 245_000_000)
    putShort(16, depth).putShort(18, 2000).putShort(20, 29315).putText(22, "DIVER1")
    put(28, type.toByte()).put(29, 5).put(30, 2).put(31, 1)
}

fun alarmFrame(alarmId: Int) = frame(3, 21) {
    // A 21-byte frame laid out as date at 4, alarm id 8, type 9, priority 10, ack flag 11, a
    // six-byte name at 12 and diver id 18.
    putInt(4, 100).put(8, alarmId.toByte()).put(9, 0xC8.toByte()).put(10, 2).put(11, 1).putText(12, "ALARM1").put(18, 9)
}

fun descriptionFrame(alarmId: Int, name: String) = frame(0xA1, 33) {
    // 33 bytes, with the alarm id at 4, a six-byte name at 5 and a 20-byte description at 11,
    // ending just before the end marker.
    put(4, alarmId.toByte()).putText(5, name).putText(11, "Low air in canister ")
}

class UwisFrameTest {
    @Test
    fun commandByteDispatches() {
        val kinds = mapOf(0x40 to UWISAlarmACK::class, 0x41 to UWISAlarmACK::class, 2 to UWISDivingData::class,
            3 to UWISAlarm::class, 0x48 to UWISStartBL::class, 0x49 to UWISProcNum::class, 0x7F to UWISUnknown::class,
            0xA2 to UWISListReady::class, 0xA1 to UWISAlarmDescription::class)
        // Each command is tried on an otherwise empty 34-byte frame. 0x55 gives null, while 0x7F
        // yields UWISUnknown.
        for ((command, kind) in kinds) assertEquals(kind, UWISData.fromData(frame(command, 34))!!::class)
        assertNull(UWISData.fromData(frame(0x55, 34)))
        val result = UWISData.fromData(frame(0x49, 8) { put(4, 3).put(5, 1) }) as UWISProcNum
        assertEquals(listOf<Byte>(7, 3, 1), listOf(result.counter, result.procNum, result.result))
        assertTrue(result.isValid)
        // Clearing the last byte of the end marker makes the frame invalid.
        assertFalse(UWISData.fromData(frame(0x49, 8).also { it[7] = 0 })!!.isValid)
    }

    @Test
    fun divingDataValues() {
        // The expected readings are 600_000_000 as 60.0 degrees, depth 1250 as 12.5 m, pressure
        // 2000 as 20.0 bar and temperature 29315 as 20.0 °C.
        val data = UWISData.fromData(divingFrame(type = 1)) as UWISDivingData
        // The date is the frame's seconds plus 315_964_800, times 1000 for milliseconds.
        assertEquals(Date((1_000_000_000L + 315_964_800) * 1000), data.date)
        assertEquals(60.0, data.latitude, 1e-9)
        assertEquals(24.5, data.longitude, 1e-9)
        assertEquals(12.5, data.depth, 1e-9)
        assertEquals(20.0, data.canisterPressure, 1e-9)
        assertEquals(20.0, data.temperature, 1e-9)
        assertEquals("DIVER1", data.name)
        assertEquals(listOf(1, 5, 2, 1), listOf(data.type, data.id, data.group, data.visibility))
        // Type 1 marks the diver's own record and type 2 does not.
        assertTrue(data.isSelf && data.hasLocation)
        assertFalse((UWISData.fromData(divingFrame(type = 2)) as UWISDivingData).isSelf)
    }

    @Test
    fun missingValueSentinelsBecomeNaN() {
        val data = UWISData.fromData(frame(2, 34) {
            // Int.MIN_VALUE and Short.MIN_VALUE mark missing values, which read as NaN. A missing
            // latitude alone is enough to lose the location.
            putInt(8, Int.MIN_VALUE).putInt(12, Int.MIN_VALUE)
            putShort(16, Short.MIN_VALUE).putShort(18, Short.MIN_VALUE).putShort(20, Short.MIN_VALUE)
        }) as UWISDivingData
        assertTrue(listOf(data.latitude, data.longitude, data.depth, data.canisterPressure, data.temperature).all { it.isNaN() })
        assertFalse(data.hasLocation)
        assertFalse((UWISData.fromData(divingFrame(type = 0, latitude = Int.MIN_VALUE)) as UWISDivingData).hasLocation)
    }

    @Test
    fun alarmAndDescriptionFields() {
        val alarm = UWISData.fromData(alarmFrame(alarmId = 4)) as UWISAlarm
        assertEquals(Date((100L + 315_964_800) * 1000), alarm.date)
        assertEquals(listOf(4, -56, 2, 9), listOf(alarm.alarmId, alarm.type, alarm.priority, alarm.diverId))
        assertTrue(alarm.ackRequested)
        assertEquals("ALARM1", alarm.name)
        // An ack byte of 2 reads as not requested.
        assertFalse((UWISData.fromData(frame(3, 21) { put(11, 2) }) as UWISAlarm).ackRequested)
        val description = UWISData.fromData(descriptionFrame(0x85, "AIR   ")) as UWISAlarmDescription
        // 0x85 is read as a signed byte, giving -123.
        assertEquals(-123, description.alarmId)
        assertEquals("AIR   ", description.name)
        assertEquals("Low air in canister ", description.description)
    }
}
