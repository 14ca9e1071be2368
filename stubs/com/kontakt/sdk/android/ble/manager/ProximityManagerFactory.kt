// Stand-in for the Kontakt.io SDK's proximity manager factory.
package com.kontakt.sdk.android.ble.manager

import android.content.Context
import com.kontakt.sdk.android.common.KontaktSDK

object ProximityManagerFactory {
    fun create(context: Context): ProximityManager {
        checkNotNull(KontaktSDK.apiKey) { "KontaktSDK.initialize must be called first" }
        return ProximityManager()
    }
}
