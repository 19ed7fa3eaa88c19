/*
 * Decodes an alarm-description frame into an id, a fixed-length name and a fixed-length
 * description, and packs them into a broadcast Intent.
 */
package com.galbetro.bluetoothlocation

import android.content.Intent

class UWISAlarmDescription(data: ByteArray) : UWISData(data) {
    val alarmId: Int
    val name: String
    val description: String

    init {
        // The byte is read as signed, so 0xFF yields -1.
        alarmId = buf.get(4).toInt()
        name = buf.getName(5)
        // The name at offset 5 spans six bytes and ends at 10, so the description starts at 11.
        description = buf.getDescription(11)
    }

    override fun toString() =
        "{\n  isValid: $isValid,\n  counter: ${counter.toInt()},\n  command: ${command.toInt()},\n" +
            "  alarmId: $alarmId,\n  name: '$name',\n  description: $description\n}"

    val intent: Intent
        get() {
            val i = Intent()
            i.action = "com.galbetro.uwis.ALARM_DESCRIPTION"
            i.putExtra("alarmId", alarmId)
            i.putExtra("name", name)
            i.putExtra("description", description)
            return i
        }
}
