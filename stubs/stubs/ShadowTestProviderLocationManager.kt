// Stand-in for the phone's location service test providers: Robolectric's ShadowLocationManager
// keeps none, so this subclass hands addTestProvider / setTestProviderEnabled /
// setTestProviderLocation / removeTestProvider on to the provider entries and simulateLocation of
// that shadow, and getLastKnownLocation shows the mocked fix. Registered in robolectric.properties.
package stubs

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@Implements(LocationManager::class)
class ShadowTestProviderLocationManager : ShadowLocationManager() {
    @Implementation
    protected fun addTestProvider(
        name: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
        hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean,
        supportsBearing: Boolean, powerRequirement: Int, accuracy: Int
    ) {
        setProviderProperties(name, ProviderProperties(requiresNetwork, requiresSatellite, requiresCell,
            hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy))
    }

    @Implementation
    protected fun setTestProviderEnabled(name: String, enabled: Boolean) = setProviderEnabled(name, enabled)

    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) = simulateLocation(name, location)

    @Implementation
    protected fun removeTestProvider(name: String) = removeProvider(name)
}
