/*
 * Runs the device list screen on Robolectric with two devices found. It prints the title, the
 * discovery state, each row and the discover button's label, so the screen can be looked at
 * without asserting anything.
 */
package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app on Robolectric's phone and prints what the device list screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Phone.setUp()
        val activity = Phone.launch().get()
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:11:22:33:44:55", "Garmin GLO 2", BluetoothDevice.BOND_BONDED))
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:11:22:33:44:66", "UWIS 7"))
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        println("== " + activity.title)
        println(activity.findViewById<TextView>(R.id.discovery_state).text)
        val list = activity.findViewById<ListView>(R.id.device_list)
        for (i in 0 until list.adapter.count) {
            val item = list.adapter.getView(i, null, list) as DeviceListItem
            // The bond state is printed in parentheses only when the row shows it, so a BOND_NONE
            // device gets none.
            val bond = if (item.bondState.visibility == android.view.View.VISIBLE) " (${item.bondState.text})" else ""
            println("  ${item.name.text}  ${item.address.text}$bond")
        }
        println("[" + activity.findViewById<Button>(R.id.discover_button).text + "]")
    }
}
