/*
 * Holds the colon-separated id and short key sent to the portal.
 */
package com.sydafen.app.network

data class NovaDeviceIdentity(val mac: String, val key: String)
