/*
 * onStartCommand checks permission and reads the enabled providers. It then either resolves the
 * newest cached fix at once, or calls listen for each live provider. listen and stopListening
 * share the listeners list, and the first fix empties it. resolve geocodes on a background thread
 * and always ends the service with stopSelf. onDestroy removes any listeners still registered.
 */
package com.vellatra.teacher.services

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Finds the device's place: the newest last known location of the enabled providers, or else one fresh
 * update, turned into an address by the Geocoder. It then broadcasts the address to MainActivity
 * (type "address", msg = admin area, locality, sub-locality, latitude, longitude, thoroughfare).
 * Without permission, location or address nothing is sent.
 */
class LocationService : Service() {
    /**
     * Kept so that stopListening can remove updates. It stays null until onStartCommand gets the
     * manager.
     */
    private var locationManager: LocationManager? = null
    /**
     * One entry per provider being waited on. Empty means no wait is running.
     */
    private val listeners = ArrayList<LocationListener>()

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Either fine or coarse permission is enough. Only when both are missing does the service
        // stop.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager = manager
            val providers = manager.getProviders(true)
            // The newest fix by time wins, however old it is. Example: a gps fix at time 1000 and
            // a network fix at time 2000 give the network one.
            val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            // The passive provider only relays fixes that others request, so it is not waited on.
            val live = providers.filter { it != LocationManager.PASSIVE_PROVIDER }
            when {
                last != null -> resolve(last)
                live.isNotEmpty() -> live.forEach { listen(manager, it) }
                else -> stopSelf()
            }
        } catch (e: SecurityException) {
            stopSelf()
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /** Waits for one fix from the provider; the first fix of any provider ends all waiting. */
    private fun listen(manager: LocationManager, provider: String) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // All callbacks run on the main looper. So a second provider's fix that arrives
                // after the first has cleared the list is ignored.
                if (listeners.isEmpty()) return
                // Updates are removed first, so no further fixes reach resolve.
                stopListening()
                resolve(location)
            }
        }
        listeners.add(listener)
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    private fun stopListening() {
        listeners.forEach { locationManager?.removeUpdates(it) }
        listeners.clear()
    }

    private fun resolve(location: Location) {
        if (!Geocoder.isPresent()) {
            stopSelf()
            return
        }
        // getFromLocation can block on the network, so it runs off the main thread.
        Thread {
            val address = try {
                Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            // City falls back to subAdminArea. With neither present, nothing is broadcast.
            val city = address?.locality ?: address?.subAdminArea ?: ""
            if (address != null && city.isNotEmpty()) {
                val intent = Intent("android.intent.action.MY_NOTIFICATION_BROADCAST")
                // Limits delivery to receivers inside this app.
                intent.setPackage(packageName)
                intent.putExtra("type", "address")
                intent.putExtra("msg", arrayOf(address.adminArea ?: "", city, address.subLocality ?: "",
                        location.latitude.toString(), location.longitude.toString(), address.thoroughfare ?: ""))
                sendBroadcast(intent)
            }
            stopSelf()
        }.start()
    }

    override fun onDestroy() {
        stopListening()
        super.onDestroy()
    }
}
