/*
 * Builds an in-memory search index over a fixed channel list, normalizing names and categories
 * once at construction. Program lists arrive later, per channel, through replacePrograms or
 * mergePrograms; these writes are serialized on a lock and land in a concurrent map that searches
 * read without locking. searchChannels and searchPrograms score text matches and add bonuses for
 * favorites, the current channel, preferred category roots and each channel's quality adjustment.
 * They then deduplicate, sort and cap the results. Program search only finds channels whose
 * programs have already been loaded.
 */
package net.zendalor.iptv.dev.ui

import java.util.concurrent.ConcurrentHashMap
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram

/**
 * Indice in memoria per la ricerca rapida.
 *
 * Non crea una seconda cache persistente: evita solo di normalizzare nomi e
 * titoli a ogni ricerca.
 */
class AxisSearchIndex(
    channels: List<AxisChannel>,
    checkPreparationActive: () -> Unit = {}
) {
    private val lock = Any()
    // If two channels share an ID, associateBy keeps the last one. owns therefore returns true
    // only for that instance.
    private val channelById = channels.associateBy { it.id.value }

    private val channelEntries = channels.map { channel ->
        checkPreparationActive()
        val name = normalizeAxisSearchText(channel.displayName)
        val category = normalizeAxisSearchText(channel.category)
        ChannelEntry(
            channel = channel,
            normalizedName = name,
            normalizedCategory = category,
            categoryRoot = categoryRoot(channel.category),
            canonicalKey = canonicalChannelKey(name),
            qualityAdjustment = channelQualityAdjustment(channel, name, category)
        )
    }

    private val channelEntryById = channelEntries.associateBy { it.channel.id.value }

    // Only updatePrograms writes here, and only under lock. searchPrograms iterates it without
    // locking, which ConcurrentHashMap allows.
    private val programsByChannel = ConcurrentHashMap<String, List<ProgramEntry>>()
    // Volatile so that programCount sees the latest total without taking the lock.
    @Volatile
    private var totalPrograms = 0

    /**
     * Vero solo se il canale è proprio l'istanza indicizzata, non un item di una
     * preparazione precedente con lo stesso ID.
     */
    internal fun owns(channel: AxisChannel): Boolean {
        return channelById[channel.id.value] === channel
    }

    fun replacePrograms(channelId: String, programs: List<ProviderEpgProgram>) {
        updatePrograms(channelId = channelId, incoming = programs, replace = true)
    }

    fun mergePrograms(channelId: String, programs: List<ProviderEpgProgram>) {
        updatePrograms(channelId = channelId, incoming = programs, replace = false)
    }

    private fun updatePrograms(
        channelId: String,
        incoming: List<ProviderEpgProgram>,
        replace: Boolean
    ) {
        // Programs for an ID outside the indexed channel list are dropped before the lock is
        // taken.
        if (!channelById.containsKey(channelId)) return
        synchronized(lock) {
            val previous = programsByChannel[channelId].orEmpty()
            // Keyed by identity, so a later entry with the same start, stop and normalized title
            // overwrites an earlier one but keeps its original position. When merging, existing
            // entries are inserted first and incoming ones override them.
            val result = LinkedHashMap<String, ProgramEntry>()
            if (!replace) {
                previous.forEach { result[it.identity] = it }
            }

            incoming.forEach { program ->
                val entry = ProgramEntry(program, normalizeAxisSearchText(program.title))
                // Programs whose title normalizes to empty are skipped. A replace made up only of
                // such programs removes the channel entirely.
                if (entry.normalizedTitle.isNotEmpty()) result[entry.identity] = entry
            }

            if (result.isEmpty()) {
                programsByChannel.remove(channelId)
            } else {
                programsByChannel[channelId] = result.values.toList()
            }
            // Applies only the size change. Example: 5 previous entries plus 3 new and 1 duplicate
            // incoming gives 8, so the total rises by 3. Replacing the same 5 with 2 lowers it by
            // 3.
            totalPrograms += result.size - previous.size
        }
    }

    // A missing timestamp counts as 0, so programs without times are deduplicated by title alone.
    private val ProgramEntry.identity: String
        get() = "${program.startTimestamp ?: 0L}|${program.stopTimestamp ?: 0L}|$normalizedTitle"

    fun programCount(): Int = totalPrograms

    internal fun searchChannels(
        rawQuery: String,
        favoriteChannelIds: Set<String>,
        currentChannelId: String,
        preferredCategoryRoots: Set<String>,
        limit: Int = 8
    ): List<ChannelHit> {
        val query = normalizeAxisSearchText(rawQuery)
        if (query.isBlank() || limit <= 0) return emptyList()

        val bestByCanonical = LinkedHashMap<String, ChannelHit>()
        channelEntries.forEach { entry ->
            val titleScore = normalizedSearchMatchScore(entry.normalizedName, query)
            // Category matches are penalized by 300. A category score of 500 becomes 200. A
            // category score of 250 becomes -50, so if the title also fails to match, the channel
            // is skipped at the next check.
            val categoryScore = normalizedSearchMatchScore(entry.normalizedCategory, query)
                .takeIf { it > 0 }
                ?.let { it - 300 } ?: 0
            var score = maxOf(titleScore, categoryScore)
            if (score <= 0) return@forEach
            // Bonuses stack on top of the match score: favorite +260, current channel +200,
            // preferred category root +170, then the channel's precomputed quality adjustment.
            if (entry.channel.id.value in favoriteChannelIds) score += 260
            if (entry.channel.id.value == currentChannelId) score += 200
            if (entry.categoryRoot.isNotBlank() && entry.categoryRoot in preferredCategoryRoots) {
                score += 170
            }
            score += entry.qualityAdjustment

            val hit = ChannelHit(entry.channel, score)
            // Variants sharing a canonical key compete for a single slot. A blank key falls back
            // to the ID, so channels without a key are never merged together.
            val key = entry.canonicalKey.ifBlank { entry.channel.id.value }
            val previous = bestByCanonical[key]
            // On equal scores, the channel with the lower number wins the slot.
            if (
                previous == null ||
                hit.score > previous.score ||
                (hit.score == previous.score && entry.channel.number < previous.channel.number)
            ) {
                bestByCanonical[key] = hit
            }
        }

        return bestByCanonical.values
            .sortedWith(compareByDescending<ChannelHit> { it.score }
                .thenBy { it.channel.number }
                .thenBy { it.channel.displayName })
            .take(limit)
    }

    internal fun searchPrograms(
        rawQuery: String,
        favoriteChannelIds: Set<String>,
        currentChannelId: String,
        preferredCategoryRoots: Set<String>,
        onNowLimit: Int = 12,
        upcomingLimit: Int = 12
    ): List<ProgramHit> {
        val query = normalizeAxisSearchText(rawQuery)
        if (query.length < 2) return emptyList()
        // Current time in epoch seconds, compared directly with the program start and stop
        // timestamps.
        val now = System.currentTimeMillis() / 1000L
        val onNowByKey = LinkedHashMap<String, ProgramHit>()
        val upcomingByKey = LinkedHashMap<String, ProgramHit>()

        programsByChannel.forEach { (channelId, programs) ->
            val channelEntry = channelEntryById[channelId] ?: return@forEach
            val channel = channelEntry.channel
            programs.forEach { item ->
                val titleScore = normalizedSearchMatchScore(item.normalizedTitle, query)
                if (titleScore <= 0) return@forEach
                val stop = item.program.stopTimestamp
                // Programs that have already ended are dropped. A program with no stop time is
                // always kept.
                if (stop != null && stop <= now) return@forEach
                val start = item.program.startTimestamp
                // On now if the provider flags it, or if start ≤ now < stop. Example: start 100,
                // stop 200, now 150 gives true.
                val isNow = item.program.nowPlaying ||
                    (start != null && stop != null && now in start until stop)
                // These bonuses are smaller than in channel search: on now +80, favorite +220,
                // current channel +140, preferred root +150.
                var score = titleScore + if (isNow) 80 else 0
                if (channel.id.value in favoriteChannelIds) score += 220
                if (channel.id.value == currentChannelId) score += 140
                if (channelEntry.categoryRoot.isNotBlank() &&
                    channelEntry.categoryRoot in preferredCategoryRoots
                ) {
                    score += 150
                }
                score += channelEntry.qualityAdjustment

                val hit = ProgramHit(channel, item.program, score, isNow)
                // The key ignores the channel, so the same show at the same times on several
                // channels collapses to its highest-scoring channel. On a tie, the first one
                // iterated is kept.
                val key = "${item.normalizedTitle}|${start ?: 0L}|${stop ?: 0L}"
                val target = if (isNow) onNowByKey else upcomingByKey
                val previous = target[key]
                if (previous == null || hit.score > previous.score) target[key] = hit
            }
        }

        val comparator = compareByDescending<ProgramHit> { it.score }
            .thenBy { it.program.startTimestamp ?: Long.MIN_VALUE }
            .thenBy { it.program.title }
        // On-now hits always come before upcoming ones, and each group is capped by its own limit.
        return onNowByKey.values.sortedWith(comparator).take(onNowLimit) +
            upcomingByKey.values.sortedWith(comparator).take(upcomingLimit)
    }

    /**
     * Canali la cui categoria normalizzata contiene almeno uno dei token, al
     * massimo [limit].
     */
    fun channelsForCategoryTokens(tokens: List<String>, limit: Int): List<AxisChannel> {
        if (tokens.isEmpty() || limit <= 0) return emptyList()
        // Tokens that normalize to blank are discarded. If none remain, no channel matches.
        val normalizedTokens = tokens
            .map { normalizeAxisSearchText(it) }
            .filter { it.isNotBlank() }

        // Results follow the original channel order, not any score.
        return channelEntries.asSequence()
            .filter { entry ->
                normalizedTokens.any { token -> entry.normalizedCategory.contains(token) }
            }
            .map(ChannelEntry::channel)
            .take(limit)
            .toList()
    }

    fun categoryRootForChannel(channelId: String): String {
        // Returns an empty string for an unknown ID, and also when the channel has no category
        // root.
        return channelEntryById[channelId]?.categoryRoot.orEmpty()
    }

    internal data class ChannelHit(
        val channel: AxisChannel,
        val score: Int
    )

    internal data class ProgramHit(
        val channel: AxisChannel,
        val program: ProviderEpgProgram,
        val score: Int,
        val onNow: Boolean
    )

    // Pairs a program with its title normalized once at insertion, so searches do not repeat the
    // normalization.
    private data class ProgramEntry(
        val program: ProviderEpgProgram,
        val normalizedTitle: String
    )

    // Holds the per-channel values derived once at construction and reused by every search.
    private data class ChannelEntry(
        val channel: AxisChannel,
        val normalizedName: String,
        val normalizedCategory: String,
        val categoryRoot: String,
        val canonicalKey: String,
        val qualityAdjustment: Int
    )
}
