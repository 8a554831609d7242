/*
 * Lets only the most recent provider load apply its result. `begin` starts a new attempt and makes
 * it current. `isCurrent` checks that attempt later. `invalidate` cancels the active attempt for a
 * service.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.provider.ProviderCredentials

class LiveProviderLoadGate {
    private var generation = 0L
    private var current: Attempt? = null

    fun begin(serviceId: String?, credentials: ProviderCredentials): Attempt {
        generation += 1
        return Attempt(
            generation = generation,
            serviceId = serviceId,
            credentials = credentials,
        ).also { attempt ->
            current = attempt
        }
    }

    /**
     * The attempt must be the same instance, keep its generation and match the service id. Any
     * attempt replaced by a later `begin`, or cleared by `invalidate`, fails this check.
     */
    fun isCurrent(attempt: Attempt, serviceId: String?): Boolean {
        return current === attempt &&
            attempt.generation == generation &&
            attempt.serviceId == serviceId
    }

    fun invalidate(serviceId: String?) {
        val active = current ?: return
        // If there is no attempt, or its service id differs, nothing changes.
        if (active.serviceId != serviceId) return
        generation += 1
        current = null
    }

    class Attempt internal constructor(
        val generation: Long,
        val serviceId: String?,
        val credentials: ProviderCredentials,
    )
}
