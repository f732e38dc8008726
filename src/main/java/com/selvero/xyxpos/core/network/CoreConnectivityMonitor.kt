/*
 * Keeps a process-wide connectivity state flow current by feeding system reads into a refresh
 * controller. start registers a broadcast receiver and a network callback, at most once each, and
 * then requests a refresh itself. Each refresh hands the controller a reader that tries the newer
 * capabilities API first and falls back to the legacy network info, plus a Wi-Fi RSSI reader.
 * refreshConnection waits a bounded time for a refresh result. Failures from registration, reads
 * and timeouts all go to recordFailure for logging.
 */
package com.selvero.xyxpos.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

internal object CoreConnectivityMonitor {
    /**
     * Upper bound on how long refreshConnection waits for a result. On expiry only the await is
     * abandoned: the caller gets null and a timeout is logged, while the read itself keeps
     * running.
     */
    private const val RECONCILIATION_TIMEOUT_MS = 1_500L

    private val _state = MutableStateFlow(CoreConnectivityState())
    val state: StateFlow<CoreConnectivityState> = _state.asStateFlow()

    /**
     * This object never writes _state itself. The controller gets the mutable flow and reports its
     * own failures through recordFailure.
     */
    private val refreshController = CoreConnectivityRefreshController(
        state = _state,
        onFailure = ::recordFailure
    )

    private val registrationExecutor = connectivityExecutor(
        name = "network-registration",
        maxPoolSize = 2
    )
    /**
     * Each registration uses a pair of flags. The registered flag is set only after success, and
     * the registering flag blocks a second attempt while one is queued or running.
     */
    private val receiverRegistered = AtomicBoolean()
    private val receiverRegistering = AtomicBoolean()
    private val callbackRegistered = AtomicBoolean()
    private val callbackRegistering = AtomicBoolean()

