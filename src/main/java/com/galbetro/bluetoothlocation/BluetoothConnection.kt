/*
 * Contract shared by the socket and GATT connections: connect starts an attempt whose progress
 * arrives through ConnectionListener, and both implementations throw from device while not
 * connected.
 */
package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothDevice

interface BluetoothConnection {

    interface ConnectionListener {

        fun onConnecting(device: BluetoothDevice)

        fun onConnectionFailed(device: BluetoothDevice)

        fun onConnected(device: BluetoothDevice)

        fun onDisconnected(device: BluetoothDevice)

    }

    fun connect(device: BluetoothDevice)

    fun close()

    val isConnected: Boolean

    val device: BluetoothDevice

}
