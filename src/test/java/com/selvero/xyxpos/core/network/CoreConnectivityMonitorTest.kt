/*
 * Drives CoreConnectivityMonitor through Robolectric's ConnectivityManager and WifiManager
 * shadows, then checks both the state it publishes and the backend decision made by
 * CoreOnlineCapability. The monitor updates its state asynchronously after start, so the first
 * test polls that state instead of reading it once. The second test passes explicit states to
 * canAttemptBackend to show how LAN hosts are treated when internet validation is missing.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** The connectivity monitor follows the system's network and the online capability reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreConnectivityMonitorTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Polls the monitor's state every 20 ms for up to 5 s and returns the first state that
     * matches. If the deadline passes, it throws with the last state it saw.
     */
    private fun awaitState(description: String, predicate: (CoreConnectivityState) -> Boolean): CoreConnectivityState {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val state = CoreConnectivityMonitor.state.value
            if (predicate(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("$description not reached: ${CoreConnectivityMonitor.state.value}")
    }

    @Test
    fun stateFollowsConnectivityChangesAndOnlineCapabilityReadsIt() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The shadow reports these capabilities for the active network. The first wait expects
        // WIFI transport to come out as CoreNetworkTransport.WIFI and VALIDATED as
        // CoreInternetValidation.VALIDATED.
        shadowOf(manager).setNetworkCapabilities(network, wifi)
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The expected state classifies an RSSI of −60 as CoreWifiSignalLevel.GOOD.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-60) })

        CoreConnectivityMonitor.start(app)
        val online = awaitState("validated wifi") {
            it.connected == true && it.transport == CoreNetworkTransport.WIFI &&
                it.internetValidation == CoreInternetValidation.VALIDATED &&
                it.wifiSignalLevel == CoreWifiSignalLevel.GOOD
        }
        assertTrue(online.changedAtMillis > 0)
        // Without an explicit state, canAttemptBackend reads the monitor's current state, so this
        // call reflects the validated Wi-Fi just reached.
        assertTrue(CoreOnlineCapability.canAttemptBackend(endpointHost = "dms.vendor.example"))

        // The network goes away: the registered callback makes the monitor read the legacy state.
        awaitState("callback registered") { shadowOf(manager).networkCallbacks.isNotEmpty() }
        shadowOf(manager).setActiveNetworkInfo(null)
        shadowOf(manager).setDefaultNetworkActive(false)
        // Legacy network info is cleared and the default network marked inactive before onLost
        // fires, so the monitor's re-read finds no network.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        val offline = awaitState("offline") { it.connected == false }
        assertEquals(CoreNetworkTransport.NONE, offline.transport)
        assertEquals(CoreWifiSignalLevel.DISCONNECTED, offline.wifiSignalLevel)
        assertFalse(CoreOnlineCapability.canAttemptBackend(endpointHost = "dms.vendor.example"))
    }

    @Test
    fun unvalidatedInternetStillAllowsLanEndpointsOnly() {
        val connected = CoreConnectivityState(
            connected = true,
            transport = CoreNetworkTransport.ETHERNET,
            internetValidation = CoreInternetValidation.UNAVAILABLE,
        )
        assertTrue(CoreOnlineCapability.canAttemptBackend(connected, "10.1.2.3"))
        assertTrue(CoreOnlineCapability.canAttemptBackend(connected, "[fd00::1]"))
        assertFalse(CoreOnlineCapability.canAttemptBackend(connected, "172.32.0.1"))
        assertFalse(CoreOnlineCapability.canAttemptBackend(connected, "dms.vendor.example"))
        // Nothing read yet (connected == null) is not treated as offline.
        assertTrue(CoreOnlineCapability.canAttemptBackend(CoreConnectivityState(), "dms.vendor.example"))
    }
}
