/*
 * Shows nearby Bluetooth devices that look like location receivers and opens ReceiveActivity for
 * the one the user taps. Before that it runs a chain of checks through initialize: Bluetooth, fine
 * location permission, the mock-location app op, Play services, then the layout and discovery.
 * Each step either moves on by calling initialize with the next state, or asks the user and
 * returns; its result handler then picks the chain up again. Discovery broadcasts put supported
 * devices into the devices set, which DeviceListAdapter reads. Both receivers are unregistered in
 * onDestroy.
 */
package com.galbetro.bluetoothlocation

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import android.bluetooth.BluetoothClass

/**
 * A device counts as supported if its Bluetooth class advertises the positioning service or its
 * name starts with one of three prefixes; for example, "Neo8 1234" passes the prefix loop, while a
 * null name skips the loop and returns false.
 */
fun BluetoothDevice.isSupported(): Boolean {
	val matches = arrayOf("Garmin GLO", "Neo8", "UWIS")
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
	// A null name makes the safe call yield null, and null == true is false.
	return name?.startsWith("UWIS") == true
}

/**
 * A list of the supported Bluetooth devices found by discovery.
 * Before showing it, makes sure Bluetooth is on, location access is granted,
 * mock locations are allowed and Play services are available, asking the user if necessary.
 */
class DeviceListActivity : AppCompatActivity() {
    /**
     * This set is shared with DeviceListAdapter and holds the supported devices of the current
     * scan; BluetoothDevice equality is by address, so a device reported twice is kept once.
     */
    private val devices: MutableSet<BluetoothDevice> = mutableSetOf()
    private val deviceListAdapter: DeviceListAdapter by lazy { DeviceListAdapter(devices) }

    /**
     * These getters query again on every read; btAdapter is null on hardware without Bluetooth,
     * and only initBluetooth and onDestroy check for that.
     */
    private val btAdapter get() = BluetoothAdapter.getDefaultAdapter()
    private val opsManager: AppOpsManager get() = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    private val apiAvailability: GoogleApiAvailability get() = GoogleApiAvailability.getInstance()

    /**
     * Each view lookup works only after setContentView in initGui; the receivers touch these
     * views, which is why they are registered only later, in discoverDevices.
     */
    private val deviceListView: ListView get() = findViewById(R.id.device_list)
    private val discoveryState: TextView get() = findViewById(R.id.discovery_state)
    private val discoverButton: Button get() = findViewById(R.id.discover_button)

    /**
     * The key uses the same formula as DeviceListAdapter.getItemId (address hash code as Long), so
     * the id from a clicked row finds its device again.
     */
    private val deviceMap: Map<Long, BluetoothDevice> get() = devices.map { Pair(it.address.hashCode().toLong(), it) }.toMap()

