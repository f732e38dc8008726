/*
 * Turns connectivity observations into published state in staged, versioned steps. Each refresh
 * bumps a shared version. Its connection read publishes a base state only if no newer refresh
 * started, and that version then becomes confirmed. Address reads and, on Wi-Fi, an RSSI read are
 * then queued under the confirmed version. Every write to state happens under the publication lock
 * and only while the version that started it is still confirmed, so a slow, older read cannot
 * overwrite a newer connection.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.Executor
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Refreshes connectivity in versioned stages and publishes only results that belong to the latest confirmed connection.
 */
internal class CoreConnectivityRefreshController(
    private val state: MutableStateFlow<CoreConnectivityState>,
    connectionExecutor: Executor = connectivityExecutor("network-connection", 2),
    addressExecutor: Executor = connectivityExecutor("network-address", 2),
    signalExecutor: Executor = connectivityExecutor("network-signal", 1),
    private val onNetworkChanged: () -> Unit = CoreApiAvailabilityMonitor::markUnknown,
    onFailure: (String, Exception) -> Unit,
) {
    /**
     * Lock guarding the version counters, networkIdentity and every read-compare-write of state.
     */
    private val publication = Any()
    private val connections = CoreConnectivityRefreshQueue<CoreConnectivityState?>(
        parallelism = 2,
        executor = connectionExecutor,
        onFailure = onFailure,
    )
    private val addresses = CoreConnectivityRefreshQueue<Unit>(
        parallelism = 2,
        executor = addressExecutor,
        onFailure = onFailure,
    )
    private val signals = CoreConnectivityRefreshQueue<Unit>(
        parallelism = 1,
        executor = signalExecutor,
        onFailure = onFailure,
    )
    /**
     * Counts refresh calls; a connection read publishes only if this still equals its own request
     * version.
     */
    private var version = 0L

    /**
     * Version of the last published connection; address and signal results are dropped unless
     * their version still equals it.
     */
    private var confirmedVersion = 0L

    /**
     * Second counter so that, among signal reads for the same connection, only the newest request
     * may publish.
     */
    private var signalVersion = 0L

    /**
     * Identity from the last published observation, compared with equals to decide whether the
     * network is the same one.
     */
    private var networkIdentity: Any? = null

    fun refresh(
        observe: () -> CoreConnectivityObservation,
        readWifiRssi: () -> Int?,
    ): Deferred<CoreConnectivityState?> {
        val requestVersion = synchronized(publication) {
            version += 1L
            version
        }
        return connections.submit(requestVersion, "network connection") {
            val observation = observe()
            val observed = observation.state
            // A read whose connected is null throws here; the queue reports it through onFailure
            // and completes the Deferred with null.
            check(observed.connected != null) { "连接读取未取得明确事实，不能发布为已确认网络" }
            synchronized(publication) {
                // Returning null also skips the address and signal stages chained through ?.also.
                if (version != requestVersion) return@submit null
                val current = state.value
                // Only the same connected transport with an equal identity keeps the old signal
                // level and addresses. Example: switching from Wi-Fi to Ethernet gives UNKNOWN, an
                // empty IPv4 string and no LAN addresses until the follow-up reads finish.
                val sameObservedConnection = current.connected == true &&
                    observed.connected == true &&
                    current.transport == observed.transport &&
                    networkIdentity == observation.networkIdentity
                val base = observed.copy(
                    wifiSignalLevel = when {
                        observed.connected == false -> CoreWifiSignalLevel.DISCONNECTED
                        sameObservedConnection -> current.wifiSignalLevel
                        else -> CoreWifiSignalLevel.UNKNOWN
                    },
                    localIpv4Address = if (sameObservedConnection) current.localIpv4Address else "",
                    lanAddresses = if (sameObservedConnection) current.lanAddresses else emptyList(),
                )
                // This compares against the previous state and identity, so it must run before
                // networkIdentity and state are overwritten below.
                if (
                    current.connected != base.connected ||
                    current.transport != base.transport ||
                    networkIdentity != observation.networkIdentity ||
                    current.internetValidation != base.internetValidation
                ) onNetworkChanged()
                networkIdentity = observation.networkIdentity
                confirmedVersion = requestVersion
                publish(base)
                // The state after publish, which is the previous value when publish found nothing
                // changed.
                state.value
            }?.also {
                // Disconnected results start no address or signal reads.
                if (observed.connected != true) return@also
                addresses.submit(
                    version = requestVersion,
                    context = "network address base=$observed identity=${observation.networkIdentity}",
                ) {
                    val address = observation.readIpv4Address()
                    val lanAddresses = observation.readLanAddresses()
                    synchronized(publication) {
                        // Dropped if a newer connection was confirmed while the addresses were
                        // being read.
                        if (confirmedVersion == requestVersion) {
                            publish(
                                state.value.copy(
                                    localIpv4Address = address,
                                    lanAddresses = lanAddresses,
                                ),
                            )
                        }
                    }
                }
                if (observed.transport == CoreNetworkTransport.WIFI) {
                    scheduleSignal(requestVersion, readWifiRssi)
                }
            }
        }
    }

    fun refreshSignal(readWifiRssi: () -> Int?) {
        // Reuses the confirmed version, so the read is tied to the connection currently published.
        val requestVersion = synchronized(publication) { confirmedVersion }
        scheduleSignal(requestVersion, readWifiRssi)
    }

    private fun scheduleSignal(requestVersion: Long, readWifiRssi: () -> Int?) {
        // Null skips the read when the version is stale or the state is not a connected Wi-Fi
        // link.
        val requestSignalVersion = synchronized(publication) {
            val current = state.value
            if (
                confirmedVersion != requestVersion ||
                current.connected != true ||
                current.transport != CoreNetworkTransport.WIFI
            ) {
                null
            } else {
                signalVersion += 1L
                signalVersion
            }
        } ?: return
        signals.submit(
            version = requestSignalVersion,
            context = "network wifi signal connectionVersion=$requestVersion",
        ) {
            val signal = resolveWifiSignalLevel(
                connected = true,
                transport = CoreNetworkTransport.WIFI,
                rssi = readWifiRssi(),
            )
            synchronized(publication) {
                // Both checks are needed: the connection must not have changed, and no newer
                // signal request may have been issued since.
                if (confirmedVersion == requestVersion && signalVersion == requestSignalVersion) {
                    publish(state.value.copy(wifiSignalLevel = signal))
                }
            }
        }
    }

    private fun publish(next: CoreConnectivityState) {
        // Compares everything except changedAtMillis, so an identical state is not re-stamped with
        // a new time.
        if (state.value.copy(changedAtMillis = next.changedAtMillis) == next) return
        state.value = next.copy(changedAtMillis = System.currentTimeMillis())
    }
}
