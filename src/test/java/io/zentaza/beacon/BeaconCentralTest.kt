/*
 * Drives the central under Robolectric against devices set through ProximityManager.inRange, then
 * counts delegate callbacks. Time on the main looper moves only when a test idles it, so a report
 * appears only once its interval has elapsed. Each test grants permissions, then calls start,
 * stop, the active and inactive hooks, or sends Bluetooth and location broadcasts. It then checks
 * with reports() whether zero, one or more scans are running. The tests cover ID fallbacks,
 * namespace filtering, suppression of empty updates, permission gating and guards against starting
 * two scans at once.
 */
package io.zentaza.beacon

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAdapter.STATE_OFF
import android.bluetooth.BluetoothAdapter.STATE_ON
import android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF
import android.bluetooth.BluetoothAdapter.STATE_TURNING_ON
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper

import com.karumi.dexter.DexterActivity
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.ISecureProfile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeaconCentralTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the main looper advances virtual time for the central's timers and the
     * receiver's broadcasts.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Each element is one callback batch, so the list's size counts reports rather than beacons.
     */
    private val beacons = mutableListOf<List<Beacon>>()
    private val devices = mutableListOf<List<Info>>()
    /**
     * A 2.0 interval gives a report every 2000 ms, as the first test shows. No device in range
     * uses the "empty" namespace.
     */
    private val central = BeaconCentral("key", listOf("near", "empty"), 2.0, app, object : BeaconDelegate {
        override fun onDiscoverBeacon(beacons: List<Beacon>) {
            this@BeaconCentralTest.beacons += beacons
        }

        override fun onDiscoverDevices(devices: List<Info>) {
            this@BeaconCentralTest.devices += devices
        }
    })

    init {
        // The in-range devices are held statically, so every test instance sets them again here.
        // The b3 device's "other" namespace is not one the central asks for.
        ProximityManager.inRange(
            listOf(
                IEddystoneDevice("b1", "AA:01", "near", "i1", -60, "one"),
                IEddystoneDevice(null, "AA:02", "near", "i2", -70, null),
                IEddystoneDevice("b3", "AA:03", "other", "i3", -80, "three")
            ),
            listOf(ISecureProfile("p1", "BB:01", "tag"), ISecureProfile(null, "BB:02", null))
        )
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * All five permissions. The third test shows that the first three alone do not let scanning
     * begin.
     */
    private fun grantAll() = grant(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    /**
     * Clears both lists and advances exactly one 2 s interval. The result counts beacon batches: 1
     * means one scan is running, 2 would mean two scans stacked, and 0 means stopped.
     */
    private fun reports(): Int {
        beacons.clear()
        devices.clear()
        looper.idleFor(Duration.ofSeconds(2))
        return beacons.size
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling runs the receiver's onReceive before the caller makes its assertions.
        looper.idle()
    }

    private fun bluetooth(state: Int) =
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    private fun location(enabled: Boolean) {
        // The location manager is updated before the broadcast, so the receiver's fresh read sees
        // the new value.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(enabled)
        broadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    // Plays the user in Dexter's permission dialog.
    private fun answerPermissionDialog(granted: Boolean) {
        // Here start() has launched Dexter's activity, which the test takes from the app's started
        // activities to drive the dialog.
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Grants first, so any permission check that runs when the result arrives already sees the
        // permissions.
        if (granted) grantAll()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per requested permission, all granted or all denied.
        val results = IntArray(request.requestedPermissions.size) { result }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        looper.idle()
    }

    @Test
    fun startReportsTheBeaconsOfTheGivenNamespacesEveryInterval() {
        grantAll()
        central.start()
        // At 1999 ms nothing has been reported; one more millisecond reaches the 2000 ms interval.
        looper.idleFor(Duration.ofMillis(1999))
        assertEquals(0, beacons.size)
        looper.idleFor(Duration.ofMillis(1))

        // start() passed its key to the SDK.
        assertEquals("key", KontaktSDK.apiKey)
        // b2 has no unique ID, so its address "AA:02" is used. b3's namespace "other" is dropped,
        // and "empty" adds no batch, so there is one batch.
        assertEquals(listOf(listOf(Beacon("b1", "near", "i1", -60, "one"), Beacon("AA:02", "near", "i2", -70, null))), beacons)
    }

    @Test
    fun startReportsSecureProfilesButNoEmptyUpdate() {
        grantAll()
        central.start()
        reports()
        // The second profile lacks a unique ID and falls back to its MAC address "BB:02".
        assertEquals(listOf(listOf(Info("p1", "tag"), Info("BB:02", null))), devices)

        // With nothing in range, neither delegate method is called, rather than being called with
        // empty lists.
        ProximityManager.inRange(emptyList(), emptyList())
        assertEquals(0, reports())
        assertEquals(0, devices.size)
    }

    @Test
    fun scansOnlyOnceEveryPermissionOfTheApiLevelIsGranted() {
        // Leaves out BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so start() asks through Dexter's dialog
        // instead of scanning.
        grant(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN)
        central.start()
        answerPermissionDialog(granted = false)
        // Coming back to the foreground after a denial does not start a scan either.
        central.applicationDidBecomeActive()
        assertEquals(0, reports())

        // Asking again and granting now leads to exactly one scan.
        central.start()
        answerPermissionDialog(granted = true)
        assertEquals(1, reports())
    }

    @Test
    fun stopEndsScanningAndLaterChangesDoNotRestartIt() {
        grantAll()
        central.start()
        assertEquals(1, reports())

        central.stop()
        assertEquals(0, reports())
        // After stop(), neither location turning on nor the app becoming active restarts scanning.
        location(true)
        central.applicationDidBecomeActive()
        assertEquals(0, reports())
    }

    @Test
    fun backgroundStopsAndForegroundResumesWithoutStackingScans() {
        grantAll()
        central.start()
        // A second start() adds no second scan; reports() gives 1, not 2.
        central.start()
        assertEquals(1, reports())

        central.applicationDidBecomeInactive()
        assertEquals(0, reports())
        central.applicationDidBecomeActive()
        // Repeated resumes also leave exactly one scan.
        central.applicationDidBecomeActive()
        assertEquals(1, reports())
    }

    @Test
    fun bluetoothBroadcastsStopAndRestartScanningOnlyBetweenStartAndStop() {
        grantAll()
        // Before start(), an adapter turning on starts nothing.
        bluetooth(STATE_ON)
        assertEquals(0, reports())

        central.start()
        // Each non-ON state stops scanning, and STATE_ON restarts it on every pass.
        for (state in listOf(STATE_OFF, STATE_TURNING_ON, STATE_TURNING_OFF)) {
            bluetooth(STATE_ON)
            assertEquals(1, reports())
            bluetooth(state)
            assertEquals(0, reports())
        }

        central.stop()
        // After stop(), adapter broadcasts are ignored.
        bluetooth(STATE_ON)
        assertEquals(0, reports())
    }

    @Test
    fun locationBroadcastsStopAndRestartScanning() {
        grantAll()
        central.start()
        // Location turning off stops scanning, and turning back on resumes a single scan.
        location(false)
        assertEquals(0, reports())
        location(true)
        assertEquals(1, reports())
    }
}
