/*
 * Switches the default TV service and records its last successfully played channel, with storage
 * supplied as functions. One mutex serializes both operations, so a channel write for the old
 * default cannot interleave with a switch.
 */
package net.zendalor.iptv.dev.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultTvServiceChange(
    private val containsService: (String?) -> Boolean,
    private val currentDefaultServiceId: () -> String?,
    private val persistDefault: (String?) -> Boolean,
    private val persistLastSuccessfulChannel: suspend (String?) -> Unit
) {
    private val mutex = Mutex()

    /**
     * Returns false for an unknown service and true without any writes when it is already the
     * default; otherwise returns persistDefault's result.
     */
    suspend fun changeDefault(serviceId: String?): Boolean = mutex.withLock {
        if (!containsService(serviceId)) return false
        if (serviceId == currentDefaultServiceId()) return true
        // Switching services forgets the last channel of the previous default.
        if (!persistDefault(serviceId)) return false
        persistLastSuccessfulChannel(null)
        true
    }

    suspend fun rememberChannel(serviceId: String?, channelId: String?) = mutex.withLock {
        // Channels for any service other than the current default are ignored.
        if (serviceId == currentDefaultServiceId()) {
            persistLastSuccessfulChannel(channelId)
        }
    }
}
