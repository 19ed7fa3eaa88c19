/*
 * GATT implementation of BluetoothConnection: connect opens a GATT link, a timer fails the attempt
 * if the link is not up after CONNECTION_TIMEOUT, and once connected the callback discovers
 * services and enables notifications on the TX characteristic. Each notification is parsed by
 * UWISData.fromData and put on queue, which the service's reader thread drains. Commands go out as
 * eight-byte frames written to the RX characteristic, each carrying the next value of counter.
 */
package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue

class BluetoothUwisConnection(
    private val listener: BluetoothConnection.ConnectionListener,
    private val service: Service
) : BluetoothConnection {

    override var isConnected = false
        private set

    private lateinit var gatt: BluetoothGatt

    /**
     * Sequence byte for outgoing frames; Byte arithmetic wraps it from 127 to -128, so values
     * repeat every 256 frames.
     */
    private var counter: Byte = 0

    private val gattCallback = object : BluetoothGattCallback() {

        // Only STATE_CONNECTED is acted on; other states change nothing here.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Handler(Looper.getMainLooper()).post {
                    listener.onConnected(gatt.device)
                }
                isConnected = true

                // Lets the timeout task see that the link came up in time.
                connectionSucceeded = true

                // Notifications can be enabled only after discovery, so enableTxNotification waits
                // for onServicesDiscovered.
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            gatt.enableTxNotification()
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // LinkedBlockingQueue lets this callback thread hand data to the reader thread without
            // extra locking.
            handleUwisData(characteristic.value)
        }

    }

    val queue = LinkedBlockingQueue<UWISData>()

    /**
     * Bytes that fromData cannot parse give null and are dropped.
     */
    internal fun handleUwisData(txValue: ByteArray) {
        val dataPoint = UWISData.fromData(txValue)
        if (dataPoint != null) {
            queue.add(dataPoint)
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(device: BluetoothDevice) {
        // Closes first so the previous attempt's timer and GATT handle are released before they
        // are replaced.
        close()

        listener.onConnecting(device)

        // autoConnect false makes a direct attempt; the result arrives in gattCallback.
        gatt = device.connectGatt(service, false, gattCallback)

        // Set connection flag to false
        connectionSucceeded = false

        // Check once after CONNECTION_TIMEOUT milliseconds whether the connection was established,
        // the task cancels itself on its first run and close() cancels the timer
        timeoutTimer = Timer().apply { schedule(object : TimerTask() {
            override fun run() {
                cancel()
                // Verify if after CONNECTION_TIMEOUT milliseconds the connection was established
                if (!connectionSucceeded) {
                    // If not then close connection
                    gatt.close()
                    // Run the connectionFailed function on MainUI thread
                    Handler(Looper.getMainLooper()).post {
                        // Posted to the main thread like the other listener calls; the service
                        // retries only while receiving.
                        listener.onConnectionFailed(device)
                    }
                }
            }
        }, CONNECTION_TIMEOUT, 1000) }
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        // Stops a pending timeout so it cannot report a failure for a link that is already closed.
        timeoutTimer?.cancel()
        if (isConnected) {
            isConnected = false

            // Calls onDisconnected on the caller's thread, not posted to the main thread.
            listener.onDisconnected(gatt.device)
        }
        // An attempt still pending is closed too.
        if (::gatt.isInitialized) {
            gatt.close()
        }
    }

    override val device: BluetoothDevice
        get() {
            if (!isConnected)
                throw IllegalStateException("Connection not active")

            return gatt.device
        }

    /**
     * Written on the GATT callback thread and read on the Timer thread.
     */
    private var connectionSucceeded = false

    private var timeoutTimer: Timer? = null

    /**
     * Frame layout: two fixed start bytes, counter, command, payload, 0x2A, two fixed end bytes;
     * e.g. counter 3 and payload 5 give start, 3, command, 5, 0x2A, end, and counter becomes 4.
     */
    fun sendFrame(command: Byte, payload: Byte) {
        gatt.writeRxCharacteristic(
            byteArrayOf(
                0xBE.toByte(),
                0xBA.toByte(),
                counter++,
                command,
                payload,
                0x2A,
                0xCA.toByte(),
                0xFE.toByte()
            )
        )
    }

    /**
     * Same frame as sendFrame with payload 0x00.
     */
    fun sendSimpleFrame(command: Byte) {
        gatt.writeRxCharacteristic(
            byteArrayOf(
                0xBE.toByte(),
                0xBA.toByte(),
                counter++,
                command,
                0x00,
                0x2A,
                0xCA.toByte(),
                0xFE.toByte()
            )
        )
    }

    /**
     * Same frame as sendFrame with payload 0x01.
     */
    fun sendSimpleAck(command: Byte) {
        gatt.writeRxCharacteristic(
            byteArrayOf(
                0xBE.toByte(),
                0xBA.toByte(),
                counter++,
                command,
                0x01,
                0x2A,
                0xCA.toByte(),
                0xFE.toByte()
            )
        )
    }

    companion object {

        private const val TAG = "VMERCON/BGC"

        private const val CONNECTION_TIMEOUT = 5000L
    }

}

/**
 * RX is the characteristic written by writeRxCharacteristic, TX the one whose notifications
 * enableTxNotification turns on, and CCCD is the standard Client Characteristic Configuration
 * descriptor.
 */
val RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * setCharacteristicNotification enables only local delivery; writing ENABLE_NOTIFICATION_VALUE to
 * the CCCD asks the device to send notifications. Nothing happens if the service or characteristic
 * is missing.
 */
fun BluetoothGatt.enableTxNotification() {
	val service = getService(RX_SERVICE_UUID)
	val characteristic = service?.getCharacteristic(TX_CHAR_UUID)
	characteristic?.also {
		setCharacteristicNotification(it, true)
		val descriptor = characteristic
				.getDescriptor(CCCD)
		descriptor!!.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
		writeDescriptor(descriptor)
	}
}

/**
 * Skips the write when the service or characteristic is not found, for example before discovery,
 * so such frames are not sent.
 */
fun BluetoothGatt.writeRxCharacteristic(bytes: ByteArray) {
	val service = getService(RX_SERVICE_UUID)
	val characteristic = service?.getCharacteristic(RX_CHAR_UUID)
	characteristic?.also {
		characteristic.value = bytes
		writeCharacteristic(characteristic)
	}
}
