/*
 * Shows the central in use. The example builds a central for two namespaces with a printing
 * delegate, grants permissions, puts two beacons and one tag in range, and scans for one interval.
 * start() must come after the permission grant, or a permission dialog opens instead of a scan.
 * stop() ends the scan afterwards.
 */
package io.zentaza.beacon

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Looper

import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.ISecureProfile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeaconExample {
    @Test
    fun findBeacons() {
        val app = RuntimeEnvironment.getApplication()
        // An interval of 1.0 gives one report per second, as a 2.0 interval gives one every 2000
        // ms in the tests.
        val central = BeaconCentral("my-api-key", listOf("kitchen", "hall"), 1.0, app,
            object : BeaconDelegate {
                override fun onDiscoverBeacon(beacons: List<Beacon>) = beacons.forEach { println(it) }

                override fun onDiscoverDevices(devices: List<Info>) = devices.forEach { println(it) }
            })

        // The host's part: the user grants the permissions, and the stand-in's radio sees these devices.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        ProximityManager.inRange(
            listOf(
                IEddystoneDevice("k1", "C4:01", "kitchen", "i1", -58, "Kettle"),
                IEddystoneDevice(null, "C4:02", "hall", "i2", -71, null)
            ),
            listOf(ISecureProfile("tag", "D0:01", "Keys"))
        )

        central.start()
        // One second is one update interval. The delegate prints both beacons, the hall one under
        // its address C4:02, and the Keys tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Stopping ends scanning, so no later report is queued.
        central.stop()
    }
}
