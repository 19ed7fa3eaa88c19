package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothDevice

/**
 * Falls back to the hardware address because the name can be null.
 */
internal val BluetoothDevice.nameOrAddress: String
    get() = name ?: address
