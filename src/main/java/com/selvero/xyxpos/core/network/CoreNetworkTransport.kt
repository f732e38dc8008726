/*
 * The five transport kinds a connection can be classified as.
 */
package com.selvero.xyxpos.core.network

enum class CoreNetworkTransport {
    NONE,
    WIFI,
    ETHERNET,
    MOBILE,
    OTHER,
}
