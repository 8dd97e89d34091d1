package com.revenuecat.purchases

import com.revenuecat.purchases.common.networking.Endpoint
import java.net.URL

/**
 * [ForceServerErrorStrategy] that delegates to the current [SimulatedHostFailures], if any.
 */
internal class CurrentHostFailuresStrategy(
    private val current: () -> SimulatedHostFailures?,
) : ForceServerErrorStrategy {

    override fun shouldForceServerError(baseURL: URL, endpoint: Endpoint): Boolean {
        // No simulated failures set means nothing is forced.
        val failures = current() ?: return false
        return baseURL.host in failures.serverErrorHosts
    }

    /**
     * Hosts listed as unreachable are treated as connection failures.
     */
    override fun shouldForceConnectionFailure(url: String): Boolean {
        val failures = current() ?: return false
        val host = URL(url).host
        return host in failures.unreachableHosts
    }
}
