/*
 * Tracks at most one guide context at a time, created on the parent scope. activate hands back the
 * tracked context while it is active and matches; otherwise it retires that context and replaces
 * it. forPlayingOwner keeps a guide the caller already holds when it still matches and drops the
 * tracked one, and otherwise falls back to activate.
 */
package net.zendalor.iptv.dev.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials

/**
 * Keeps the current guide context, reusing it while owner, credentials and
 * channel list stay the same and retiring it otherwise.
 */
class LiveTvGuideLifecycle(private val parentScope: CoroutineScope) {
    private var current: LiveTvGuideContext? = null
    val xmltvMutex = Mutex()

    fun activate(
        owner: GuideDataOwner,
        credentials: ProviderCredentials,
        channels: List<AxisChannel>
    ): LiveTvGuideContext {
        // Channel lists are matched by identity, so a new list holding the same channels still
        // retires the old context and creates a new one.
        current?.let { context ->
            if (context.isActive && context.owner == owner &&
                context.credentials == credentials && context.channels === channels
            ) return context
            context.retire()
        }
        return LiveTvGuideContext(owner, credentials, channels, parentScope).also { current = it }
    }

    fun forPlayingOwner(
        guide: LiveTvGuideContext,
        owner: GuideDataOwner,
        credentials: ProviderCredentials,
        channels: List<AxisChannel>
    ): LiveTvGuideContext {
        if (guide.isActive && guide.owner == owner &&
            guide.credentials == credentials && guide.channels === channels) {
            // Clearing current here means the next activate always builds a fresh context.
            close()
            return guide
        }
        return activate(owner, credentials, channels)
    }

    fun close() {
        current?.retire()
        current = null
    }
}
