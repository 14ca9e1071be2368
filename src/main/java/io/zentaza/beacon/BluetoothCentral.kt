/*
 * Turns system broadcasts into delegate calls. The receiver is registered once, in init, for
 * Bluetooth adapter state changes and location provider changes. Because it is not exported, other
 * apps cannot send to it, but system broadcasts still arrive. Adapter changes go to the Bluetooth
 * delegate, and any other action the filter admits goes to the location delegate.
 */
package io.zentaza.beacon

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

class BluetoothCentral(
    context: Context,
    private val bluetoothDelegate: BluetoothStateChangeDelegate,
    private val locationDelegate: BluetoothStateChangeDelegate
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    // An adapter state outside the four enum entries matches nothing and is
                    // dropped. This includes the ERROR default used when the extra is missing.
                    BluetoothState.entries.find { it.adapterState == adapterState }
                        ?.let { bluetoothDelegate.onBluetoothStateChange(it) }
                } else {
                    // Null when there is no location service. Otherwise it is whether location is
                    // on now, read fresh on each broadcast.
                    locationDelegate.onLocationStateChange(
                        locationManager?.let { LocationManagerCompat.isLocationEnabled(it) }
                    )
                }
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
