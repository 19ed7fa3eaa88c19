// Stand-in for the Play services app on Robolectric's phone: a shadow of GoogleApiAvailability
// that answers from the device's installed packages, SUCCESS when com.google.android.gms is
// installed and SERVICE_MISSING when it is not. Registered for every test in robolectric.properties.
package stubs

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
}
