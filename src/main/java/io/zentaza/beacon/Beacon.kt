/*
 * Value record of one reported beacon; data-class equality lets tests compare whole lists.
 */
package io.zentaza.beacon

data class Beacon(
    val uniqueId: String,
    val namespace: String,
    val instanceId: String,
    val rssi: Int,
    val name: String?
)
