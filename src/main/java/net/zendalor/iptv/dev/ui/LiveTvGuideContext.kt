/*
 * Holds the guide state for one owner, credentials and channel list: an observable EPG map, fetch
 * bookkeeping, search-index flags and a child scope for its work. Changes from background work go
 * through publish, which applies them only while the context is active and does so under a lock,
 * so nothing lands after retire. prepareSearchIndex builds the index away from the main thread
 * behind a mutex and then publishes it. withOpenSearch wraps a search session and resets the
 * search state when the caller's coroutine ends.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.provider.ProviderCredentials

class LiveTvGuideContext(
    val owner: GuideDataOwner,
    val credentials: ProviderCredentials,
    val channels: List<AxisChannel>,
    parentScope: CoroutineScope
) {
    private val publicationLock = Any()
    private var active = true

    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
     * scope, but a failing child coroutine does not cancel its siblings; retire cancels only this
     * scope.
     */
    val scope: CoroutineScope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job])
    )

    val epgByChannelId = mutableStateMapOf<String, ChannelEpgSnapshot>()

    /**
     * These are plain collections, unlike epgByChannelId, so changing them does not trigger
     * recomposition.
     */
    val epgFetchedAt = mutableMapOf<String, Long>()
    val epgInFlight = mutableSetOf<String>()

    // Allows at most four concurrent EPG fetches for this context.
    val epgSemaphore = Semaphore(4)

    // Built by prepareSearchIndex and cleared again when search closes.
    var searchIndex by mutableStateOf(AxisSearchIndex(emptyList()))
        private set
    var searchIndexReady by mutableStateOf(false)
        private set
    private val indexPreparation = Mutex()

    var epgCacheHydrated by mutableStateOf(false)
    var epgRevision by mutableIntStateOf(0)
    var searchOpen by mutableStateOf(false)
    var searchEpgIndexing by mutableStateOf(false)
    var searchEpgStatus by mutableStateOf<String?>(null)
    var globalSearchEpgAttempted by mutableStateOf(false)
    var globalSearchEpgLoaded by mutableStateOf(false)

    val isActive: Boolean
        get() = synchronized(publicationLock) { active }

    /**
     * Once the index is ready, the index decides ownership; before that the check uses identity
     * (===), so an equal but distinct channel object is not owned.
     */
    fun owns(channel: AxisChannel): Boolean =
        if (searchIndexReady) searchIndex.owns(channel) else channels.any { it === channel }

    internal suspend fun prepareSearchIndex(
        build: suspend (List<AxisChannel>) -> AxisSearchIndex = { axis ->
            val context = currentCoroutineContext()
            AxisSearchIndex(axis) { context.ensureActive() }
        }
    ): Boolean = indexPreparation.withLock {
        // Re-check after waiting for the mutex: another caller may have
        // built the index already.
        if (!isActive) return false
        if (searchIndexReady) return true
        // The default builder captures the Dispatchers.Default coroutine's context and passes a
        // check that throws once that coroutine is cancelled, so a long build stops early.
        val built = withContext(Dispatchers.Default) { build(channels) }
        // A caller cancelled during the build stops here and does not publish a finished index.
        currentCoroutineContext().ensureActive()
        // Returns publish's result, so this is false when retire ran during the build and the
        // index stays unpublished; bumping epgRevision tells observers that ownership has changed.
        publish {
            searchIndex = built
            searchIndexReady = true
            epgRevision++
        }
    }

    /** Runs [load], then suspends until cancelled and releases the search index afterwards. */
    suspend fun withOpenSearch(load: suspend () -> Unit) {
        try {
            load()
            // awaitCancellation never returns normally, so the finally block runs only when the
            // caller is cancelled or load throws.
            awaitCancellation()
        } finally {
            releaseSearchIndex()
        }
    }

    /**
     * Because the reset goes through publish, it is skipped after retire and the fields keep their
     * last values.
     */
    private fun releaseSearchIndex() {
        publish {
            searchIndex = AxisSearchIndex(emptyList())
            searchIndexReady = false
            searchEpgIndexing = false
            searchEpgStatus = null
            globalSearchEpgAttempted = false
            globalSearchEpgLoaded = false
        }
    }

    /**
     * The result says whether update ran; while update holds the lock, isActive readers and retire
     * wait for it to finish.
     */
    fun publish(update: LiveTvGuideContext.() -> Unit): Boolean = synchronized(publicationLock) {
        if (!active) false else {
            update()
            true
        }
    }

    // Taking the publication lock means a publication already in progress
    // finishes before this context is marked inactive.
    fun retire() {
        // Active is cleared before cancelling, so a coroutine still finishing after cancel gets
        // false from publish.
        synchronized(publicationLock) { active = false }
        scope.cancel()
    }
}
