// STAND-IN for the device's hotspot: Robolectric's WifiManager.startLocalOnlyHotspot never calls back, so
// this shadow plays it: it starts a hotspot with its own SSID and passphrase, reports the reservation to
// the callback on the given handler, and counts the hotspots closed. Used through @Config(shadows = ...).
package com.norrilio.flick.stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class ShadowLocalOnlyHotspot : ShadowWifiManager() {
    @RealObject
    private lateinit var realManager: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val config = SoftApConfiguration.Builder()
            .setSsid("DIRECT-flick-" + UUID.randomUUID().toString().take(4))
            .setPassphrase(UUID.randomUUID().toString().take(12), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        val reservation = WifiManager.LocalOnlyHotspotReservation::class.java
            .getDeclaredConstructor(WifiManager::class.java, SoftApConfiguration::class.java)
            .newInstance(realManager, config)
        started.incrementAndGet()
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(reservation) }
    }

    @Implementation
    protected fun stopLocalOnlyHotspot() {
        closed.incrementAndGet()
    }

    companion object {
        val started = AtomicInteger()
        val closed = AtomicInteger()
    }
}
