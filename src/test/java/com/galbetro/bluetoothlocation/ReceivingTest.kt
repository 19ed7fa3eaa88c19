/*
 * Tests the receiving side end to end on Robolectric. ReceiveActivity is bound to a
 * BluetoothLocationService that reads NMEA lines from an RFCOMM socket or UWIS frames from a GATT
 * link, shows them, mocks fixes into the gps and fused providers, posts a notification and
 * broadcasts UWIS data. receiveFrom sets each test up in a fixed order: host, bound service,
 * screen, then the start request passed to onStartCommand. Input comes from the test thread
 * through the socket's feeder or by calling the GATT callback directly. Results reach the main
 * looper from other threads, so checks wait with until instead of asserting at once.
 */
package com.galbetro.bluetoothlocation

import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.galbetro.bluetoothlocation.Phone.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReceivingTest {
    private lateinit var service: BluetoothLocationService
    private lateinit var activity: ReceiveActivity

    /**
     * The service must be registered for binding before the activity binds it during setup. The
     * activity's start request only reaches the service when it is passed to onStartCommand here.
     */
    private fun receiveFrom(device: BluetoothDevice) {
        Phone.setUp()
        service = Phone.serviceBoundFromReceiveActivity()
        activity = Robolectric.buildActivity(ReceiveActivity::class.java, Intent(Phone.app, ReceiveActivity::class.java).putExtra("device", device)).setup().get()
        service.onStartCommand(shadowOf(Phone.app).nextStartedService, 0, 1)
        Phone.idle()
    }

    /**
     * Waits until the status view shows the connected string for the given name.
     */
    private fun connected(name: String) = until("connected") { status() == activity.getString(R.string.connected_to_device, name) }
    private fun status() = text(R.id.status)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Null means no fix has been mocked into that provider yet.
     */
    private fun lastFix(provider: String): Location? = (Phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(provider)
    private fun fix(provider: String): Location = lastFix(provider)!!
    private fun notification() = shadowOf(shadowOf(Phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1))
    /** The reader thread adds to the host's list while the test reads it: read a copy. */
    private fun broadcasts(action: String) = shadowOf(Phone.app).broadcastIntents.toTypedArray().filter { it?.action == action }

    /** A GPS receiver on the serial port; returns the socket the radio hands out. */
    private fun gpsReceiver(blockConnect: Boolean = false): BluetoothSocket {
        // The socket is made before receiveFrom so the service's connection attempt gets this
        // socket. With blockConnect, that attempt stays in connect until the test unblocks it.
        val device = Phone.device("00:00:00:00:00:04", "Garmin GLO 2")
        val socket = newSocket(device)
        if (blockConnect) shadowOf(socket).blockConnect()
        receiveFrom(device)
        return socket
    }

    /** The radio hands out a new socket for the next link to the device. */
    private fun newSocket(device: BluetoothDevice): BluetoothSocket {
        // Clearing the shadow's static socket makes the next createRfcommSocketToServiceRecord
        // hand out a new one, whose device field is then set to the device.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID()).also { ReflectionHelpers.setField(it, "mDevice", device) }
    }

    private fun BluetoothSocket.send(vararg lines: String) = shadowOf(this).inputStreamFeeder.run {
        // Each line gets a CRLF ending and goes into the stream that the socket's input side
        // reads, and flush pushes it through.
        for (line in lines) write((line + "\r\n").toByteArray())
        flush()
    }

    /** A UWIS device with the UART service; returns its GATT link and TX characteristic. */
    private fun uwisDevice(): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        val device = Phone.device("00:00:00:00:00:02", "UWIS 7")
        receiveFrom(device)
        // single() also requires that the service opened exactly one GATT link to the device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // TX notifies and carries the CCCD descriptor, and RX takes writes. Both sit under
        // RX_SERVICE_UUID, which discovery finds once the connection change is simulated.
        val tx = BluetoothGattCharacteristic(TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, 0))
        val rx = BluetoothGattCharacteristic(RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(RX_SERVICE_UUID, 0).apply { addCharacteristic(tx); addCharacteristic(rx) })
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        connected("UWIS 7")
        return gatt to tx
    }

    private fun BluetoothGatt.notify(tx: BluetoothGattCharacteristic, frame: ByteArray) {
        // Calls the app's callback directly on the test thread, as if the device had notified this
        // value.
        tx.value = frame
        shadowOf(this).gattCallback.onCharacteristicChanged(this, tx)
    }

    /**
     * Null until the service has written something to the link.
     */
    private fun BluetoothGatt.written() = shadowOf(this).latestWrittenBytes?.toList()
    /**
     * The eight bytes the service is expected to write for a command: fixed bytes around a
     * counter, the command byte and one payload byte.
     */
    private fun command(counter: Int, command: Int, payload: Int) =
        listOf(0xBE, 0xBA, counter, command, payload, 0x2A, 0xCA, 0xFE).map { it.toByte() }

    @Test
    fun nmeaReceiverFillsTheScreenAndMocksTheFix() {
        val socket = gpsReceiver()
        connected("Garmin GLO 2")
        // Without a GGA's HDOP the fix has no accuracy and is held back.
        socket.send(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K"))
        until("VTG on screen") { text(R.id.speed) == "10.20 km/h" }
        assertEquals(null, lastFix("gps"))
        // HDOP 1.5 is expected to give accuracy 6.0, and 4807.038 reads as 48 + 7.038/60 =
        // 48.1173.
        socket.send(nmea("GPGGA,123519,4807.038,N,01131.000,E,2,08,1.5,545.4,M,46.9,M,3.5,0120"))
        until("GGA on screen") { text(R.id.altitude) == "545.40 m" }
        assertEquals(listOf("48.117300", "11.516667", "1.5", "8", "DGPS fix", "3.50 s", "120", "46.90 m"),
            listOf(R.id.latitude, R.id.longitude, R.id.hdop, R.id.numSatellites, R.id.gpsQuality, R.id.dgpsAge, R.id.dgpsStation, R.id.geoidalSeparation).map(::text))
        assertTrue(text(R.id.time).contains("12:35:19"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dgpsAgeField).visibility)
        assertEquals("48.117300, 11.516667", notification().contentText)
        // The same fix is expected in both the gps and fused providers.
        for (provider in listOf("gps", "fused")) fix(provider).run {
            assertEquals(listOf(48.1173, 11.516667, 545.4, 6.0), listOf(latitude, longitude, altitude, accuracy.toDouble()).map { Math.round(it * 1e6) / 1e6 })
        }

        // The middle GGA's checksum is flipped by XOR with 0xFF, so that sentence is dropped and
        // the altitude stays 545.40 m rather than 999.9. The GLL moves the position and the VTG
        // sets speed and track.
        socket.send(nmea("GPGLL,4916.45,N,12311.12,W,225444,A,"),
            nmea("GPGGA,123520,4807.038,N,01131.000,E,1,08,1.5,999.9,M,46.9,M,,").let { it.dropLast(2) + "%02X".format(it.takeLast(2).toInt(16) xor 0xFF) },
            nmea("GPVTG,054.7,T,034.4,M,005.5,N,036.0,K"))
        until("VTG on screen") { text(R.id.speed) == "36.00 km/h" }
        assertEquals(listOf("49.274167", "-123.185333", "54.70°", "34.40°", "545.40 m"),
            listOf(R.id.latitude, R.id.longitude, R.id.trackTrue, R.id.trackMagnetic, R.id.altitude).map(::text))
        // The fix joins GLL's position with the last good GGA's altitude. 36 km/h becomes 10 m/s,
        // and the true track 54.7 becomes the bearing.
        fix("gps").run {
            assertEquals(listOf(49.274167, -123.185333, 545.4), listOf(latitude, longitude, altitude).map { Math.round(it * 1e6) / 1e6 })
            assertEquals(10.0, speed.toDouble(), 1e-3)
            assertEquals(54.7, bearing.toDouble(), 1e-3)
        }
        // A GGA without DGPS age and station hides the station row.
        socket.send(nmea("GPGGA,123521,4807.038,N,01131.000,E,1,07,1.5,545.4,M,46.9,M,,"))
        until("GGA without DGPS") { text(R.id.numSatellites) == "7" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dgpsStationField).visibility)
    }

    @Test
    fun uwisReceiverMocksOwnDivingDataAndBroadcastsEverything() {
        val (gatt, tx) = uwisDevice()
        // During setup the service is expected to have written ENABLE_NOTIFICATION_VALUE to TX's
        // CCCD.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.toList(), tx.getDescriptor(CCCD).value.toList())
        gatt.notify(tx, divingFrame(type = 1))
        until("diving data on screen") { text(R.id.name) == "DIVER1" }
        assertEquals(listOf("60.000000", "24.500000", "12.50 m", "20.00 bar", "20.00°C"),
            listOf(R.id.latitude, R.id.longitude, R.id.depth, R.id.canisterPressure, R.id.temperature).map(::text))
        assertEquals("60.000000, 24.500000", notification().contentText)
        // A type-1 record is the diver's own, and its fix altitude is the depth negated, so 12.5 m
        // gives -12.5.
        assertEquals(listOf(60.0, 24.5, -12.5), fix("fused").run { listOf(latitude, longitude, altitude) })
        broadcasts("com.galbetro.uwis.DIVING_DATA").single().run {
            assertEquals(listOf(60.0, 12.5, 20.0), listOf(getDoubleExtra("latitude", 0.0), getDoubleExtra("depth", 0.0), getDoubleExtra("canisterPressure", 0.0)))
            assertEquals(listOf(1, 5, 2, 1), listOf("type", "id", "group", "visibility").map { getIntExtra(it, -1) })
            assertEquals("DIVER1", getStringExtra("name"))
        }

        // A type-3 record with depth 3000 is still broadcast. It leaves the screen and the fix at
        // 12.5 m.
        gatt.notify(tx, divingFrame(type = 3, depth = 3000))
        gatt.notify(tx, alarmFrame(alarmId = 4))
        until("alarm broadcast") { broadcasts("com.galbetro.uwis.ALARM").isNotEmpty() }
        assertEquals(2, broadcasts("com.galbetro.uwis.DIVING_DATA").size)
        assertEquals("12.50 m", text(R.id.depth))
        assertEquals(-12.5, fix("gps").altitude, 0.0)
        broadcasts("com.galbetro.uwis.ALARM").single().run {
            // The type byte 0xC8 is read as signed, giving -56.
            assertEquals(listOf(4, -56, 2, 9), listOf("alarmId", "type", "priority", "diverId").map { getIntExtra(it, -1) })
            assertTrue(getBooleanExtra("ackRequested", false))
            assertEquals("ALARM1", getStringExtra("name"))
        }
    }

    @Test
    fun uwisAlarmCommandsFromOtherApps() {
        val (gatt, tx) = uwisDevice()
        // Sends a command action to the app as another app would, then idles so the receiver runs
        // and writes to the GATT link.
        fun request(action: String, alarmId: Int? = null) {
            Phone.app.sendBroadcast(Intent("com.galbetro.uwis.$action").apply { alarmId?.let { putExtra("alarmId", it) } })
            Phone.idle()
        }
        request("ALARM_ACK", 4)
        // The counter in the written commands goes up by one per write: 0 to 3 for these requests,
        // then 4 for the write that answers the description frame.
        assertEquals(command(0, 0x40, 4), gatt.written())
        request("ALARM_REQUEST", 5)
        assertEquals(command(1, 0x41, 5), gatt.written())
        request("PREVIOUS_ALARM_LIST", 6)
        assertEquals(command(2, 0xA1, 6), gatt.written())
        request("ALARM_LIST")
        // ALARM_LIST without an alarmId writes payload 0 and at once broadcasts an empty JSON
        // list.
        assertEquals(command(3, 0xA0, 0), gatt.written())
        assertEquals("[]", broadcasts("com.galbetro.uwis.LIST_READY").single().getStringExtra("json"))

        // For a description of alarm 4 the service writes 0xA1 with that id. A following 0xA2
        // frame broadcasts the list with the description added.
        gatt.notify(tx, descriptionFrame(4, "AIR   "))
        until("description answered") { gatt.written() == command(4, 0xA1, 4) }
        gatt.notify(tx, frame(0xA2, 8))
        until("list ready") { broadcasts("com.galbetro.uwis.LIST_READY").size == 2 }
        assertTrue(broadcasts("com.galbetro.uwis.LIST_READY")[1].getStringExtra("json")!!.contains("\"alarmId\":4,\"name\":\"AIR   \",\"description\":\"Low air in canister \""))

        // A new ALARM_LIST starts the list over, so its result holds alarm 5 but not 4. The count
        // of 4 is the immediate empty list from each request plus each 0xA2 answer.
        request("ALARM_LIST")
        gatt.notify(tx, descriptionFrame(5, "DEPTH "))
        gatt.notify(tx, frame(0xA2, 8))
        until("new list ready") { broadcasts("com.galbetro.uwis.LIST_READY").size == 4 }
        val json = broadcasts("com.galbetro.uwis.LIST_READY")[3].getStringExtra("json")!!
        assertTrue(json.contains("\"alarmId\":5") && !json.contains("\"alarmId\":4"))
    }

    @Test
    fun connectionStatusFollowsTheLinkAndRetries() {
        val socket = gpsReceiver(blockConnect = true)
        // While connect is blocked, the status and the notification title both read connecting.
        assertEquals(activity.getString(R.string.connecting_to_device, "Garmin GLO 2"), status())
        assertEquals(status(), notification().contentTitle)
        shadowOf(socket).unblockConnect()
        connected("Garmin GLO 2")
        assertEquals(status(), notification().contentTitle)

        // The link drops; attempts on the closed socket fail until the radio hands out a new one.
        val device = Phone.adapter.getRemoteDevice("00:00:00:00:00:04")
        shadowOf(newSocket(device)).blockConnect()
        // Dropping the ACL link toasts connection lost and switches the status to reconnecting.
        Phone.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
        assertEquals(activity.getString(R.string.connection_lost, "Garmin GLO 2"), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.reconnecting_to_device, "Garmin GLO 2"), status())
        until("failed attempts retried") { ShadowToast.shownToastCount() >= 4 }
        // A fresh, unblocked socket lets the next attempt connect, which toasts reconnected.
        newSocket(device)
        connected("Garmin GLO 2")
        assertEquals(activity.getString(R.string.reconnected, "Garmin GLO 2"), ShadowToast.getTextOfLatestToast())
    }

    /** LEGACY runs a post to the main looper at once, before the GATT callback's next line. */
    @Test @LooperMode(LooperMode.Mode.LEGACY)
    fun uwisConnectedWhenTheMainThreadRunsFirst() {
        uwisDevice()
    }

    @Test
    fun uwisReconnectIsNotCutShortByTheEarlierAttemptsTimeout() {
        val device = uwisDevice().first.device
        val start = System.currentTimeMillis()
        Thread.sleep(2000)
        Phone.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
        // Past the first attempt's 5 s timeout, before the reconnect's own: no third attempt yet.
        Thread.sleep(start + 5600 - System.currentTimeMillis())
        Phone.idle()
        // Two links means the first attempt and the reconnect; a third would mean the first
        // attempt's timeout had cut the reconnect short.
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
        service.onDestroy()
    }

    @Test
    fun leavingStopsTheServiceAndTheNavigatorOpensThePreferredApp() {
        gpsReceiver()
        // The disconnect button stops the service and finishes the screen.
        activity.findViewById<View>(R.id.disconnect_button).performClick()
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)

        // When built without a device extra, the screen needs two back presses to leave. The first
        // only toasts a confirmation, and the second finishes it and stops the service.
        activity = Robolectric.buildActivity(ReceiveActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.confirm_back), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)

        // Builds a fresh screen on each call and keeps it in activity so its started intents can
        // be read.
        val button = { Robolectric.buildActivity(ReceiveActivity::class.java).setup().get().also { activity = it }.findViewById<View>(R.id.launch_navigator_button) }
        assertEquals(View.GONE, button().visibility)
        // Launcher entries pile up across the loop, and each round expects the app just added to
        // open. The expected preference is therefore uwisId over milProId over techRecId.
        for (app in listOf(ReceiveActivity.techRecId, ReceiveActivity.milProId, ReceiveActivity.uwisId)) {
            shadowOf(Phone.app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "$app.Main" } })
            button().run { assertEquals(View.VISIBLE, visibility); performClick() }
            assertEquals(app, shadowOf(activity).nextStartedActivity.component!!.packageName)
        }
    }
}
