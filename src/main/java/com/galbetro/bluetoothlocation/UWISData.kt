/*
 * Base for every frame. It wraps the bytes little-endian and reads the shared header and the frame
 * markers, and fromData picks the subclass from the command byte at index 3.
 */
package com.galbetro.bluetoothlocation

import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class UWISData(data: ByteArray) {
    /**
     * Declared first because the later properties and every subclass read from it during
     * construction.
     */
    val buf: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    private val startMarker: Int = buf.getChar(0).code
    /**
     * Reads the last two bytes, so a frame shorter than two bytes throws here.
     */
    private val endMarker: Int = buf.getChar(buf.limit() - 2).code
    val counter: Byte = buf.get(2)
    val command: Byte = buf.get(3)
    /**
     * Both markers must match. A mismatch never throws during construction, so callers check this
     * flag.
     */
    val isValid = startMarker == 0xbabe && endMarker == 0xfeca

    companion object {
        const val UWIS_POSITION_DATA: Byte = 2
        const val UWIS_ALARM_DATA: Byte = 3
        const val ALLECO_START_BOOTLOADER: Byte = 0x48
        const val ALLECO_ASK_PROCESS_NUMBER: Byte = 0x49
        const val ALLECO_UNKNOWN_COMMAND_CODE: Byte = 0x7F
        const val ALLECO_ALARM_ACK: Byte = 0x40
        const val ALLECO_ALARM_REQUEST: Byte = 0x41
        const val ALLECO_ALARM_DESCRIPTION: Byte = 0xA1.toByte()
        const val ALLECO_LIST_READY: Byte = 0xA2.toByte()
        const val ALLECO_ALARM_LIST_REQUEST: Byte = 0xA0.toByte()
        /**
         * Returns null for unlisted commands. It reads data[3] without checking the length and
         * does not look at isValid.
         */
        fun fromData(data: ByteArray): UWISData? =
            when (data[3]) {
                ALLECO_ALARM_REQUEST, ALLECO_ALARM_ACK -> UWISAlarmACK(data)
                UWIS_POSITION_DATA -> UWISDivingData(data)
                UWIS_ALARM_DATA -> UWISAlarm(data)
                ALLECO_START_BOOTLOADER -> UWISStartBL(data)
                ALLECO_ASK_PROCESS_NUMBER -> UWISProcNum(data)
                ALLECO_UNKNOWN_COMMAND_CODE -> UWISUnknown(data)
                ALLECO_LIST_READY -> UWISListReady(data)
                ALLECO_ALARM_DESCRIPTION -> UWISAlarmDescription(data)
                else -> null
            }
    }
}
