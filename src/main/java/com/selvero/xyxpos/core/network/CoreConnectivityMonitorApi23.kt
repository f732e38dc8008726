/*
 * Reads the active network's transport and internet validation from ConnectivityManager and packs
 * them, with lazy address readers, into a CoreConnectivityObservation. It returns null when there
 * is no active network or its capabilities cannot be read.
 */
package com.selvero.xyxpos.core.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

internal object CoreConnectivityMonitorApi23 {
    /**
     * These ConnectivityManager queries need ACCESS_NETWORK_STATE; the lint check is suppressed
     * here rather than verified.
     */
    @SuppressLint("MissingPermission")
    fun readState(connectivityManager: ConnectivityManager): CoreConnectivityObservation? {
        val network = connectivityManager.activeNetwork ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        // Branch order sets priority, so a network reporting both Wi-Fi and cellular is classed as
        // WIFI.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CoreNetworkTransport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CoreNetworkTransport.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CoreNetworkTransport.MOBILE
            else -> CoreNetworkTransport.OTHER
        }
        // VALIDATED requires internet capability, no captive portal and system validation; for
        // example, a captive-portal network yields UNAVAILABLE even if it is marked validated.
        val validation = when {
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> CoreInternetValidation.UNAVAILABLE
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) -> CoreInternetValidation.UNAVAILABLE
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> CoreInternetValidation.VALIDATED
            else -> CoreInternetValidation.UNAVAILABLE
        }
        // connected is always true because a missing network already returned null. The address
        // readers are lambdas, so link properties are queried only when they are invoked. The IPv4
        // reader takes the first IPv4 address that is neither wildcard nor loopback, and falls
        // back to the monitor's reader when that is blank.
        return CoreConnectivityObservation(
            state = CoreConnectivityState(
                connected = true,
                transport = transport,
                internetValidation = validation,
            ),
            networkIdentity = network,
            readLanAddresses = CoreConnectivityMonitor::readLanAddresses,
            readIpv4Address = {
                connectivityManager.getLinkProperties(network)
                    ?.linkAddresses
                    ?.asSequence()
                    ?.map { it.address }
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { !it.isAnyLocalAddress && !it.isLoopbackAddress }
                    ?.hostAddress
                    .orEmpty()
                    .ifBlank { CoreConnectivityMonitor.readFallbackIpv4Address() }
            },
        )
    }
}
