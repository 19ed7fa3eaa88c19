/*
 * A bootloader-start reply that keeps byte 4 as payload beside the inherited result at byte 5.
 */
package com.galbetro.bluetoothlocation

class UWISStartBL(data: ByteArray) : UWISResult(data) {
    val payload: Byte = buf.get(4)
    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n  command: ${command.toInt()},\n" +
                "  payload: ${payload.toInt()},\n  result: ${result.toInt()}\n}"
}
