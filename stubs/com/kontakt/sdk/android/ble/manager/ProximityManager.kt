// Stand-in for the Kontakt.io SDK's proximity manager. With no radio here, inRange() sets the devices
// that every scanning manager reports on the main looper each update interval.
package com.kontakt.sdk.android.ble.manager

import android.os.Handler
import android.os.Looper
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.configuration.ScanPeriod
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleSecureProfileListener
import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace
import com.kontakt.sdk.android.common.profile.ISecureProfile

class ProximityManager {
    // Without a radio, only the update interval changes what the stand-in does.
    inner class Configuration {
        fun monitoringEnabled(enabled: Boolean) = this
        fun scanMode(mode: ScanMode) = this
        fun forceScanConfiguration(configuration: ForceScanConfiguration) = this
        fun activityCheckConfiguration(configuration: ActivityCheckConfiguration) = this
        fun scanPeriod(period: ScanPeriod) = this
        fun deviceUpdateCallbackInterval(millis: Long) = apply { interval = millis }
    }

    inner class Spaces {
        fun eddystoneNamespaces(namespaces: List<IEddystoneNamespace>) = apply { this@ProximityManager.namespaces = namespaces }
    }

    fun interface OnServiceReadyListener {
        fun onServiceReady()
    }

    private var interval = 1000L
    private var namespaces = emptyList<IEddystoneNamespace>()
    private var eddystoneListener: SimpleEddystoneListener? = null
    private var secureProfileListener: SimpleSecureProfileListener? = null
    private val handler = Handler(Looper.getMainLooper())

    var isConnected = false
        private set

    private val report = object : Runnable {
        override fun run() {
            namespaces.forEach { space ->
                eddystoneListener?.onEddystonesUpdated(
                    eddystonesInRange.filter { it.namespace == space.namespace }.toMutableList(), space
                )
            }
            secureProfileListener?.onProfilesUpdated(profilesInRange)
            handler.postDelayed(this, interval)
        }
    }

    fun configuration() = Configuration()

    fun spaces() = Spaces()

    fun setEddystoneListener(listener: SimpleEddystoneListener) {
        eddystoneListener = listener
    }

    fun setSecureProfileListener(listener: SimpleSecureProfileListener) {
        secureProfileListener = listener
    }

    /**
     * Here the manager is connected immediately and the callback runs synchronously. The
     * Kontakt.io SDK instead binds its scanning service and calls onServiceReady later, once the
     * service is connected.
     */
    fun connect(callback: OnServiceReadyListener) {
        isConnected = true
        callback.onServiceReady()
    }

    fun startScanning() {
        if (isConnected) handler.postDelayed(report, interval)
    }

    fun disconnect() {
        isConnected = false
        handler.removeCallbacks(report)
    }

    companion object {
        private var eddystonesInRange = emptyList<IEddystoneDevice>()
        private var profilesInRange = emptyList<ISecureProfile>()

        fun inRange(eddystones: List<IEddystoneDevice>, profiles: List<ISecureProfile>) {
            eddystonesInRange = eddystones
            profilesInRange = profiles
        }
    }
}
