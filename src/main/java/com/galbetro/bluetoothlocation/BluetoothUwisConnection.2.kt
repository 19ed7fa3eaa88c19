package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor

import java.util.UUID

val RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Both steps are needed: setCharacteristicNotification only enables delivery on this side, while
 * writing the CCCD asks the device to start sending. Nothing happens if the service or
 * characteristic is absent.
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
 * Silently does nothing when the RX service or characteristic is not found.
 */
fun BluetoothGatt.writeRxCharacteristic(bytes: ByteArray) {
	val service = getService(RX_SERVICE_UUID)
	val characteristic = service?.getCharacteristic(RX_CHAR_UUID)
	characteristic?.also {
		characteristic.value = bytes
		writeCharacteristic(characteristic)
	}
}
