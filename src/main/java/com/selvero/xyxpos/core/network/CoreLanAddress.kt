/*
 * Holds a LAN address with its interface name and transport, and guesses a transport from an
 * interface name prefix, ignoring case.
 */
package com.selvero.xyxpos.core.network

/** A local network address together with its interface name and transport. */
public data class CoreLanAddress(
    val address: String,
    val interfaceName: String,
    val transport: CoreNetworkTransport,
)

/**
 * Ethernet prefixes are checked first. Example: "ETH0" and "rndis0" give ETHERNET, "wlan0" gives
 * WIFI, and "lo" gives OTHER.
 */
fun lanInterfaceTransport(interfaceName: String): CoreNetworkTransport = when {
    interfaceName.startsWith("eth", ignoreCase = true) ||
        interfaceName.startsWith("en", ignoreCase = true) ||
        interfaceName.startsWith("usb", ignoreCase = true) ||
        interfaceName.startsWith("rndis", ignoreCase = true) -> CoreNetworkTransport.ETHERNET

    interfaceName.startsWith("wlan", ignoreCase = true) ||
        interfaceName.startsWith("wifi", ignoreCase = true) -> CoreNetworkTransport.WIFI

    else -> CoreNetworkTransport.OTHER
}
