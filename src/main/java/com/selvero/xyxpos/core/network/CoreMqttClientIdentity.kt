/*
 * Builds an MQTT client id; an invalid prefix or a blank SN throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.network

object CoreMqttClientIdentity {
    @JvmStatic
    fun createClientId(applicationPrefix: String, deviceSn: String): String {
        require(applicationPrefix.matches(Regex("[a-z][a-z0-9]*"))) {
            "MQTT application prefix must be a lowercase application name"
        }
        require(deviceSn.isNotBlank()) { "MQTT client identity requires device SN" }
        // For prefix "pos" and SN "A1" the result is "pos_A1".
        return "${applicationPrefix}_$deviceSn"
    }
}
