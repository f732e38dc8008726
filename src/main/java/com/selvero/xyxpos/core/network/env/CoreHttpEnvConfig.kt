package com.selvero.xyxpos.core.network.env

/**
 * 后台环境地址配置：业务、图片与 MQTT 地址及 MQTT 账号，另可带各目标环境的基础地址；未给出的项为空。
 */
data class CoreHttpEnvConfig(
    val baseUrl: String = "",
    val imageUrl: String = "",
    val mqttUrl: String = "",
    val mqttUsername: String = "",
    val mqttPassword: String = "",
    val prodBaseUrl: String = "",
    val uatBaseUrl: String = "",
    val stagingBaseUrl: String = "",
    val devBaseUrl: String = ""
)
