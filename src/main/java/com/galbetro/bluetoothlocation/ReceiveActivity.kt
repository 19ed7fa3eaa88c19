/*
 * Shows live position and diving readings from a chosen Bluetooth device, while
 * BluetoothLocationService holds the connection itself. onCreate passes the device extra to the
 * service, then binds and starts it. Once bound, the activity registers as the service's listener
 * and receives status text, NMEA messages and UWIS records. Each update writes only the fields the
 * message carries, so earlier readings stay on screen. The service is stopped by the disconnect
 * button or a second back press, while onDestroy only unbinds.
 */
package com.galbetro.bluetoothlocation

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Implements the service's Listener so the bound service can push status, NMEA and UWIS updates
 * into this screen.
 */
class ReceiveActivity : AppCompatActivity(), BluetoothLocationService.Listener {

    /**
     * Each view property is a getter, so findViewById runs on every access, and it finds nothing
     * before setContentView in onCreate.
     */
    private val status get() = findViewById<TextView>(R.id.status)

    private val disconnectButton get() = findViewById<Button>(R.id.disconnect_button)

    private val launchNavigatorButton get() = findViewById<Button>(R.id.launch_navigator_button)

    /**
     * These rows hold the DGPS age and station, and they are shown only while the GGA fix quality
     * is DGPS_FIX.
     */
    private val dgpsAgeField get() = findViewById<LinearLayout>(R.id.dgpsAgeField)
    private val dgpsStationField get() = findViewById<LinearLayout>(R.id.dgpsStationField)

    private val altitude get() = findViewById<TextView>(R.id.altitude)
    private val dgpsAge get() = findViewById<TextView>(R.id.dgpsAge)
    private val dgpsStation get() = findViewById<TextView>(R.id.dgpsStation)
    private val geoidalSeparation get() = findViewById<TextView>(R.id.geoidalSeparation)
    private val gpsQuality get() = findViewById<TextView>(R.id.gpsQuality)
    private val hdop get() = findViewById<TextView>(R.id.hdop)
    private val latitude get() = findViewById<TextView>(R.id.latitude)
    private val longitude get() = findViewById<TextView>(R.id.longitude)
    private val numSatellites get() = findViewById<TextView>(R.id.numSatellites)
    private val speed get() = findViewById<TextView>(R.id.speed)
    private val time get() = findViewById<TextView>(R.id.time)
    private val trackMagnetic get() = findViewById<TextView>(R.id.trackMagnetic)
    private val trackTrue get() = findViewById<TextView>(R.id.trackTrue)

    private val depth get() = findViewById<TextView>(R.id.depth)
    private val canisterPressure get() = findViewById<TextView>(R.id.canisterPressure)
    private val temperature get() = findViewById<TextView>(R.id.temperature)
    private val name get() = findViewById<TextView>(R.id.name)

    /**
     * Set by the first back press and never reset, so every later back press leaves and
     * disconnects.
     */
    private var backAlreadyPressed: Boolean = false

