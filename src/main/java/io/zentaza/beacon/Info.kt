/*
 * Identifier and optional name of one reported device, compared by value in tests.
 */
package io.zentaza.beacon

data class Info(val uniqueId: String, val name: String?)
