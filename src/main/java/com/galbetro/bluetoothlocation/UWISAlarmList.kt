/*
 * Collects alarm descriptions and serializes the collected list to JSON inside an Intent with the
 * same action that UWISListReady uses.
 */
package com.galbetro.bluetoothlocation

import android.content.Intent

import com.google.gson.Gson

import java.util.ArrayList

class UWISAlarmList {
    val gson = Gson()
    var newListRequested = false
    var messageList: MutableList<UWISAlarmDescription> = ArrayList()

    fun addAlarmToList(alarm: UWISAlarmDescription) {
        // Once the request flag is set, the next alarm starts a fresh list, and appending resumes
        // after that.
        if (newListRequested) {
            messageList.clear()
            messageList.add(alarm)
            newListRequested = false
        } else {
            messageList.add(alarm)
        }
    }

    val list: Intent
        get() {
            val j = gson.toJson(messageList)
            return Intent("com.galbetro.uwis.LIST_READY").putExtra("json", j)
        }
}
