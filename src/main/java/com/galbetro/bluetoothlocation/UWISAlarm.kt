/*
 * Decodes an alarm record from the byte buffer held by UWISData, reading each field at a fixed
 * offset: single bytes for ids, type, priority and the acknowledgement flag, a date at 4 and a
 * name at 12. toInt on a byte sign-extends, so stored values above 127 read as negative.
 */
package com.galbetro.bluetoothlocation

import android.content.Intent
import java.util.Date

class UWISAlarm(data: ByteArray) : UWISData(data) {

    val type = buf[9].toInt()
    val diverId = buf[18].toInt()
    val ackRequested = buf[11].toInt() == 1
    val priority = buf[10].toInt()
    val alarmId = buf[8].toInt()
    val date: Date = buf.getDate(4)
    val name = buf.getName(12)

    override fun toString(): String {
        return "{\n  isValid: $isValid,\n  counter: $counter,\n  command: $command,\n  date: '" +
                "$date',\n  alarmId: $alarmId,\n  type: $type,\n  priority: $priority," +
                "\n  ackRequested: $ackRequested,\n  name: '$name',\n  diverId: $diverId\n}"
    }

    fun getIntent(): Intent {
        return Intent().apply {
            action = "com.galbetro.uwis.ALARM"
            putExtra("date", date)
            putExtra("alarmId", alarmId)
            putExtra("type", this@UWISAlarm.type)
            putExtra("priority", priority)
            putExtra("ackRequested", ackRequested)
            putExtra("name", name)
            putExtra("diverId", diverId)
        }
    }
}
