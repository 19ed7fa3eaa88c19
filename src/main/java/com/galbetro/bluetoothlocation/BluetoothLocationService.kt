/*
 * Foreground service that connects to one Bluetooth device, reads location data from it on a
 * background thread, passes each fix to the mocker and shows it in a notification. onStartCommand
 * picks the device from the intent or from the stored address, chooses a GATT connection for UWIS
 * devices or a socket connection otherwise, and starts connecting. connectionListener then updates
 * the status, starts the reader thread and the mocker on each connect, and reconnects while
 * receiving is true. The UWIS path also forwards received data and alarm requests as broadcasts,
 * and bound clients get status and messages through Listener via LocalBinder.
 */
package com.galbetro.bluetoothlocation

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread

/**
 * Falls back to the hardware address when name is null, so status texts always have a label.
 */
internal val BluetoothDevice.nameOrAddress: String
    get() = name ?: address

class BluetoothLocationService : Service() {
    private var currentToast: Toast? = null

    /**
     * Public so a bound client can show the current status, since onStatusChanged only reports
     * later changes.
     */
    lateinit var lastStatus: String
        private set

    /**
     * onNmeaReceived and onUwisReceived are called on the reader thread, not on the main thread.
     */
    var listener: Listener? = null

    private lateinit var reader: Thread
    private lateinit var contentIntent: PendingIntent
    private lateinit var mocker: LocationMocker
    /**
     * Guards onStartCommand so repeated start requests do not open a second connection.
     */
    private var started = false
    /**
     * True from the first successful connect until onDestroy; while it is true the reader loops
     * run and a lost or failed connection is retried.
     */
    private var receiving = false
    private lateinit var btConnection: BluetoothConnection
    private val alarmList = UWISAlarmList()
    /**
     * Turns app broadcasts into commands for the UWIS device; it is registered only once a UWIS
     * connection connects, so the casts of btConnection hold when it fires.
     */
    private val uwisAlarmReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when(intent.action) {
                "com.galbetro.uwis.ALARM_ACK",
                "com.galbetro.uwis.ALARM_DESCRIPTION",
                "com.galbetro.uwis.ALARM_LIST",
                "com.galbetro.uwis.ALARM_REQUEST",
                "com.galbetro.uwis.PREVIOUS_ALARM_LIST" -> {
                    // -1 marks a broadcast without an alarm id; such requests go to the list
                    // branch below.
                    val alarmId = intent.getIntExtra("alarmId", -1)
                    // With an id, ALARM_ACK and ALARM_REQUEST map to their own commands and every
                    // other action sends a description request; the id is cut to one byte, e.g.
                    // 300 becomes 44.
                    if (alarmId != -1) {
                        // Frame command bytes sent to the UWIS device
                        val msgType = when(intent.action) {
                            "com.galbetro.uwis.ALARM_ACK" -> UWISData.ALLECO_ALARM_ACK
                            "com.galbetro.uwis.ALARM_REQUEST" -> UWISData.ALLECO_ALARM_REQUEST
                            else -> UWISData.ALLECO_ALARM_DESCRIPTION
                        }
                        (btConnection as BluetoothUwisConnection).sendFrame(msgType, alarmId.toByte())
                    } else {
                        // Without an id only ALARM_LIST acts: it asks the device for a new list,
                        // marks the request pending and at once broadcasts the list held so far.
                        when(intent.action) {
                            "com.galbetro.uwis.ALARM_LIST" -> {
                                (btConnection as BluetoothUwisConnection).sendSimpleFrame(UWISData.ALLECO_ALARM_LIST_REQUEST)
                                alarmList.newListRequested = true
                                sendBroadcast(alarmList.list)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * receiving tells a first connect from a reconnect here, and decides whether failures and
     * disconnects are retried.
     */
    private val connectionListener = object : BluetoothConnection.ConnectionListener {
        override fun onConnecting(device: BluetoothDevice) {
            val statusId = if (receiving) R.string.reconnecting_to_device else R.string.connecting_to_device
            if (receiving) {
                showToast(getString(R.string.connection_lost, device.nameOrAddress))
            }
            // Ongoing while connecting, so the notification cannot be swiped away.
            setStatus(getString(statusId, device.nameOrAddress), R.drawable.ic_disconnected, true)
        }

        override fun onConnected(device: BluetoothDevice) {
            setStatus(getString(R.string.connected_to_device, device.nameOrAddress), R.drawable.ic_connected)
            if (receiving) {
                showToast(getString(R.string.reconnected, device.nameOrAddress))
            }
            // Set before starting the reader, whose loop exits at once while receiving is false.
            receiving = true
            // A Thread can be started only once, so each connection gets a new reader.
            reader = createReader()
            reader.start()
            // Alarm broadcasts are accepted only for UWIS connections, because the receiver casts
            // btConnection to BluetoothUwisConnection.
            if (btConnection is BluetoothUwisConnection) {
                val alarmListFilter = IntentFilter().apply {
                    addAction("com.galbetro.uwis.ALARM_ACK")
                    addAction("com.galbetro.uwis.ALARM_REQUEST")
                    addAction("com.galbetro.uwis.ALARM_LIST")
                    addAction("com.galbetro.uwis.PREVIOUS_ALARM_LIST")
                }
                registerReceiver(uwisAlarmReceiver, alarmListFilter)
            }
            // The mocker runs only while connected; onDisconnected stops it.
            mocker.start()
        }

        override fun onDisconnected(device: BluetoothDevice) {
            // notify = false reports the status to the listener but leaves the notification alone;
            // the next connect attempt replaces it.
            setStatus(
                getString(R.string.disconnected_from_device, device.nameOrAddress),
                R.drawable.ic_disconnected,
                notify = false
            )
            // While receiving, a lost link is retried with the same device; onDestroy clears
            // receiving first, so its close() ends here without reconnecting.
            if (receiving) {
                btConnection.connect(device)
            }
            mocker.stop()
        }

        override fun onConnectionFailed(device: BluetoothDevice) {
            // Failures before the first successful connect are dropped: the status stays at
            // connecting and no retry is made.
            if (!receiving) {
                return
            }
            setStatus(
                getString(R.string.error_connecting, device.nameOrAddress),
                R.drawable.ic_disconnected
            )
            // Retries right away, with no delay between attempts.
            btConnection.connect(device)
        }
    }
    private val deviceStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // isConnected is checked before device because the device getter throws when not
            // connected; close() then triggers onDisconnected, which reconnects while receiving.
            if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED
                && btConnection.isConnected
                && device == btConnection.device
            ) {
                btConnection.close()
            }
        }
    }

    private val notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val TAG = "VMERCON/BLS"
    }

    /**
     * Each bind gets a new LocalBinder, and every one returns this same service instance.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return LocalBinder()
    }

    /**
     * Empty notification so startForeground can run before the device and contentIntent are known;
     * later notifications under NOTIFICATION_ID replace it.
     */
    private fun getDummyNotification(): Notification {
        return Notification.Builder(this).build()
    }

    /**
     * Cancels the previous toast so messages from quick reconnects do not queue up.
     */
    private fun showToast(msg: String, length: Int = Toast.LENGTH_SHORT) {
        currentToast?.cancel()
        currentToast = Toast.makeText(this, msg, length)
        currentToast?.show()
    }

    /**
     * Uses the lateinit contentIntent, so it must not run before onStartCommand has set it.
     */
    private fun statusNotification(
        status: String,
        icon: Int,
        ongoing: Boolean = false
    ): Notification {
        val builder = Notification.Builder(this)
            .setSmallIcon(icon)
            .setContentTitle(status)
            .setOngoing(ongoing)
            .setShowWhen(true)
        return builder.setContentIntent(contentIntent).build()
    }

    private fun buildFixNotification(body: String): Notification {
        // Reads device only when connected because its getter throws otherwise; the reader can
        // still be running after the link dropped.
        val device = if (btConnection.isConnected) btConnection.device.nameOrAddress else getString(R.string.disconnected_device)
        val builder = Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_receiving)
            .setContentTitle(getString(R.string.receiving_location, device))
            .setContentText(body)
            .setOngoing(true)
            .setShowWhen(true)
        return builder.setContentIntent(contentIntent).build()
    }

