/*
 * Asks for a new default service, then always reads the registry's current default and publishes
 * its id before reporting the outcome. This way the shown default follows the registry even when
 * the change fails.
 */
package net.zendalor.iptv.dev.ui

import java.util.concurrent.CancellationException
import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.data.TvServiceRegistry

private suspend fun runDefaultServiceChange(
    change: DefaultTvServiceChange,
    serviceId: String,
    tvServiceRegistry: TvServiceRegistry,
    onResult: (Boolean) -> Unit,
    setDefaultTvServiceId: (String?) -> Unit
) {
    // Ordinary exceptions count as a false outcome. Cancellation is rethrown, so neither callback
    // runs.
    val outcome = try { change.changeDefault(serviceId) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { false }
    val defaultService = tvServiceRegistry.defaultService()
    // The published id is null when the registry has no default service.
    setDefaultTvServiceId(defaultService?.serviceId)
    onResult(outcome)
}
