/*
 * Ranges Eddystone beacons in a configured set of namespaces through the Kontakt proximity SDK and
 * passes each non-empty batch of sightings to a BeaconDelegate. The init block sets up the SDK,
 * the ProximityManager and its listeners, then creates a BluetoothCentral that reports Bluetooth
 * and location changes back through this class. start() and stop() flip isStarted and go through a
 * Dexter permission request before connecting or disconnecting the manager. While isStarted is
 * true, state callbacks and the app becoming active restart the scan, and losing a radio or
 * leaving the foreground stops it.
 */
package io.zentaza.beacon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.configuration.ScanPeriod
import com.kontakt.sdk.android.ble.device.EddystoneNamespace
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleSecureProfileListener
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace
import com.kontakt.sdk.android.common.profile.ISecureProfile

class BeaconCentral(
    apiKey: String,
    namespaceIDs: List<String>,
    interval: Double,
    private val applicationContext: Context,
    private val delegate: BeaconDelegate
) :
    BluetoothStateChangeDelegate {

    /**
     * Built once in init, and every connect, scan and disconnect goes through it.
     */
    private val proximityManager: ProximityManager

    /**
     * Assigned last in init, after the proximity manager and its listeners exist.
     */
    private var bluetoothCentral: BluetoothCentral

    /**
     * Set by start() and cleared by stop(). The state callbacks and applicationDidBecomeActive
     * read it, so nothing restarts scanning unless start() was called.
     */
    private var isStarted = false

    init {
        // Runs first so the API key is in place before the factory creates the manager.
        KontaktSDK.initialize(apiKey)
        this.proximityManager = ProximityManagerFactory.create(applicationContext).apply {
            // The interval arrives in seconds and is turned into milliseconds with the fraction
            // dropped, so 0.5 gives 500 and 1.25 gives 1250.
            configuration()
                .monitoringEnabled(false)
                .scanMode(ScanMode.LOW_LATENCY)
                .forceScanConfiguration(ForceScanConfiguration.DISABLED)
                .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)
                .scanPeriod(ScanPeriod.RANGING)
                .deviceUpdateCallbackInterval((interval * 1000).toLong())
            // Each ID string serves as both the identifier and the namespace. An empty list
            // registers no namespaces.
            spaces().eddystoneNamespaces(
                namespaceIDs.map { EddystoneNamespace.Builder().identifier(it).namespace(it).build() }
            )


            setEddystoneListener(object : SimpleEddystoneListener() {
                override fun onEddystonesUpdated(
                    eddystones: MutableList<IEddystoneDevice>?,
                    namespace: IEddystoneNamespace?
                ) {
                    // A null or empty update is dropped, so the delegate never receives an empty
                    // beacon list.
                    if (!eddystones.isNullOrEmpty()) {
                        delegate.onDiscoverBeacon(eddystones.map {
                            // The beacon's id is its uniqueId, or its address when uniqueId is
                            // null.
                            Beacon(
                                it.uniqueId ?: it.address,
                                it.namespace,
                                it.instanceId,
                                it.rssi,
                                it.name
                            )
                        })
                    }
                }
            })

            setSecureProfileListener(object : SimpleSecureProfileListener() {
                override fun onProfilesUpdated(profiles: List<ISecureProfile>) {
                    if (profiles.isNotEmpty()) {
                        // Uses the same fallback as the Eddystone listener: uniqueId, or the MAC
                        // address when uniqueId is null.
                        delegate.onDiscoverDevices(profiles.map { Info(it.uniqueId ?: it.macAddress, it.name) })
                    }
                }
            })
        }

        this.bluetoothCentral = BluetoothCentral(applicationContext, this, this)
    }

    /**
     * Always asks Dexter for the whole set, not only the missing ones. The listener gets true only
     * when a report arrives and every permission in it is granted; a null report counts as false.
     */
    private fun requestPermissionIfNeed(listener: PermissionsResult) {
        // Android 12 and later also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, matching the extra
        // checks in hasPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Dexter.withContext(this.applicationContext)
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        listener.onFinish(report?.areAllPermissionsGranted() == true)
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // Continues the request at once with no explanation shown first. Without
                        // this call the request would wait on the token.
                        token?.continuePermissionRequest()
                    }
                })
                .check()
        } else {
            Dexter.withContext(this.applicationContext)
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        listener.onFinish(report?.areAllPermissionsGranted() == true)
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
        }
    }

    /**
     * Checks without prompting, so the scan helpers can run from callbacks at any time. All three
     * common permissions must be granted on every API level.
     */
    private fun hasPermissions(): Boolean {
        val hasBluetoothPermission =
            ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH) ==
                    PackageManager.PERMISSION_GRANTED

        val hasBluetoothAdminPermission =
            ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH_ADMIN) ==
                    PackageManager.PERMISSION_GRANTED

        val hasFineLocationPermission =
            ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

        val hasCommonPermissions = hasBluetoothPermission && hasBluetoothAdminPermission && hasFineLocationPermission

        // Android 12+ additionally needs the runtime scan and connect permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasBluetoothScanPermission =
                ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH_SCAN) ==
                        PackageManager.PERMISSION_GRANTED

            val hasBluetoothConnectPermission =
                ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED

            return hasCommonPermissions && hasBluetoothScanPermission && hasBluetoothConnectPermission
        }

        return hasCommonPermissions
    }

    private fun startScan() {
        // Does nothing without every permission hasPermissions checks, and skips reconnecting while
        // already connected, so repeated calls never stack scans.
        if (hasPermissions() && !this.proximityManager.isConnected) {
            // Scanning starts only inside the connect callback, once the manager reports it is
            // connected.
            this.proximityManager.connect {
                this.proximityManager.startScanning()
            }
        }
    }

    private fun stopScan() {
        if (hasPermissions() && this.proximityManager.isConnected) {
            // Disconnecting ends scanning as well. The isConnected check makes a second stop do
            // nothing.
            this.proximityManager.disconnect()
        }
    }

    override fun onBluetoothStateChange(state: BluetoothState) {
        // State changes are ignored until start() and after stop(), as is a return to the
        // foreground.
        if (isStarted) {
            if (state === BluetoothState.PoweredOn) {
                startScan()
            } else {
                stopScan()
            }
        }
    }

    /**
     * A null state counts as off, so it stops the scan like false does.
     */
    override fun onLocationStateChange(state: Boolean?) {
        if (isStarted) {
            if (state == true) {
                startScan()
            } else {
                stopScan()
            }
        }
    }

    /**
     * isStarted is set before the permission result arrives. This lets Bluetooth or location
     * callbacks that come while the dialog is open already start the scan once permissions are
     * held.
     */
    fun start() {
        isStarted = true
        requestPermissionIfNeed(
            object : PermissionsResult {
                override fun onFinish(isGranted: Boolean) {
                    if (isGranted) {
                        startScan()
                    }
                }
            }
        )
    }

    /**
     * Clearing isStarted first stops later state callbacks from restarting the scan. The
     * disconnect itself still depends on the permission result.
     */
    fun stop() {
        isStarted = false
        requestPermissionIfNeed(
            object : PermissionsResult {
                override fun onFinish(isGranted: Boolean) {
                    if (isGranted) {
                        stopScan()
                    }
                }
            }
        )
    }

    /**
     * Resumes only after start(), and only if permissions are already held; it never prompts.
     */
    fun applicationDidBecomeActive() {
        Log.i("Beacon Detect", "active")
        if (isStarted) {
            startScan()
        }
    }

    /**
     * Stops whether or not start() was called. isStarted is left unchanged, so becoming active
     * again resumes scanning.
     */
    fun applicationDidBecomeInactive() {
        Log.i("Beacon Detect", "inactive")
        stopScan()
    }

    /**
     * Receives one Boolean from requestPermissionIfNeed: true only when every requested permission
     * was granted.
     */
    interface PermissionsResult {
        fun onFinish(isGranted: Boolean)
    }
}
