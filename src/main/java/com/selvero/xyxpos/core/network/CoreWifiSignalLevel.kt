/*
 * Maps connection state, transport and RSSI to a signal level. Disconnection is checked first, and
 * non-Wi-Fi transports or out-of-range readings then yield UNKNOWN.
 */
package com.selvero.xyxpos.core.network

enum class CoreWifiSignalLevel {
    DISCONNECTED,
    UNKNOWN,
    VERY_WEAK,
    WEAK,
    GOOD,
    STRONG,
}

private const val INVALID_RSSI = -127
private const val STRONG_RSSI = -55
private const val GOOD_RSSI = -70
private const val WEAK_RSSI = -85

/**
 * 把 Android 当前连接状态与 Wi-Fi RSSI 归一化为稳定的信号等级。
 *
 * 非 Wi-Fi 连接或无效 RSSI 不会被填成 0，也不会误报为断网。
 */
fun resolveWifiSignalLevel(
    connected: Boolean,
    transport: CoreNetworkTransport,
    rssi: Int?,
): CoreWifiSignalLevel = when {
    !connected -> CoreWifiSignalLevel.DISCONNECTED
    transport != CoreNetworkTransport.WIFI || rssi == null || rssi <= INVALID_RSSI || rssi >= 0 ->
        CoreWifiSignalLevel.UNKNOWN

    // Thresholds are inclusive lower bounds, so -55 is STRONG, -60 is GOOD, -85 is WEAK and -86 is
    // VERY_WEAK.
    rssi >= STRONG_RSSI -> CoreWifiSignalLevel.STRONG
    rssi >= GOOD_RSSI -> CoreWifiSignalLevel.GOOD
    rssi >= WEAK_RSSI -> CoreWifiSignalLevel.WEAK
    else -> CoreWifiSignalLevel.VERY_WEAK
}
