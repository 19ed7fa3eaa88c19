/*
 * A process-number reply, where byte 4 holds the number and byte 5 the inherited result code.
 */
package com.galbetro.bluetoothlocation

class UWISProcNum(data: ByteArray) : UWISResult(data) {
    val procNum: Byte = buf.get(4)
    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n" + "  command: ${command.toInt()},\n" +
                "  procNum: ${procNum.toInt()},\n  result: ${result.toInt()}\n}"
}
