package ev.mana.lumetour.android.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper around LocationManager with permission handling. A missing permission
 * simply yields null / no updates, no crash.
 */
class LocationProvider(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Looked up lazily, so calls that return early for missing permission never touch the system
     * service.
     */
    private val lm by lazy { appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * Either grant counts, so coarse-only permission still passes every check below.
     */
    val hasPermission: Boolean
        get() = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Most recent known fix (non-blocking), or null. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(): Pair<Double, Double>? {
        if (!hasPermission) return null
        return try {
            // The newest fix across GPS and network wins. There is no age limit, so the result can
            // be arbitrarily old.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
                .maxByOrNull { it.time }
                ?.let { it.latitude to it.longitude }
        } catch (_: Throwable) { null }
    }

    /**
     * Single best current fix (lastKnown first, else a one-shot request). Returns
     * null if permission is denied.
     */
    suspend fun currentLocation(): Pair<Double, Double>? {
        if (!hasPermission) return null
        // A cached fix, even a stale one, is preferred. A live request is made only when neither
        // provider has one.
        lastKnown()?.let { return it }
        return requestSingle()
    }

    /** One-shot location request; falls back to [lastKnown] if the request cannot be registered. */
    @SuppressLint("MissingPermission")
    private suspend fun requestSingle(): Pair<Double, Double>? =
        suspendCancellableCoroutine { cont ->
            if (!hasPermission) { cont.resume(null); return@suspendCancellableCoroutine }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Unregister on the first fix so this stays a one-shot request.
                    runCatching { lm.removeUpdates(this) }
                    // Guard against resuming twice if another callback arrives first or the
                    // coroutine was cancelled.
                    if (cont.isActive) cont.resume(location.latitude to location.longitude)
                }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            val requested = runCatching {
                // GPS needs the fine grant. A provider that is off never delivers, so none is asked.
                val fine = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val provider = if (fine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
                if (!lm.isProviderEnabled(provider)) return@runCatching false
                @Suppress("DEPRECATION")
                lm.requestLocationUpdates(provider, 0L, 0f, listener)
                true
            }.getOrDefault(false)
            // This falls back to lastKnown, which is usually null here because currentLocation
            // already found nothing cached.
            if (!requested) { cont.resume(lastKnown()); return@suspendCancellableCoroutine }
            // Removes the listener on cancellation so the coroutine doesn't leave it registered.
            cont.invokeOnCancellation { runCatching { lm.removeUpdates(listener) } }
        }

    /**
     * Continuous updates; call [stopUpdates] to remove the listener again.
     * [onUpdate] is invoked per fix.
     */
    private var continuousListener: LocationListener? = null

    @SuppressLint("MissingPermission")
    fun startUpdates(onUpdate: (Double, Double) -> Unit) {
        if (!hasPermission) return
        // Clear any earlier listener first so repeated starts don't stack registrations.
        stopUpdates()
        val listener = LocationListener { loc -> onUpdate(loc.latitude, loc.longitude) }
        // Stored before registering, so stopUpdates can remove it even after a partial
        // registration.
        continuousListener = listener
        // GPS every 2 s or 5 m, plus network every 5 s or 10 m. Both feed one listener, so
        // fixes interleave. If the GPS registration throws, the network one is still made.
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 5f, listener) }
        runCatching {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 10f, listener)
            }
        }
    }

    fun stopUpdates() {
        continuousListener?.let { l -> runCatching { lm.removeUpdates(l) } }
        continuousListener = null
    }
}
