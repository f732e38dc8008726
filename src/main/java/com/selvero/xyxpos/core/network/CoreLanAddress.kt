package com.selvero.xyxpos.core.network

/** A local network address together with its interface name and transport. */
public data class CoreLanAddress(
    val address: String,
    val interfaceName: String,
    val transport: CoreNetworkTransport,
)
