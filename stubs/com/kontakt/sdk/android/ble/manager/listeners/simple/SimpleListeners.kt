// Stand-in for the Kontakt.io SDK's scan listeners, whose methods do nothing unless overridden.
package com.kontakt.sdk.android.ble.manager.listeners.simple

import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace
import com.kontakt.sdk.android.common.profile.ISecureProfile

open class SimpleEddystoneListener {
    open fun onEddystonesUpdated(eddystones: MutableList<IEddystoneDevice>?, namespace: IEddystoneNamespace?) {}
}

open class SimpleSecureProfileListener {
    open fun onProfilesUpdated(profiles: List<ISecureProfile>) {}
}
