/*
 * Drives the app's first screen through Robolectric. It checks that the device list opens only
 * when Bluetooth, the location permission, mock-location access and Play services are all in
 * place, and that each missing one ends in its own alert and finishes the screen. Phone arranges
 * the host, launches the screen and sends broadcasts, while endsInAlert and answer stand in for
 * the user's taps and replies. ReceiveActivity and BluetoothLocationService are built by hand from
 * the intents the screen records, since Robolectric does not run started components by itself.
 */
package com.galbetro.bluetoothlocation

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppSetupTest {
    /**
     * Compares the latest alert's message with the given string, then taps its positive button. It
     * idles the main looper so the click's work runs before the screen is expected to be
     * finishing.
     */
    private fun endsInAlert(activity: Activity, message: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(message), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle()
        assertTrue(activity.isFinishing)
    }

    /** The answer that the screen started for a result gets from the user. */
    private fun answer(activity: Activity, result: Int = Activity.RESULT_CANCELED): Intent {
        // Takes the last intent started for a result and hands it back with the given code, which
        // by default is a cancellation, as if the user backed out. It returns the intent so the
        // caller can check its action.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, result, null)
        return started.intent
    }

    @Test
    fun setupGateOpensTheListAndStartsDiscovery() {
        Phone.setUp()
        val activity = Phone.launch().get()
        assertNotNull(activity.findViewById<ListView>(R.id.device_list))
        assertTrue(Phone.adapter.isDiscovering)
        assertTrue(activity.findViewById<View>(R.id.discover_button).isShown)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun setupGateRefusalsEndInTheirAlert() {
        // Without Bluetooth support the alert comes straight from launch. Support is switched back
        // on at once because every later case needs an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        endsInAlert(Phone.launch().get(), R.string.bluetooth_not_supported)
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)

        // A disabled adapter makes the screen ask for it to be enabled, and cancelling that
        // request ends in the disabled alert.
        Phone.setUp(bluetooth = false)
        var activity = Phone.launch().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, answer(activity).action)
        endsInAlert(activity, R.string.bluetooth_disabled)

        Phone.setUp(location = false)
        activity = Phone.launch().get()
        activity.onRequestPermissionsResult(2, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        endsInAlert(activity, R.string.location_access_not_granted)

        // Here the alert's positive button does not finish the screen: it opens the developer
        // settings. Only the cancelled return from there gives the still-disabled alert.
        Phone.setUp(mock = false)
        activity = Phone.launch().get()
        assertEquals(activity.getString(R.string.mock_locations_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, answer(activity).action)
        endsInAlert(activity, R.string.mock_locations_still_disabled)

        // setUp only ever installs the Play services package, and earlier calls in this test did
        // so, so the package has to be deleted before the last case.
        shadowOf(Phone.app.packageManager).deletePackage("com.google.android.gms")
        Phone.setUp(playServices = false)
        activity = Phone.launch().get()
        // The Play services prompt is taken as the latest dialog. Its positive button starts a
        // screen for a result, and cancelling that gives the final alert.
        val playDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(playDialog.isShowing)
        playDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle()
        answer(activity)
        endsInAlert(activity, R.string.missing_or_outdated_play_services)
    }

    @Test
    fun discoveryListsSupportedDevicesSortedByAddress() {
        Phone.setUp()
        val activity = Phone.launch().get()
        val state = activity.findViewById<TextView>(R.id.discovery_state)
        val button = activity.findViewById<Button>(R.id.discover_button)
        val list = activity.findViewById<ListView>(R.id.device_list)
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        assertEquals(activity.getString(R.string.discovering_supported_devices), state.text)
        assertEquals(View.GONE, button.visibility)
        // Four devices arrive out of address order. The expected rows are the three at 02, 03 and
        // 04 sorted by address, without the one named Headset. The one at 03 has no name but the
        // positioning service class, so it shows an empty name.
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:00:00:00:00:04", "Garmin GLO 2", BluetoothDevice.BOND_BONDED))
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:00:00:00:00:02", "UWIS 7", BluetoothDevice.BOND_BONDING))
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:00:00:00:00:03", null, service = BluetoothClass.Service.POSITIONING))
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, Phone.device("00:00:00:00:00:01", "Headset"))
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals(activity.getString(R.string.supported_devices_discovered), state.text)
        assertEquals(View.VISIBLE, button.visibility)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as DeviceListItem }
        assertEquals(listOf("00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:04"), rows.map { it.address.text.toString() })
        assertEquals(listOf("UWIS 7", "", "Garmin GLO 2"), rows.map { it.name.text.toString() })
        // Only the bonding and bonded rows show a bond state, as Pairing… and Paired, while the
        // BOND_NONE row hides it.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.bondState.visibility })
        assertEquals(listOf("Pairing…", "Paired"), listOf(rows[0].bondState.text.toString(), rows[2].bondState.text.toString()))

        // Cancelling first means isDiscovering afterwards can only come from the button's click.
        Phone.adapter.cancelDiscovery()
        button.performClick()
        assertTrue(Phone.adapter.isDiscovering)
        // A fresh discovery with no finds clears the earlier rows and reports that nothing was
        // found.
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        Phone.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals(0, list.adapter.count)
        assertEquals(activity.getString(R.string.no_supported_devices_discovered), state.text)
    }

    @Test
    fun pickingADeviceStartsTheServiceWhichRemembersIt() {
        Phone.setUp()
        val activity = Phone.launch().get()
        val device = Phone.device("00:00:00:00:00:04", "Garmin GLO 2")
        Phone.broadcast(BluetoothDevice.ACTION_FOUND, device)
        val list = activity.findViewById<ListView>(R.id.device_list)
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        val receive = shadowOf(activity).nextStartedActivity
        assertEquals(ReceiveActivity::class.java.name, receive.component!!.className)
        assertEquals(device, receive.getParcelableExtra<BluetoothDevice>("device"))

        // The service is registered for binding before ReceiveActivity is built, because the
        // screen binds it during setup. The screen's start request is then passed to
        // onStartCommand by hand.
        val service = Phone.serviceBoundFromReceiveActivity()
        Robolectric.buildActivity(ReceiveActivity::class.java, receive).setup()
        val start = shadowOf(Phone.app).nextStartedService
        assertEquals(device, start.getParcelableExtra<BluetoothDevice>("device"))
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(start, 0, 1))
        assertEquals(activity.getString(R.string.connecting_to_device, "Garmin GLO 2"), service.lastStatus)

        // A second instance started with a null intent, as for a sticky restart, still connects to
        // the same device, so the choice was kept.
        val restarted = Robolectric.buildService(BluetoothLocationService::class.java).create().get()
        restarted.onStartCommand(null, 0, 2)
        assertEquals(activity.getString(R.string.connecting_to_device, "Garmin GLO 2"), restarted.lastStatus)
        // The links' threads post to the main looper: let that land in this test, not the next.
        val connected = activity.getString(R.string.connected_to_device, "Garmin GLO 2")
        Phone.until("connected") { service.lastStatus == connected && restarted.lastStatus == connected }
    }
}
