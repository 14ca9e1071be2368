/*
 * Names each adapter state constant; the broadcast receiver looks states up by this value.
 */
package io.zentaza.beacon

import android.bluetooth.BluetoothAdapter

enum class BluetoothState(val adapterState: Int) {
    PoweredOff(BluetoothAdapter.STATE_OFF),
    TurningOn(BluetoothAdapter.STATE_TURNING_ON),
    PoweredOn(BluetoothAdapter.STATE_ON),
    TurningOff(BluetoothAdapter.STATE_TURNING_OFF)
}
