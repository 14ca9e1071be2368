// Stand-in for the Kontakt.io SDK's scan settings.
package com.kontakt.sdk.android.ble.configuration

enum class ScanMode { LOW_LATENCY }

enum class ScanPeriod { RANGING }

enum class ForceScanConfiguration { DISABLED }

enum class ActivityCheckConfiguration { DEFAULT }
