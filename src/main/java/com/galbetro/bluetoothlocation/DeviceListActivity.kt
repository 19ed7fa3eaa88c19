package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice

fun BluetoothDevice.isSupported(): Boolean {
	val matches = arrayOf("Garmin GLO", "Neo8", "UWIS")
	// A device advertising the positioning service is accepted whatever its name. A null name
	// passes only this way.
	if (bluetoothClass.hasService(BluetoothClass.Service.POSITIONING)) {
		return true
	}
	val name = name
	if (name != null) {
		for (match in matches) {
			if (name.startsWith(match)) {
				return true
			}
		}
	}
	return false
}

fun BluetoothDevice.isUwis(): Boolean {
	val name = name
	return name?.startsWith("UWIS") == true
}
