// Stand-in for the Kontakt.io SDK's Eddystone namespace builder.
package com.kontakt.sdk.android.ble.device

import com.kontakt.sdk.android.common.profile.IEddystoneNamespace

class EddystoneNamespace {
    class Builder {
        private var identifier = ""
        private var namespace = ""

        fun identifier(identifier: String) = apply { this.identifier = identifier }

        fun namespace(namespace: String) = apply { this.namespace = namespace }

        fun build() = IEddystoneNamespace(identifier, namespace)
    }
}