    fun start(context: Context) {
        val appContext = context.applicationContext
        registerOnce(receiverRegistered, receiverRegistering, "network receiver registration") {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context?, intent: Intent?) {
                    // Signal-strength broadcasts only update the Wi-Fi RSSI through the
                    // controller. Every other action in the filter, which is the connectivity
                    // change, triggers a full refresh.
                    if (intent?.action == WifiManager.RSSI_CHANGED_ACTION) {
                        refreshController.refreshSignal { readWifiRssi(appContext) }
                    } else {
                        refresh(appContext)
                    }
                }
            }
            val filter = connectivityIntentFilter()
            // From Android 13 the receiver is registered as not exported, so other apps cannot
            // send to it while system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                appContext.registerReceiver(receiver, filter)
            }
            // Returning true marks the receiver as registered, so later start calls skip it.
            true
        }
        registerOnce(callbackRegistered, callbackRegistering, "network callback registration") {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@registerOnce false
            CoreConnectivityMonitorApi21.register(manager) { refresh(appContext) }
            true
        }
        // Registration runs asynchronously on the executor and may not have finished yet. This
        // direct refresh fills the state without waiting for the first broadcast or callback.
        refresh(appContext)
    }

    fun refresh(context: Context) {
        // The returned Deferred is ignored, so callers get no result or wait.
        requestRefresh(context)
    }

    suspend fun refreshConnection(context: Context): CoreConnectivityState? {
        val deferred = requestRefresh(context)
        // completed tells a timeout apart from a refresh that finished with a null result, because
        // withTimeoutOrNull yields null in both cases.
        var completed = false
        val observation = withTimeoutOrNull(RECONCILIATION_TIMEOUT_MS) {
            deferred.await().also { completed = true }
        }
        // The timeout is logged together with the last confirmed state, and null is still
        // returned.
        if (!completed) {
            recordFailure(
                context = "network connection await lastConfirmed=${state.value}",
                failure = TimeoutException(
                    "连接事实读取在${RECONCILIATION_TIMEOUT_MS}ms内未完成，当前调用按未知结束；实际系统读取及下一轮刷新独立"
                )
            )
        }
        return observation
    }

    private fun requestRefresh(context: Context): Deferred<CoreConnectivityState?> {
        // The application context is captured so the reader lambdas, which can outlive this call,
        // do not hold an Activity.
        val appContext = context.applicationContext
        return refreshController.refresh(
            observe = { readConnection(appContext) },
            readWifiRssi = { readWifiRssi(appContext) }
        )
    }

    // Runs the registration at most once on the registration executor; a failed or declined attempt may be retried later.
    private fun registerOnce(
        registered: AtomicBoolean,
        registering: AtomicBoolean,
        diagnosticContext: String,
        register: () -> Boolean
    ) {
        // Returns early when already registered or when another caller won the compareAndSet. For
        // example, two concurrent start calls queue only one task.
        if (registered.get() || !registering.compareAndSet(false, true)) return
        try {
            registrationExecutor.execute {
                try {
                    if (register()) {
                        registered.set(true)
                    }
                } catch (e: Exception) {
                    recordFailure(diagnosticContext, e)
                } finally {
                    registering.set(false)
                }
            }
        } catch (e: Exception) {
            // If the executor rejects the task, the flag is cleared here so a later start call can
            // try again.
            registering.set(false)
            recordFailure("$diagnosticContext stage=schedule", e)
        }
    }

    private fun readConnection(context: Context): CoreConnectivityObservation {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: error("系统连接服务暂不可用，不能将未知读取当作断网")
        // Any non-null result from the API 23 reader is used as it is. Only null falls through to
        // the legacy path.
        CoreConnectivityMonitorApi23.readState(manager)?.let { return it }
        val state = readLegacyState(manager)
        // The legacy path exposes a network identity only while connected, using the transport for
        // it. Address lookups are passed as lambdas rather than read up front.
        return CoreConnectivityObservation(
            state = state,
            networkIdentity = state.transport.takeIf { state.connected == true },
            readLanAddresses = { readLanAddresses() },
            readIpv4Address = { readFallbackIpv4Address() }
        )
    }

    private fun connectivityIntentFilter(): IntentFilter {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        return filter
    }

    // Fallback for devices where the newer network capabilities API gives no answer.
    @Suppress("DEPRECATION")
    private fun readLegacyState(manager: ConnectivityManager?): CoreConnectivityState {
        val activeNetwork = manager?.activeNetworkInfo
        val connected = activeNetwork?.isConnected == true
        val type = activeNetwork?.type
        val transport = when {
            !connected -> CoreNetworkTransport.NONE
            type == ConnectivityManager.TYPE_WIFI -> CoreNetworkTransport.WIFI
            type == ConnectivityManager.TYPE_ETHERNET -> CoreNetworkTransport.ETHERNET
            type == ConnectivityManager.TYPE_MOBILE -> CoreNetworkTransport.MOBILE
            else -> CoreNetworkTransport.OTHER
        }
        // Legacy info cannot tell whether internet access is validated, so a connected network
        // reports UNKNOWN rather than available.
        val internetStatus = if (connected) {
            CoreInternetValidation.UNKNOWN
        } else {
            CoreInternetValidation.UNAVAILABLE
        }
        return CoreConnectivityState(
            connected = connected,
            transport = transport,
            internetValidation = internetStatus
        )
    }

    /**
     * Yields null when the Wi-Fi service or its connection info is absent.
     */
    private fun readWifiRssi(context: Context): Int? =
        (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.connectionInfo
            ?.rssi

    /**
     * Takes the first IPv4 address on an up, non-loopback interface that is neither the wildcard
     * nor a loopback address, in enumeration order. It returns an empty string when there is none.
     */
    internal fun readFallbackIpv4Address(): String =
        NetworkInterface.getNetworkInterfaces().toList()
            .asSequence()
            .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
            .flatMap { networkInterface ->
                networkInterface.inetAddresses.toList().asSequence()
            }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { address -> !address.isAnyLocalAddress && !address.isLoopbackAddress }
            ?.hostAddress
            .orEmpty()

    internal fun readLanAddresses(): List<CoreLanAddress> =
        NetworkInterface.getNetworkInterfaces().toList()
            .asSequence()
            .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
            .flatMap { networkInterface ->
                val transport = lanInterfaceTransport(networkInterface.name)
                // The transport comes from the interface name and is shared by every address on
                // that interface.
                networkInterface.inetAddresses.toList()
                    .asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { address ->
                        !address.isAnyLocalAddress &&
                            !address.isLoopbackAddress &&
                            !address.isLinkLocalAddress
                    }
                    .map { address ->
                        CoreLanAddress(
                            address = address.hostAddress.orEmpty(),
                            interfaceName = networkInterface.name,
                            transport = transport
                        )
                    }
            }
            .filter { it.address.isNotBlank() && it.transport in setOf(CoreNetworkTransport.ETHERNET, CoreNetworkTransport.WIFI) }
            .distinctBy { it.address }
            .sortedBy { if (it.transport == CoreNetworkTransport.ETHERNET) 0 else 1 }
            .toList()

    private fun recordFailure(context: String, failure: Exception) {
        // The failure goes to two log calls: an error line with only the context, and a network
        // entry with the full stack trace. Both run inside diagnosticOrNull, which also receives
        // the stack trace.
        diagnosticOrNull("$context originalFailure=${failure.stackTraceToString()}") {
            CoreLogger.e("CoreNetwork", "网络状态读取失败 context=$context", null)
            CoreLogger.network(
                "CoreNetwork",
                "网络状态读取失败 context=$context\n${failure.stackTraceToString()}",
                "",
                true
            )
        }
    }
}
