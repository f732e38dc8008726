/*
 * Pairs a connectivity state with the network identity and deferred readers for LAN and IPv4
 * addresses.
 */
package com.selvero.xyxpos.core.network

internal data class CoreConnectivityObservation(
    val state: CoreConnectivityState,
    val networkIdentity: Any?,
    val readLanAddresses: () -> List<CoreLanAddress> = { emptyList() },
    val readIpv4Address: () -> String,
)
