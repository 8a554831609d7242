/*
 * Turns I/O failures in a status flow into an unavailable status and rethrows every other error.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<CategorySyncStatus>.handleStatusError(
    error: Throwable,
) {
    when (error) {
        is IOException -> emit(
            CategorySyncStatus(LineupSyncKind.UNAVAILABLE),
        )
        else -> throw error
    }
}
