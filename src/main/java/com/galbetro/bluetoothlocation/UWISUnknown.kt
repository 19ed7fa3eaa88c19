/*
 * Reply for an unrecognized command, laid out like the bootloader reply with payload at byte 4 and
 * result at byte 5.
 */
package com.galbetro.bluetoothlocation

class UWISUnknown(data: ByteArray) : UWISResult(data) {
    val payload: Byte = buf.get(4)
    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n  command: ${command.toInt()},\n" +
                "  payload: ${payload.toInt()},\n  result: ${result.toInt()}\n}"
}
