/*
 * Runs CoreMqttClientSession against a mosquitto broker started for each test on a free loopback
 * port. The session is built from a client factory, an options factory and 3_000L. The factory
 * records every MqttClient it makes, so the tests can count clients and show three things: connect
 * reuses a live client, close releases it, and a refused connection leaves no current client.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The MQTT client session against a local mosquitto broker. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreMqttClientSessionTest {
    /**
     * Binds port 0 on loopback so the OS picks a port, then closes the socket and returns the
     * number; nothing holds the port afterwards.
     */
    private fun freePort(): Int = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun session(port: Int, clients: MutableList<MqttClient>) = CoreMqttClientSession(
        {
            // The client id's serial comes from clients.size, so each client gets a different id,
            // and each is appended to clients for the assertions.
            MqttClient("tcp://127.0.0.1:$port", CoreMqttClientIdentity.createClientId("manager", "SN${clients.size}"), MemoryPersistence())
                .also { clients += it }
        },
        { MqttConnectOptions().apply { isCleanSession = true } },
        3_000L,
    )

    // Debian installs the broker under /usr/sbin, which is not on every user's PATH.
    private val mosquitto = File("/usr/sbin/mosquitto").takeIf { it.canExecute() }?.path ?: "mosquitto"

    private fun <T> withBroker(block: (port: Int) -> T): T {
        val port = freePort()
        val config = File.createTempFile("mosquitto", ".conf").apply {
            writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
            deleteOnExit()
        }
        val broker = ProcessBuilder(mosquitto, "-c", config.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val deadline = System.currentTimeMillis() + 5_000
            while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isFailure) {
                check(broker.isAlive && System.currentTimeMillis() < deadline) { "mosquitto did not start" }
                Thread.sleep(50)
            }
            return block(port)
        } finally {
            broker.destroy()
            broker.waitFor(5, TimeUnit.SECONDS)
            config.delete()
        }
    }

    @Test
    fun connectReusesTheLiveClientAndCloseReleasesIt() = withBroker { port ->
        val clients = mutableListOf<MqttClient>()
        val session = session(port, clients)

        val client = session.connect()!!
        assertTrue(client.isConnected)
        assertSame(client, session.connect())
        assertEquals(1, clients.size)

        session.close()
        assertFalse(client.isConnected)
        assertNull(session.currentClient)
        // After close, connect returns null and makes no new client, so a closed session stays
        // closed.
        assertNull(session.connect())
        assertEquals(1, clients.size)
    }

    @Test
    fun refusedConnectionThrowsAndLeavesNoClient() {
        val clients = mutableListOf<MqttClient>()
        val session = session(freePort(), clients)
        try {
            session.connect()
            fail("connected to a closed port")
        } catch (expected: MqttException) {
            assertEquals(MqttException.REASON_CODE_SERVER_CONNECT_ERROR.toInt(), expected.reasonCode)
        }
        assertNull(session.currentClient)
        // The factory did make one client, but the failed connect did not keep it as the current
        // one.
        assertFalse(session.isCurrentClient(clients.single()))
        session.close()
    }
}