    private val discoveryReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            private fun onFound(intent: Intent) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device.isSupported()) devices.add(device)
            }

            private fun onDiscoveryStarted() {
                discoveryState.setText(R.string.discovering_supported_devices)
                discoverButton.visibility = View.GONE
                // Clearing at the start of each scan drops devices found by earlier scans.
                devices.clear()
            }

            private fun onDiscoveryFinished() {
                discoveryState.setText(
                        if (devices.isEmpty()) R.string.no_supported_devices_discovered
                        else R.string.supported_devices_discovered
                )
                discoverButton.visibility = View.VISIBLE
            }

            /**
             * Whatever the action, the list refreshes afterwards.
             */
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> onFound(intent)
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onDiscoveryStarted()
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onDiscoveryFinished()
                }

                deviceListAdapter.notifyDataSetChanged()
            }
        }
    }

    private val bondStateReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            /**
             * Bond changes leave the set unchanged and only alter the pairing label the adapter
             * draws, so a refresh is enough.
             */
            override fun onReceive(ctx: Context, intent: Intent) {
                deviceListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * device may be null if the id had no entry in deviceMap, and it is passed on as it is.
     */
    private fun startReceiveActivityForDevice(device: BluetoothDevice?) {
        val intent = Intent(this, ReceiveActivity::class.java)
        intent.putExtra("device", device)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when a check failed before discovery; catching it lets teardown
        // go on.
        try { unregisterReceiver(discoveryReceiver) } catch (e: IllegalArgumentException) {}
        try { unregisterReceiver(bondStateReceiver) } catch (e: IllegalArgumentException) {}
        if (btAdapter != null && btAdapter.isDiscovering) btAdapter.cancelDiscovery()
    }

    /**
     * The chain runs STARTED, BLUETOOTH_OK, LOCATION_OK, MOCK_OK, API_OK, GUI_OK, and each step
     * succeeds by calling this function with the next state.
     */
    private fun initialize(state: InitState = InitState.STARTED) =
        when (state) {
            InitState.STARTED -> initBluetooth()
            InitState.BLUETOOTH_OK -> initLocationAccess()
            InitState.LOCATION_OK -> initMockLocationAccess()
            InitState.MOCK_OK -> initApiClient()
            InitState.API_OK -> initGui()
            InitState.GUI_OK -> discoverDevices()
        }

    private fun initGui() {
        setContentView(R.layout.activity_device_list)

        deviceListView.adapter = deviceListAdapter
        deviceListView.setOnItemClickListener { _, _, _, id ->
            if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()

            // id is the getItemId value of the clicked row.
            val device = deviceMap[id]
            startReceiveActivityForDevice(device)
        }
        discoverButton.setOnClickListener { discoverDevices() }

        initialize(InitState.GUI_OK)
    }

    private fun discoverDevices() {
        if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()

        // The receivers are registered before startDiscovery, so the ACTION_DISCOVERY_STARTED
        // broadcast is caught and clears the old list; each call registers them again.
        registerReceiver(bondStateReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        for (action in discoveryActions) registerReceiver(discoveryReceiver, IntentFilter(action))

        btAdapter.startDiscovery()
    }

    private fun initBluetooth() {
        // No default adapter means the device has no Bluetooth; confirming the alert closes the
        // activity.
        if (btAdapter == null) {
            alert(R.string.bluetooth_not_supported) { okButton { finish() } }
            return
        }
        if (!btAdapter.isEnabled) {
            // The system enable dialog reports back through onActivityResult to
            // onEnableBluetoothResult.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
            return
        }
        initialize(InitState.BLUETOOTH_OK)
    }

    private fun onEnableBluetoothResult(resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) {
            alert(R.string.bluetooth_disabled) { okButton { finish() } }
            return
        }
        initialize(InitState.BLUETOOTH_OK)
    }

    private fun initLocationAccess() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back through onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_GRANT_LOCATION_ACCESS)
            return
        }
        initialize(InitState.LOCATION_OK)
    }

    private fun onRequestLocationPermissionResult(grantResults: IntArray?) {
        // Only one permission was requested, so only index 0 is checked; a null or empty array
        // counts as a denial.
        if (grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            alert(R.string.location_access_not_granted) { okButton { finish() } }
            return
        }
        initialize(InitState.LOCATION_OK)
    }

    private fun initMockLocationAccess() {
        if (!mockLocationsAllowed()) {
            // The dialog only offers developer options; coming back from there re-enters through
            // onEnableMockLocationsResult, which checks again.
            alert(R.string.mock_locations_disabled) {
                positiveButton(R.string.open_developer_options) {
                    startActivityForResult(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), REQUEST_ENABLE_MOCK_LOCATIONS)
                }
            }
            return
        }
        initialize(InitState.MOCK_OK)
    }

    private fun onEnableMockLocationsResult() {
        // The settings screen's result code is ignored; the app op itself is read again.
        if (!mockLocationsAllowed()) {
            alert(R.string.mock_locations_still_disabled) { okButton { finish() } }
            return
        }
        initialize(InitState.MOCK_OK)
    }

    private fun mockLocationsAllowed(): Boolean {
        // Only MODE_ALLOWED counts; any other mode, or a SecurityException, gives false.
        return try { opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), "com.galbetro.connection") == AppOpsManager.MODE_ALLOWED } catch (e: SecurityException) { false }
    }

    /**
     * The status is read again on each access, so onUpdatePlayServicesResult sees the state after
     * the user acted on it.
     */
    private val playServicesStatus get() = apiAvailability.isGooglePlayServicesAvailable(this)

    private fun initApiClient() {
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            val dialog = apiAvailability.getErrorDialog(this, playServicesStatus, REQUEST_UPDATE_PLAY_SERVICES)
            // A non-cancelable dialog cannot be dismissed outside its own actions; it reports back
            // with REQUEST_UPDATE_PLAY_SERVICES.
            dialog.setCancelable(false)
            dialog.show()
            return
        }
        initialize(InitState.API_OK)
    }

    private fun onUpdatePlayServicesResult() {
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            alert(R.string.missing_or_outdated_play_services) { okButton { finish() } }
            return
        }
        initialize(InitState.API_OK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each request code resumes the chain at the step that started that request.
        when(requestCode) {
            REQUEST_ENABLE_BLUETOOTH -> onEnableBluetoothResult(resultCode)
            REQUEST_ENABLE_MOCK_LOCATIONS -> onEnableMockLocationsResult()
            REQUEST_UPDATE_PLAY_SERVICES -> onUpdatePlayServicesResult()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            REQUEST_GRANT_LOCATION_ACCESS -> onRequestLocationPermissionResult(grantResults)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        private const val TAG = "VMERCON/DLA"
        /**
         * These codes are distinct, so the result callbacks can tell which step is resuming.
         */
        private const val REQUEST_ENABLE_BLUETOOTH = 1
        private const val REQUEST_GRANT_LOCATION_ACCESS = 2
        private const val REQUEST_ENABLE_MOCK_LOCATIONS = 3
        private const val REQUEST_UPDATE_PLAY_SERVICES = 4

        /**
         * The three actions handled by discoveryReceiver, each registered with its own filter.
         */
        private val discoveryActions = arrayOf(
                BluetoothDevice.ACTION_FOUND,
                BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED
        )

        enum class InitState {
            STARTED, BLUETOOTH_OK, LOCATION_OK, MOCK_OK, API_OK, GUI_OK
        }
    }
}
