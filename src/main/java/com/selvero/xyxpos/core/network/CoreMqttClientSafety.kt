/*
 * Limits how long Paho MqttClient calls may block and shuts a client down fast. closeImmediately
 * holds the client's lock, forcibly disconnects, then gives its receiver threads one shared second
 * to exit before closing; calling it from a receiver thread throws.
 */
package com.selvero.xyxpos.core.network

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttException

object CoreMqttClientSafety {
    const val SHUTDOWN_OPERATION_TIMEOUT_MILLIS = 1_000L
    const val DEFAULT_OPERATION_TIMEOUT_MILLIS = 10_000L

    @JvmStatic
    fun configureBoundedOperations(
        client: MqttClient,
        timeoutMillis: Long = DEFAULT_OPERATION_TIMEOUT_MILLIS,
    ) {
        require(timeoutMillis > 0L) { "MQTT operation timeout must be positive" }
        client.setTimeToWait(timeoutMillis)
    }

    @JvmStatic
    @Throws(MqttException::class)
    fun closeImmediately(client: MqttClient) {
        synchronized(client) {
            // Receiver threads are matched by this exact name and must be alive when the snapshot
            // is taken.
            val receiverThreadName = "MQTT Rec: ${client.clientId}"
            val receiverThreads = Thread.getAllStackTraces().keys.filter { thread ->
                thread.name == receiverThreadName && thread.isAlive
            }
            // A receiver thread cannot wait for itself to stop, so this check runs before
            // disconnecting.
            check(receiverThreads.none { it === Thread.currentThread() }) {
                "MQTT client must be closed outside its receiver thread"
            }
            client.disconnectForcibly(0L, 0L, false)
            val deadline = System.nanoTime() +
                SHUTDOWN_OPERATION_TIMEOUT_MILLIS * 1_000_000L
            receiverThreads.forEach { thread ->
                val remainingMillis = (deadline - System.nanoTime()) / 1_000_000L
                if (remainingMillis > 0L) {
                    thread.join(remainingMillis)
                }
                check(!thread.isAlive) {
                    "MQTT receiver did not stop clientId=${client.clientId} thread=${thread.name}"
                }
            }
            client.close(false)
        }
    }
}