    private fun fixNotification(msg: GGAMessage): Notification {
        // A GGA sentence without a position has a null latitude or longitude; the notification
        // then shows the waiting text.
        val locationStr = if (msg.latitude == null || msg.longitude == null) {
            getString(R.string.waiting_for_location_fix)
        }
        else {
            getString(R.string.location_format, msg.latitude, msg.longitude)
        }
        return buildFixNotification(locationStr)
    }

    private fun fixNotification(msg: UWISDivingData): Notification {
        val locationStr = if (msg.hasLocation) {
            getString(R.string.location_format, msg.latitude, msg.longitude)
        } else {
            getString(R.string.waiting_for_location_fix)
        }
        return buildFixNotification(locationStr)
    }

    /**
     * notify = false updates lastStatus and the listener but keeps the current notification.
     */
    private fun setStatus(status: String, icon: Int, ongoing: Boolean = false, notify: Boolean = true) {
        lastStatus = status
        listener?.onStatusChanged(status)
        if (notify) {
            notificationManager.notify(NOTIFICATION_ID, statusNotification(status, icon, ongoing))
        }
    }

    /**
     * Picks the loop by connection type; both threads are built unstarted so onConnected decides
     * when they run.
     */
    private fun createReader(): Thread {
        return when (val conn = btConnection) {
            is BluetoothUwisConnection -> thread(start = false) {
                while (receiving) {
                    // take() blocks until the GATT callback queues data, so receiving is checked
                    // again only after each item arrives.
                    val data = conn.queue.take()
                    when(data) {
                        is UWISDivingData -> {
                            // Only data with isSelf set moves the mocked location and the
                            // notification; the rest is only broadcast.
                            if (data.isSelf) {
                                mocker.setLocation(data.location)
                                notificationManager.notify(NOTIFICATION_ID, fixNotification(data))
                            }
                            sendBroadcast(data.intent)
                        }
                        is UWISAlarm -> sendBroadcast(data.getIntent())
                        is UWISAlarmDescription -> {
                            // Stores the description, then sends a description frame for the same
                            // alarm id back to the device.
                            alarmList.addAlarmToList(data)
                            conn.sendFrame(UWISData.ALLECO_ALARM_DESCRIPTION, data.alarmId.toByte())
                        }
                        is UWISListReady -> sendBroadcast(alarmList.list)
                    }

                    // Every item, of any type, also goes to the bound listener on this reader
                    // thread.
                    listener?.onUwisReceived(data)
                }
            }
            is BluetoothSocketConnection -> thread(start = false) {
                val r = BufferedReader(InputStreamReader(conn.inputStream))
                while (receiving) {
                    // Stop reading once the socket fails or is closed.
                    val line = try { r.readLine() } catch (e: Throwable) { break }
                    // Lines that NMEAMessage.parse rejects are skipped.
                    val nmea = NMEAMessage.parse(line) ?: continue
                    mocker.setLocationFromNMEAMessage(nmea)
                    // Only GGA messages refresh the notification, whose text shows latitude and
                    // longitude from them.
                    if (nmea is GGAMessage) {
                        notificationManager.notify(NOTIFICATION_ID, fixNotification(nmea))
                    }
                    listener?.onNmeaReceived(nmea)
                }
            }
            else -> TODO("reader not implemented")
        }
    }

