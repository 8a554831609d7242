/*
 * Decides whether a failed Set<String> flow should retry, using only retryStorage's verdict on the
 * exception.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun LineupSyncCoordinator.retryOnSetFailure(
    collector: FlowCollector<Set<String>>,
    exception: Throwable,
    attempt: Long,
): Boolean = retryStorage(exception)
