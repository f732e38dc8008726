package com.selvero.xyxpos.core.network

import java.util.Locale

object CoreOnlineCapability {
    /** Whether a backend request may be attempted for the given connectivity and endpoint host. */
    fun canAttemptBackend(
        connectivity: CoreConnectivityState = CoreConnectivityMonitor.state.value,
        endpointHost: String = CoreNetwork.currentEndpointHost(),
    ): Boolean {
        // A LAN endpoint is still attempted when internet validation reports unavailable.
        return connectivity.connected != false &&
            (
                connectivity.internetValidation != CoreInternetValidation.UNAVAILABLE ||
                    isLanEndpoint(endpointHost)
                )
    }

    /** Same as [canAttemptBackend] for the current endpoint host. */
    fun canUseBackend(
        connectivity: CoreConnectivityState = CoreConnectivityMonitor.state.value,
    ): Boolean = canAttemptBackend(connectivity)

    private fun isLanEndpoint(host: String): Boolean {
        // Brackets are stripped so "[fd00::1]" and "fd00::1" are treated alike.
        val bare = host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
        if (bare == "localhost" || bare.endsWith(".local") || bare == "::1") return true
        // A colon marks IPv6. fc/fd are unique-local addresses, and fe8–feb cover link-local
        // fe80::/10.
        if (':' in bare) {
            return bare.startsWith("fc") || bare.startsWith("fd") ||
                bare.startsWith("fe8") || bare.startsWith("fe9") ||
                bare.startsWith("fea") || bare.startsWith("feb")
        }
        // Anything other than four numeric dot-separated parts, such as a hostname, is not LAN.
        val octets = bare.split('.').takeIf { it.size == 4 }?.map {
            // This return exits isLanEndpoint from inside map.
            it.toIntOrNull() ?: return false
        } ?: return false
        if (octets.any { it !in 0..255 }) return false
        // These are 10/8, loopback 127/8, 172.16/12, 192.168/16 and link-local 169.254/16.
        return octets[0] == 10 ||
            octets[0] == 127 ||
            octets[0] == 172 && octets[1] in 16..31 ||
            octets[0] == 192 && octets[1] == 168 ||
            octets[0] == 169 && octets[1] == 254
    }
}