    /**
     * A tap on the notification opens ReceiveActivity for this device with its parent activities
     * on the back stack; FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
     * with request code 0.
     */
    private fun createBackStack(device: BluetoothDevice): PendingIntent {
        val resultIntent =
            Intent(this, ReceiveActivity::class.java).putExtra("device", device)
        return TaskStackBuilder.create(this).addParentStack(ReceiveActivity::class.java)
            .addNextIntent(resultIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private val preferences get() = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE)
    private val btAdapter get() = BluetoothAdapter.getDefaultAdapter()

    private fun setPreference(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    private fun getPreference(key: String): String? {
        return preferences.getString(key, null)
    }

    /**
     * Address stored by onStartCommand, used when the system restarts the sticky service with a
     * null intent.
     */
    private fun lastDevice(): BluetoothDevice? {
        val address = getPreference("device") ?: return null
        return btAdapter.getRemoteDevice(address)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            // Goes to the foreground before any other work; the status notification later replaces
            // this one under the same id.
            startForeground(NOTIFICATION_ID, getDummyNotification())
            // A null intent comes from a sticky restart, so the stored address is used; an intent
            // without a device extra also ends in the exception.
            val device = (if (intent != null) intent.getParcelableExtra<BluetoothDevice>("device") else lastDevice())
                ?: throw IllegalStateException("Trying to start without intent or stored device")
            // Stored so a later sticky restart reconnects to the same device.
            setPreference("device", device.address)
            contentIntent = createBackStack(device)
            // The GATT connection needs this service as its Context, while the socket connection
            // needs only the listener.
            btConnection = if (device.isUwis()) {
                BluetoothUwisConnection(connectionListener, this)
            } else {
                BluetoothSocketConnection(connectionListener)
            }
            btConnection.connect(device)
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        lastStatus = getString(R.string.placeholder)
        mocker = LocationMocker(this)
        // Registered for the whole service lifetime, unlike uwisAlarmReceiver, which is registered
        // on each UWIS connect.
        registerReceiver(deviceStateReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receivers may not be registered.
        try {
            unregisterReceiver(uwisAlarmReceiver)
        } catch (e: IllegalArgumentException) {}
        // Cleared before close() so onDisconnected does not reconnect and the reader loops stop.
        receiving = false
        try {
            unregisterReceiver(deviceStateReceiver)
        } catch (e: IllegalArgumentException) {}
        btConnection.close()
        // Removes the status and fix notifications.
        notificationManager.cancelAll()
        stopForeground(true)
    }

    interface Listener {
        fun onStatusChanged(status: String)

        fun onNmeaReceived(msg: NMEAMessage)

        fun onUwisReceived(data: UWISData)
    }

    /**
     * Lets a client in the same process get the service object directly, so it can set listener
     * and read lastStatus.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLocationService
            get() = this@BluetoothLocationService
    }
}
