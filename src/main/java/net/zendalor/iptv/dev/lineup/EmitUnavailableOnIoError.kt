/*
 * Lets a status flow end with a visible UNAVAILABLE status on I/O errors, while other exceptions
 * still stop collection.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// Turns I/O failures into an UNAVAILABLE status; anything else is rethrown.
private suspend fun FlowCollector<LineupSyncStatus>.emitUnavailableOnIoError(
    exception: Throwable,
) {
    when (exception) {
        is IOException -> emit(LineupSyncStatus(LineupSyncKind.UNAVAILABLE))
        else -> throw exception
    }
}
