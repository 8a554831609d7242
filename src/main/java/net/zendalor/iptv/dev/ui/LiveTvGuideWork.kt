/*
 * Keeps each live channel's program guide in memory, backed by a per-account database cache, and
 * builds a guide-wide program search index. The guide context is first filled from the cache by
 * hydrate. After that, requestEpg refreshes single channels from the provider in the background,
 * and loadProgramSearch fills the search index from the cache, falling back to one full XMLTV
 * load. Every change to shared guide state goes through publish. When publish reports false, the
 * work stops without further writes. Any accepted change to shown data bumps epgRevision.
 */
package net.zendalor.iptv.dev.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.provider.xtream.globalSearch

/**
 * Fraction of guide-capable channels that must have fresh cached programs before the cached search
 * data counts as enough.
 */
const val GLOBAL_EPG_CACHE_COVERAGE_RATIO = 0.70

/**
 * Most programs requested per channel and stored per channel.
 */
const val EPG_PROGRAM_LIMIT = 48

/**
 * Eight hours (28,800,000 ms); a cached or fetched guide younger than this and still holding a
 * running or future program is not refetched.
 */
const val EPG_REFRESH_INTERVAL_MS = 8 * 60 * 60 * 1_000L

/**
 * Fifteen minutes (900,000 ms) between retries for a channel whose fetched guide produced no
 * snapshot.
 */
const val EPG_EMPTY_RETRY_MS = 15 * 60 * 1_000L

/**
 * Copies cached guides for the owner's account into memory, prunes the database, then sets
 * epgCacheHydrated. If publish rejects the copy, pruning and the hydrated flag are skipped. A
 * preloaded cache is used only when its account scope matches; otherwise cacheLoads supplies one.
 */
internal suspend fun LiveTvGuideContext.hydrate(
    database: EpgCacheDatabase,
    preloaded: PreloadedEpgCache?,
    cacheLoads: EpgCacheLoads<PreloadedEpgCache>,
) {
    val cache = preloaded
        ?.takeIf { it.accountScope == owner.accountScope }
        ?: cacheLoads.load(owner.accountScope)
    val cachedChannels = cache.channels
    currentCoroutineContext().ensureActive()
    val accepted = publish {
        cachedChannels.forEach { (channelId, cached) ->
            val snapshot = buildEpgSnapshot(cached.programs) ?: return@forEach
            epgByChannelId[channelId] = snapshot
            epgFetchedAt[channelId] = cached.fetchedAtMillis
        }
        if (cachedChannels.isNotEmpty()) {
            // An empty cache leaves the revision unchanged, so nothing redraws.
            epgRevision++
        }
    }
    if (!accepted) return
    withContext(Dispatchers.IO) {
        if (isActive) {
            database.prune()
        }
    }
    currentCoroutineContext().ensureActive()
    // requestEpg does nothing until this flag is set, so hydration cannot overwrite a fresher
    // network result.
    publish { epgCacheHydrated = true }
}

/**
 * Starts a background fetch for one channel unless its guide is fresh, hydration is unfinished, or
 * a fetch is already in flight. The fetch waits for a permit from epgSemaphore, which bounds
 * concurrent fetches. The database is tried first when memory has no snapshot; the provider is
 * asked next.
 */
