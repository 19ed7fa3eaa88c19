/*
 * Arranges Robolectric's host for the app's tests. It switches Bluetooth, the location permission,
 * mock-location access and Play services, launches the launcher activity, fakes devices and
 * broadcasts, and runs the main looper. All of it lives in Robolectric's shadows, so within one
 * test later calls build on the state left by earlier ones.
 */
package com.galbetro.bluetoothlocation

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper

/** The host's part of the phone, driven through Robolectric's shadows. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Each flag sets its piece only for this call. Play services is installed here but never
     * removed, so a test that wants it gone must delete the package itself.
     */
    fun setUp(bluetooth: Boolean = true, location: Boolean = true, mock: Boolean = true, playServices: Boolean = true) {
        shadowOf(adapter).setEnabled(bluetooth)
        if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), "com.galbetro.connection",
            if (mock) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        if (playServices) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    }

    /** Resolves the launcher activity as a home screen does and starts it. */
    fun launch(): ActivityController<*> {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one launcher activity resolves for the package.
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<android.app.Activity>
        return Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup()
    }

    /**
     * name may be null. service becomes the device's BluetoothClass, built through its Int
     * constructor by reflection, and 0 sets no service bits.
     */
    fun device(address: String, name: String?, bond: Int = BluetoothDevice.BOND_NONE, service: Int = 0): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(bond)
            shadowOf(it).setBluetoothClass(BluetoothClass::class.java.getDeclaredConstructor(Int::class.java).newInstance(service))
        }

    fun broadcast(action: String, device: BluetoothDevice? = null) {
        app.sendBroadcast(Intent(action).apply { device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) } })
        // Idling afterwards lets the registered receivers run before the caller asserts.
        idle()
    }

    /** Creates the service as the system does for the screen that binds it. */
    fun serviceBoundFromReceiveActivity(): BluetoothLocationService {
        // Registers the service's binder for its component, so a later bindService from
        // ReceiveActivity reaches this instance; call this before building that activity.
        val service = Robolectric.buildService(BluetoothLocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLocationService::class.java), service.onBind(null))
        return service
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun until(what: String, condition: () -> Boolean) {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each round. A condition
        // set from another thread therefore gets about five seconds, plus idle time, before the
        // test fails.
        repeat(500) { idle(); if (condition()) return; Thread.sleep(10) }
        fail("timed out waiting for $what")
    }
}
