/*
 * A list-ready result frame whose Intent carries only the action, without the JSON extra that
 * UWISAlarmList adds.
 */
package com.galbetro.bluetoothlocation

import android.content.Intent

class UWISListReady(data: ByteArray) : UWISResult(data) {
    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n  command: ${command.toInt()}," +
                "\n  result: ${result.toInt()}\n}"

    val intent: Intent
        get() = Intent().apply {
            action = "com.galbetro.uwis.LIST_READY"
        }
}
