package com.selvero.xyxpos.core.network

/**
 * Declared from no connection through unknown to the strongest signal.
 */
enum class CoreWifiSignalLevel {
    DISCONNECTED,
    UNKNOWN,
    VERY_WEAK,
    WEAK,
    GOOD,
    STRONG,
}
