/*
 * Feeds the activity's device set to a ListView, sorting by address on every access, so additions
 * appear after notifyDataSetChanged. Row ids are address hash codes, which is what the activity's
 * deviceMap looks them up by.
 */
package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class DeviceListAdapter(private val devices: Set<BluetoothDevice>) :
		BaseAdapter() {
	/**
	 * A fresh sorted list is built on each read, so index i means the same device in getView,
	 * getItem and getItemId; for example, "0A:..." comes before "11:...".
	 */
	private val deviceList: List<BluetoothDevice>
		get() = devices.sortedBy { it.address }

	override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
		val currentDevice = deviceList[i]
		// Recycled rows are reused; the cast relies on the item layout's root being a
		// DeviceListItem.
		val deviceListItem = convertView
				?: LayoutInflater.from(parent.context).inflate(R.layout.device_list_item,
						parent, false)
		(deviceListItem as DeviceListItem).name.text = currentDevice.name
		deviceListItem.address.text = currentDevice.address
		// Rows are recycled, so the label's visibility is set both ways; otherwise an unpaired
		// device could show a label left over from a paired one.
		return if (currentDevice.bondState != BluetoothDevice.BOND_NONE) {
			deviceListItem.bondState.setText(when (currentDevice.bondState)
			{
				BluetoothDevice.BOND_BONDING -> R.string.pairing
				BluetoothDevice.BOND_BONDED -> R.string.paired
				else -> R.string.invalid_pairing_state
			})
			deviceListItem.bondState.visibility = View.VISIBLE
			deviceListItem
		} else {
			deviceListItem.bondState.visibility = View.GONE
			deviceListItem
		}
	}

	override fun getItem(i: Int): BluetoothDevice = deviceList[i]

	override fun getItemId(i: Int): Long = deviceList[i].address.hashCode().toLong()

	/**
	 * The set's size equals the sorted list's length.
	 */
	override fun getCount(): Int = devices.size

	override fun hasStableIds(): Boolean = true

}
