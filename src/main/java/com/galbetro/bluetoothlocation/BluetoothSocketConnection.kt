package com.galbetro.bluetoothlocation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlin.concurrent.thread

class BluetoothSocketConnection(private val listener: BluetoothConnection.ConnectionListener) :
    BluetoothConnection {
    override var isConnected = false
        private set

    private lateinit var socket: BluetoothSocket

    @SuppressLint("MissingPermission")
    override fun connect(device: BluetoothDevice) {
        // Any previous socket is released first, and the listener hears onDisconnected before the
        // new attempt starts.
        close()

        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (e: IOException) {
            listener.onConnectionFailed(device)
            return
        }

        // Tell the listener that connection process started successfully
        listener.onConnecting(device)

        // socket.connect() blocks, so it runs off the calling thread.
        thread {
            try {
                socket.connect()
            } catch (e: IOException) {
                // Connection failed
                try {
                    socket.close()
                } catch (e: IOException) {
                }

                // Tell listener that connection attempt failed,
                // Post to callback on the UI Thread
                Handler(Looper.getMainLooper()).post {
                    listener.onConnectionFailed(device)
                }
                return@thread
            }

            // Tell listener that connection succeeded
            // Post to callback on main ui thread
            Handler(Looper.getMainLooper()).post {
                listener.onConnected(device)
            }
            // isConnected is set only after connect() returns; close() ends an attempt still in
            // progress by closing its socket.
            isConnected = true
        }
    }

    override fun close() {
        if (isConnected) {
            isConnected = false

            // Called synchronously on the caller's thread, before the socket is closed.
            listener.onDisconnected(socket.remoteDevice)
        }
        // An attempt still pending is closed too, which ends its connect().
        if (::socket.isInitialized) {
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }
    }

    override val device: BluetoothDevice
        get() {
            if (!isConnected)
                throw IllegalStateException("Connection not active")

            return socket.remoteDevice
        }

    val inputStream: InputStream
        get() {
            if (!isConnected)
                throw IllegalStateException("Connection not active")

            return socket.inputStream
        }

    val outputStream: OutputStream
        get() {
            if (!isConnected)
                throw IllegalStateException("Connection not active")

            return socket.outputStream
        }

    companion object {

        /**
         * Standard Bluetooth Serial Port Profile UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

}
