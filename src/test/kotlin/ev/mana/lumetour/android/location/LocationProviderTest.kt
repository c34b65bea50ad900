/*
 * Checks how LocationProvider gets fixes under Robolectric, with a shadow LocationManager that
 * refuses GPS without the fine grant. currentLocation starts the provider's request on the main
 * dispatcher and drains the main looper so the request is registered. The test then feeds fixes
 * through network, which simulates a network-provider location and drains the looper again so
 * listeners run. The tests cover a coarse-only app being served by the network provider, caching
 * of the last fix, live updates, and switched-off providers.
 */
package ev.mana.lumetour.android.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationProviderTest.GpsWantsFine::class])
class LocationProviderTest {
    /** As the platform does, GPS refuses an app that holds only the coarse grant. */
    @Implements(LocationManager::class)
    class GpsWantsFine : ShadowLocationManager() {
        /**
         * Throws for GPS when fine location is not granted, and lets every other provider through.
         */
        private fun check(provider: String) {
            val app = ApplicationProvider.getApplicationContext<Context>()
            if (provider == LocationManager.GPS_PROVIDER && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("gps needs ACCESS_FINE_LOCATION")
            }
        }

        /**
         * The check runs first, so a coarse-only app gets a SecurityException instead of a cached
         * GPS fix.
         */
        @Implementation
        override fun getLastKnownLocation(provider: String): Location? = check(provider).let { super.getLastKnownLocation(provider) }

        @Implementation
        override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener) {
            check(provider)
            super.requestLocationUpdates(provider, minTime, minDistance, listener)
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val provider = LocationProvider(app)
    /**
     * Returns the Deferred without waiting; a test reads getCompleted only after it has delivered
     * a fix, or when none is expected.
     */
    private fun currentLocation() = CoroutineScope(Dispatchers.Main).async { provider.currentLocation() }.also { shadowOf(Looper.getMainLooper()).idle() }
    private fun network(lat: Double) {
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = 8.0; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun coarseOnlyIsServedByTheNetworkProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val asked = currentLocation()
        network(50.0)
        // With only the coarse grant, the answer must come from the network provider, because GPS
        // would throw.
        assertEquals(50.0 to 8.0, asked.getCompleted())
        // The second call completes with no new fix, from the stored 50.0.
        assertEquals("the network fix is cached", 50.0 to 8.0, currentLocation().getCompleted())

        val updates = mutableListOf<Double>()
        provider.startUpdates { lat, _ -> updates += lat }
        network(50.1)
        // Updates deliver only fixes that come after startUpdates, so the cached 50.0 is not
        // repeated.
        assertEquals(listOf(50.1), updates)
    }

    @Test
    fun locationSwitchedOffGivesNoFixInsteadOfWaiting() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, the call completes at once with null instead of waiting for a
        // fix.
        assertNull(currentLocation().getCompleted())
    }
}
