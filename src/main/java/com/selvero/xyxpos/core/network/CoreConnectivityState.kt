package com.selvero.xyxpos.core.network

/**
 * 当前连接事实：connected 为 null 表示尚未取得明确读取；地址与信号随同一连接保留。
 */
data class CoreConnectivityState(
    val connected: Boolean? = null,
    val transport: CoreNetworkTransport = CoreNetworkTransport.NONE,
    val internetValidation: CoreInternetValidation = CoreInternetValidation.UNKNOWN,
    val wifiSignalLevel: CoreWifiSignalLevel = CoreWifiSignalLevel.UNKNOWN,
    val localIpv4Address: String = "",
    val lanAddresses: List<CoreLanAddress> = emptyList(),
    val changedAtMillis: Long = 0L,
)