    /**
     * Null until onServiceConnected, and every use goes through a safe call, so nothing happens
     * before binding completes.
     */
    private var backgroundService: BluetoothLocationService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            // Intentionally left blank.
        }

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast holds only when the service returns its LocalBinder; any other binder
            // throws ClassCastException.
            backgroundService = (binder as BluetoothLocationService.LocalBinder).service

            backgroundService?.apply {
                listener = this@ReceiveActivity

                // Replays the service's last known status at once, so the status view is filled
                // without waiting for the next change.
                onStatusChanged(lastStatus)
            }
        }
    }

    companion object {

        private const val TAG = "VMERCON/RA"

        /**
         * The uWIS app ID.
         */
        const val uwisId = "com.galbetro.navigator.uwis"

        /**
         * The milPro app ID.
         */
        const val milProId = "com.galbetro.navigator.milPro"

        /**
         * The techRec app ID.
         */
        const val techRecId = "com.galbetro.navigator.techRec"

    }

    /**
     * Return the intent to launch Navigator, either uWIS (preferable) or milPro (second-best)
     * or techRec (third-best).
     */
    private val navigatorLaunchIntent get() =
        // uWIS is best.
        packageManager.getLaunchIntentForPackage(uwisId)
            // milPro is second-best.
            ?: packageManager.getLaunchIntentForPackage(milProId)
            // techRec is third-best.
            ?: packageManager.getLaunchIntentForPackage(techRecId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receive)

        // The device comes from the launching intent's "device" extra and is forwarded under the
        // same key to the service.
        val device = intent.getParcelableExtra<BluetoothDevice>("device")
        val serviceIntent = Intent(this, BluetoothLocationService::class.java)
            .putExtra("device", device)

        // Binding gives access to the service object for callbacks, and BIND_ABOVE_CLIENT marks
        // the service as more important than this activity.
        bindService(
            serviceIntent,
            serviceConnection,
            Context.BIND_ABOVE_CLIENT
        )

        // Starting as well as binding keeps the service alive after unbindService in onDestroy,
        // until disconnect stops it.
        startService(serviceIntent)

        disconnectButton.setOnClickListener {
            disconnect()
            finish()
        }

        // The launch intent is looked up again on each click, and if no navigator app resolves,
        // the click does nothing.
        launchNavigatorButton.setOnClickListener {
            navigatorLaunchIntent?.apply {
                startActivity(this)
            }
        }

        // The button is made visible only if one of the three navigator apps resolves; otherwise
        // it keeps the layout's own visibility.
        if (navigatorLaunchIntent != null) {
            launchNavigatorButton.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the listener before unbinding keeps the service from calling back into this
        // destroyed activity.
        backgroundService?.listener = null

        unbindService(serviceConnection)
    }

    override fun onStatusChanged(status: String) {
        this.status.text = status
    }

    /**
     * Views may only be changed on the main thread, so the update is posted with runOnUiThread.
     */
    override fun onNmeaReceived(msg: NMEAMessage) {
        runOnUiThread { update(msg) }
    }

    override fun onUwisReceived(data: UWISData) {
        // We are only interested in data we can associate with ourself.
        if (data is UWISDivingData && data.isSelf) {
            runOnUiThread { update(data) }
        }
    }

    /**
     * NaN marks a missing reading, and those views keep their last value, while time and name are
     * always overwritten. Example: a depth of 12.5 is formatted through unit_value with 12.5 and
     * "m".
     */
    private fun update(data: UWISDivingData) {
        time.set(data.date.toString())

        if (!data.latitude.isNaN()) {
            latitude.set(getString(R.string.coord_format, data.latitude))
        }

        if (!data.longitude.isNaN()) {
            longitude.set(getString(R.string.coord_format, data.longitude))
        }

        if (!data.depth.isNaN()) {
            depth.set(getString(R.string.unit_value, data.depth, "m"))
        }

        if (!data.canisterPressure.isNaN()) {
            canisterPressure.set(getString(R.string.unit_value, data.canisterPressure, "bar"))
        }

        if (!data.temperature.isNaN()) {
            temperature.set(getString(R.string.unit_value_no_space, data.temperature, "°C"))
        }

        name.set(data.name)
    }

    /**
     * GGA fills the fix details, GLL only position and time, and VTG speed and tracks, while other
     * message types are ignored. A null field is skipped, so its view keeps the previous value.
     */
    private fun update(msg: NMEAMessage) {
        if (msg is GGAMessage) {
            msg.altitude?.also {
                altitude.set(getString(R.string.unit_value, it, "m"))
            }

            msg.dgpsAge?.also {
                dgpsAge.set(getString(R.string.unit_value, it, "s"))
            }

            msg.dgpsStation?.also {
                dgpsStation.set(it.toString())
            }

            msg.geoidalSeparation?.also {
                geoidalSeparation.set(getString(R.string.unit_value, it, "m"))
            }

            msg.hdop?.also {
                hdop.set(it.toString())
            }

            msg.latitude?.also {
                latitude.set(getString(R.string.coord_format, it))
            }

            msg.longitude?.also {
                longitude.set(getString(R.string.coord_format, it))
            }

            msg.numSatellites?.also {
                numSatellites.set(it.toString())
            }

            msg.time?.also { time.set(it.toString()) }

            // The when covers every GPSQuality value, so adding one to the enum breaks compilation
            // here until it is mapped.
            msg.gpsQuality?.also {
                gpsQuality.text = when (it) {
                    GPSQuality.NO_FIX -> getString(R.string.no_fix)
                    GPSQuality.GPS_FIX -> getString(R.string.gps_fix)
                    GPSQuality.DGPS_FIX -> getString(R.string.dgps_fix)
                }

                // GONE removes the DGPS rows from the layout entirely whenever the fix is not
                // differential.
                val visibility = if (it == GPSQuality.DGPS_FIX) View.VISIBLE else View.GONE

                dgpsAgeField.visibility = visibility
                dgpsStationField.visibility = visibility
            }
        } else if (msg is GLLMessage) {
            msg.latitude?.also {
                latitude.set(getString(R.string.coord_format, it))
            }

            msg.longitude?.also {
                longitude.set(getString(R.string.coord_format, it))
            }

            msg.time?.also { time.set(it.toString()) }
        } else if (msg is VTGMessage) {
            msg.speedKmh?.also { speed.set(getString(R.string.unit_value, it, "km/h")) }

            msg.trackMagnetic?.also { trackMagnetic.set(getString(R.string.unit_value_no_space, it, "°")) }

            msg.trackTrue?.also { trackTrue.set(getString(R.string.unit_value_no_space, it, "°")) }
        }
    }

    /**
     * The first press only shows the confirmation toast, and the second finishes the activity and
     * stops the service.
     */
    override fun onBackPressed() {
        if (backAlreadyPressed) {
            super.onBackPressed()

            disconnect()
        } else {
            Toast.makeText(this, getString(R.string.confirm_back), Toast.LENGTH_SHORT)
                .show()

            backAlreadyPressed = true
        }
    }

    /**
     * Ends the service's started state; this activity's binding is released separately in
     * onDestroy.
     */
    private fun disconnect() {
        stopService(Intent(this, BluetoothLocationService::class.java))
    }
}

/**
 * Shorthand the update methods use to assign a string to a TextView.
 */
private fun TextView.set(value: String) {
    text = value
}
