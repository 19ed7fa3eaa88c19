/*
 * Reads alarmId from buffer byte 4 and prints it with the result fields.
 */
package com.galbetro.bluetoothlocation

class UWISAlarmACK(data: ByteArray) : UWISResult(data) {
    val alarmId = buf[4]

    override fun toString(): String {
        return "{\n  isValid: $isValid,\n  counter: $counter,\n  command: $command,\n  alarmId:" +
                " $alarmId,\n  result: $result\n}"
    }
}