internal fun LiveTvGuideContext.requestEpg(
    channel: AxisChannel,
    provider: XtreamLiveTvProvider,
    database: EpgCacheDatabase,
) {
    if (!isActive || !epgCacheHydrated || !owns(channel)) return
    val channelId = channel.id.value
    val streamId = channel.providerStreamId ?: return
    val now = System.currentTimeMillis()

    val snapshot = epgByChannelId[channelId]
    // Program timestamps are in seconds, while now is in milliseconds. A program with no stop time
    // counts as still running.
    val hasCurrent = snapshot?.programs?.any { program ->
        (program.stopTimestamp ?: Long.MAX_VALUE) > now / 1000L
    } == true
    val fetchedAt = epgFetchedAt[channelId] ?: 0L
    if (snapshot != null && hasCurrent && now - fetchedAt < EPG_REFRESH_INTERVAL_MS) return
    // epgInFlight deduplicates requests per channel. The finally block always removes the entry,
    // even on cancellation or failure.
    if (!epgInFlight.add(channelId)) return

    scope.launch {
        try {
            epgSemaphore.withPermit {
                ensureActive()
                if (!isActive) return@withPermit

                // With no snapshot in memory, a fresh database entry holding a running program is
                // shown and ends the fetch without a network call.
                if (epgByChannelId[channelId] == null) {
                    val cached = withContext(Dispatchers.IO) {
                        database.loadScope(owner.accountScope, listOf(channelId))[channelId]
                    }
                    if (cached != null) {
                        val cachedSnapshot = buildEpgSnapshot(cached.programs)
                        if (cachedSnapshot != null) {
                            val accepted = publish {
                                epgByChannelId[channelId] = cachedSnapshot
                                epgFetchedAt[channelId] = cached.fetchedAtMillis
                                epgRevision++
                            }
                            if (!accepted) return@withPermit
                            val cachedCurrent = cachedSnapshot.programs.any { program ->
                                (program.stopTimestamp ?: Long.MAX_VALUE) > now / 1000L
                            }
                            if (now - cached.fetchedAtMillis < EPG_REFRESH_INTERVAL_MS && cachedCurrent) {
                                return@withPermit
                            }
                        }
                    }
                }

                // Any failure other than cancellation becomes an empty list, which leads to the
                // backdated retry path below.
                val programs = try {
                    provider.getShortEpg(credentials, streamId, EPG_PROGRAM_LIMIT)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    emptyList()
                }
                ensureActive()
                if (!isActive) return@withPermit
                val fetchedTimestamp = System.currentTimeMillis()
                // Readiness is checked again inside publish because it may change while switching
                // dispatchers.
                if (searchIndexReady) {
                    withContext(Dispatchers.Default) {
                        publish {
                            if (searchIndexReady) {
                                searchIndex.mergePrograms(channelId, programs)
                            }
                        }
                    }
                }
                ensureActive()
                val fetchedSnapshot = buildEpgSnapshot(programs)
                if (fetchedSnapshot == null) {
                    // Backdated so that an empty guide is requested again after EPG_EMPTY_RETRY_MS.
                    publish {
                        // For example, a fetch at time T stores T − 27,900,000 ms. The 8-hour
                        // freshness check therefore lapses at T + 900,000 ms.
                        epgFetchedAt[channelId] =
                            fetchedTimestamp - (EPG_REFRESH_INTERVAL_MS - EPG_EMPTY_RETRY_MS)
                    }
                    return@withPermit
                }
                val accepted = publish {
                    epgByChannelId[channelId] = fetchedSnapshot
                    epgFetchedAt[channelId] = fetchedTimestamp
                    epgRevision++
                }
                if (!accepted) return@withPermit
                // The database is written only after memory accepted the snapshot. It stores the
                // raw program list, not the filtered one.
                withContext(Dispatchers.IO) {
                    publish {
                        database.replaceChannel(
                            accountScope = owner.accountScope,
                            channelId = channelId,
                            programs = programs,
                            fetchedAtMillis = fetchedTimestamp,
                        )
                    }
                }
            }
        } finally {
            publish { epgInFlight.remove(channelId) }
        }
    }
}

/**
 * Fills the program search index from cached guides and decides whether cached coverage suffices.
 * If it does not, waits 2.5 s and runs at most one full XMLTV load. The XMLTV load streams program
 * batches into the index, throttles status updates, and finally stores each matched channel's
 * programs in the database.
 */
