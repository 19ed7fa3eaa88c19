/*
 * Publishes positions through Android's mock-location APIs: start registers GPS and fused test
 * providers and enables mock mode, and stop reverses this. NMEA messages are merged field by field
 * into one shared Location. That Location is copied for each provider and published only while
 * running and only once it has accuracy and timestamps.
 */
package com.galbetro.bluetoothlocation

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class LocationMocker(private val context: Context) {
    companion object {
        private const val TAG = "VMERCON/LM"
        /**
         * Multiplied by HDOP to give accuracy in metres; for example, an HDOP of 1.2 gives 4.8.
         */
        private const val BASE_ACCURACY = 4F
        private const val KMH_TO_MS = 0.277778
    }

    private var running = false
    private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Starts with no accuracy and a zero time, so nothing is published until a message or
     * setLocation supplies accuracy.
     */
    private var location = Location("?")

    private fun getLocationManager() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun start() {
        addProvider(LocationManager.GPS_PROVIDER)
        addProvider(LocationManager.FUSED_PROVIDER)
        fusedClient.setMockMode(true)
        running = true
    }

    fun stop() {
        running = false
        fusedClient.setMockMode(false)
        removeProvider(LocationManager.FUSED_PROVIDER)
        removeProvider(LocationManager.GPS_PROVIDER)
    }

    /**
     * Only non-null fields overwrite, so GLL and VTG messages keep the altitude and accuracy from
     * the last GGA; for example, a VTG speed of 36 km/h becomes 10.0 m/s. Both clocks are stamped
     * even when the message sets nothing.
     */
    private fun updateLocation(msg: NMEAMessage) {
        val loc = location
        (msg as? GGAMessage)?.let {
            it.latitude?.let { loc.latitude = it }
            it.longitude?.let { loc.longitude = it }
            it.altitude?.let { loc.altitude = it }
            it.hdop?.let { loc.accuracy = (BASE_ACCURACY * it).toFloat() }
        }
        (msg as? GLLMessage)?.let {
            it.latitude?.let { loc.latitude = it }
            it.longitude?.let { loc.longitude = it }
        }
        (msg as? VTGMessage)?.let {
            it.speedKmh?.let { loc.speed = (it * KMH_TO_MS).toFloat() }
            it.trackTrue?.let { loc.bearing = it.toFloat() }
        }
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        loc.time = System.currentTimeMillis()
    }

    /**
     * Accuracy is set only from GGA HDOP or by setLocation, so GLL and VTG messages alone never
     * make the location publishable.
     */
    private fun isLocationComplete() =
        location.run {
            hasAccuracy() && time > 0L && elapsedRealtimeNanos > 0L
        }

    /**
     * The passed instance itself is kept, so later NMEA updates write into the caller's Location.
     */
    fun setLocation(loc: Location) {
        location = loc
        mockLocation()
    }

    fun setLocationFromNMEAMessage(msg: NMEAMessage) {
        updateLocation(msg)
        mockLocation()
    }

    private fun mockLocation() {
        if (!running || !isLocationComplete()) return
        val loc = location
        // Separate copies are needed because each provider must receive a Location carrying its
        // own provider name.
        val gpsLocation = Location(loc).also { it.provider = LocationManager.GPS_PROVIDER }
        val fusedLocation = Location(loc).also { it.provider = LocationManager.FUSED_PROVIDER }
        getLocationManager().let { lm ->
            lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, gpsLocation)
            lm.setTestProviderLocation(LocationManager.FUSED_PROVIDER, fusedLocation)
        }
        fusedClient.setMockLocation(fusedLocation)
    }

    private fun addProvider(name: String) {
        getLocationManager().let { lm ->
            if (lm.getProvider(name) != null) {
                try {
                    lm.removeTestProvider(name)
                } catch (_: Exception) {
                }
            }
            lm.addTestProvider(
                name,
                false,
                true,
                false,
                false,
                true,
                true,
                true,
                Criteria.POWER_HIGH,
                Criteria.ACCURACY_FINE
            )
            lm.setTestProviderEnabled(name, true)
        }
    }

    private fun removeProvider(name: String) {
        getLocationManager().let { lm ->
            lm.setTestProviderEnabled(name, false)
            if (lm.getProvider(name) != null) {
                try {
                    lm.removeTestProvider(name)
                } catch (_: Exception) {
                }
            }
        }
    }
}
