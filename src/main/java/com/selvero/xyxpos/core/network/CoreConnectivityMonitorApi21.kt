package com.selvero.xyxpos.core.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal object CoreConnectivityMonitorApi21 {
    /**
     * Registers a callback for every network; each availability, loss, capability or link change
     * calls onChange, which then reads the whole connection again.
     */
    @SuppressLint("MissingPermission")
    fun register(connectivityManager: ConnectivityManager, onChange: () -> Unit) {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChange()

                override fun onLost(network: Network) = onChange()

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = onChange()

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = onChange()
            }
        )
    }
}
