/*
 * Base for reply frames, adding the result code read from byte 5.
 */
package com.galbetro.bluetoothlocation

abstract class UWISResult(data: ByteArray) : UWISData(data) {
    val result: Byte = buf.get(5)
}
