// Stand-in for the Kontakt.io SDK's profiles: plain holders of what a scan reads.
package com.kontakt.sdk.android.common.profile

class IEddystoneNamespace(val identifier: String, val namespace: String)

class IEddystoneDevice(
    val uniqueId: String?,
    val address: String,
    val namespace: String,
    val instanceId: String,
    val rssi: Int,
    val name: String?
)

class ISecureProfile(val uniqueId: String?, val macAddress: String, val name: String?)
