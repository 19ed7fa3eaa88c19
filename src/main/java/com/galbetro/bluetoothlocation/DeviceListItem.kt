/*
 * A list row layout that gives typed access to its name, address and bond-state TextViews, looking
 * each one up by id on every read. Its three constructors let it be created in code or inflated
 * from XML.
 */
package com.galbetro.bluetoothlocation

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class DeviceListItem : LinearLayout {

	val name
		get() = findViewById<TextView>(R.id.device_name)

	val address
		get() = findViewById<TextView>(R.id.device_address)

	val bondState
		get() = findViewById<TextView>(R.id.bond_state)

	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
