// Stand-in for the Kontakt.io SDK, which no registry here serves: keeps the API key.
package com.kontakt.sdk.android.common

object KontaktSDK {
    var apiKey: String? = null
        private set

    fun initialize(apiKey: String) {
        this.apiKey = apiKey
    }
}