internal suspend fun LiveTvGuideContext.loadProgramSearch(database: EpgCacheDatabase) {
    if (!prepareSearchIndex()) return
    val enough = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        var cachedChannels = 0
        channels.asSequence()
            .map { channel -> channel.id.value }
            .chunked(64)
            .forEach { ids ->
                ensureActive()
                if (!isActive) {
                    throw CancellationException("Guide context retired")
                }
                database.loadScope(owner.accountScope, ids).forEach { (channelId, cached) ->
                    val merged = publish { searchIndex.mergePrograms(channelId, cached.programs) }
                    if (!merged) throw CancellationException("Guide context retired")
                    val hasCurrentProgram = cached.programs.any { program ->
                        (program.stopTimestamp ?: Long.MAX_VALUE) > now / 1000L
                    }
                    if (now - cached.fetchedAtMillis < EPG_REFRESH_INTERVAL_MS && hasCurrentProgram) {
                        cachedChannels++
                    }
                }
            }
        val channelsWithGuide = channels.count { channel -> !channel.epgChannelId.isNullOrBlank() }
        // For example, 3 guide channels need 3 × 0.7 = 2.1, truncated to 2 fresh channels. With
        // zero guide channels, the 0 is raised to 1 before the multiplication, 0.7 truncates to 0,
        // and the final floor makes it 1.
        val required = (channelsWithGuide.coerceAtLeast(1) * GLOBAL_EPG_CACHE_COVERAGE_RATIO).toInt()
            .coerceAtLeast(1)
        cachedChannels >= required
    }
    val cachedRevisionAccepted = publish {
        globalSearchEpgLoaded = enough
        epgRevision++
    }
    if (!cachedRevisionAccepted || enough) return

    delay(2500)
    currentCoroutineContext().ensureActive()
    // These flags make the global load a one-time attempt per context, even if this function runs
    // again.
    if (!isActive || globalSearchEpgAttempted || globalSearchEpgLoaded) return
    val indexingStarted = publish {
        globalSearchEpgAttempted = true
        searchEpgIndexing = true
        searchEpgStatus = "GLOBAL GUIDE \u2022 CONNECTING\u2026"
    }
    if (!indexingStarted) return
    try {
        var lastVisibleUpdateAt = 0L
        var lastVisibleProgramCount = 0
        val result = globalSearch(
            credentials = credentials,
            channels = channels,
            onBatch = { batch ->
                currentCoroutineContext().ensureActive()
                batch.forEach { (channelId, programs) ->
                    val merged = publish { searchIndex.mergePrograms(channelId, programs) }
                    // A rejected merge aborts the whole XMLTV load by cancellation.
                    if (!merged) throw CancellationException("Guide context retired")
                }
            },
            onProgress = { progress ->
                currentCoroutineContext().ensureActive()
                if (!isActive) throw CancellationException("Guide context retired")
                val now = System.currentTimeMillis()
                if (now - lastVisibleUpdateAt >= 1500 ||
                    progress.mappedPrograms - lastVisibleProgramCount >= 5000
                ) {
                    lastVisibleUpdateAt = now
                    lastVisibleProgramCount = progress.mappedPrograms
                    withContext(Dispatchers.Main.immediate) {
                        publish {
                            searchEpgStatus = "GLOBAL GUIDE \u2022 ${progress.mappedXmltvChannels} " +
                                "matched live channels \u2022 ${searchIndex.programCount()} programs"
                            epgRevision++
                        }
                    }
                }
            },
        )
        currentCoroutineContext().ensureActive()
        if (!isActive) return
        if (result.success) {
            val fetchedAt = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                // Each channel is stored truncated to EPG_PROGRAM_LIMIT programs. Storing stops at
                // the first rejected publish.
                for ((channelId, programs) in result.programsByAxisChannelId) {
                    ensureActive()
                    val stored = publish {
                        database.replaceChannel(
                            accountScope = owner.accountScope,
                            channelId = channelId,
                            programs = programs.take(EPG_PROGRAM_LIMIT),
                            fetchedAtMillis = fetchedAt,
                        )
                    }
                    if (!stored) break
                }
            }
            currentCoroutineContext().ensureActive()
            publish {
                globalSearchEpgLoaded = true
                searchEpgStatus = "GLOBAL GUIDE \u2022 ${result.matchedXmltvChannels} matched live channels \u2022 " +
                    "${searchIndex.programCount()} programs"
                epgRevision++
            }
        } else {
            val reason = result.errorMessage
            publish {
                searchEpgStatus = "GLOBAL GUIDE UNAVAILABLE \u2022 " + (
                    reason ?: "provider guide could not be indexed"
                )
            }
        }
    } finally {
        // Runs on success, failure and cancellation, so the indexing indicator never stays on.
        publish { searchEpgIndexing = false }
    }
}

/**
 * Returns the programs that have not ended, ordered by start time, with the current and next
 * entries picked out. Returns null if none remain or if neither entry exists. A program stays if
 * its stop time is more than 60 s in the past, so with now 1000 s, stop 950 stays and stop 930 is
 * dropped. Programs without a start time sort last.
 */
internal fun buildEpgSnapshot(programs: List<ProviderEpgProgram>): ChannelEpgSnapshot? {
    if (programs.isEmpty()) return null
    val nowSeconds = System.currentTimeMillis() / 1000L
    val orderedPrograms = programs
        .filter { program ->
            val stopTimestamp = program.stopTimestamp
            stopTimestamp == null || stopTimestamp > nowSeconds - 60L
        }
        .sortedBy { program -> program.startTimestamp ?: Long.MAX_VALUE }
    if (orderedPrograms.isEmpty()) return null
    val currentIndex = orderedPrograms.indexOfFirst { program ->
        val start = program.startTimestamp
        val stop = program.stopTimestamp
        start != null && stop != null && nowSeconds in start until stop
    }
    val providerFlaggedCurrent = orderedPrograms.indexOfFirst { program ->
        program.nowPlaying && (program.stopTimestamp == null || program.stopTimestamp > nowSeconds)
    }
    // Timestamp matching wins. The provider's nowPlaying flag is used only when no program's start
    // and stop times bracket now.
    val resolvedCurrentIndex = if (currentIndex >= 0) currentIndex else providerFlaggedCurrent
    val current = orderedPrograms.getOrNull(resolvedCurrentIndex)
    val next = if (resolvedCurrentIndex >= 0) {
        orderedPrograms.drop(resolvedCurrentIndex + 1).firstOrNull()
    } else {
        // With no current program, next is the earliest program starting after now.
        orderedPrograms.firstOrNull { program ->
            (program.startTimestamp ?: Long.MAX_VALUE) > nowSeconds
        }
    }
    if (current == null && next == null) return null
    return ChannelEpgSnapshot(current = current, next = next, programs = orderedPrograms)
}
