/*
 * Downloads a provider's complete XMLTV guide in one pass and maps its channels and programmes
 * onto the app's channels. While parsing, it reports progress and hands programmes out in batches.
 * globalSearch first indexes the app channels by EPG id, stream id, identity key and name alias.
 * It then pull-parses channel elements into a match table, and uses that table to route each
 * programme inside the time window to its channels. directAxisIds and nameAxisIds decide matches
 * and accept loose keys only when they point to exactly one channel; the final Result holds
 * deduplicated, start-sorted programmes per channel.
 */
package net.zendalor.iptv.dev.provider.xtream

import android.util.Xml
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlin.coroutines.cancellation.CancellationException
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.Progress
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.Result
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.channelNameAliases
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.normalizeBaseUrl
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.normalizeEpgId
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.normalizeIdentityKey
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.parseXmltvTimestamp
import net.zendalor.iptv.dev.provider.xtream.XtreamXmltvSearchLoader.skipCurrentTag
import org.xmlpull.v1.XmlPullParser

internal suspend fun globalSearch(
    credentials: ProviderCredentials,
    channels: List<AxisChannel>,
    nowSeconds: Long = System.currentTimeMillis() / 1000L,
    horizonSeconds: Long = 24L * 60L * 60L,
    onProgress: suspend (Progress) -> Unit,
    onBatch: suspend (Map<String, List<ProviderEpgProgram>>) -> Unit
): Result {
    // The server check comes before the empty-channel check, so a missing URL fails even when
    // there are no channels to match.
    val baseUrl = normalizeBaseUrl(credentials.genericServerOverride) ?: return Result(
        false,
        emptyMap(),
        0,
        0,
        0,
        "No Xtream server URL is available for global guide search."
    )
    // Each index maps a normalized key to the set of app channel ids sharing it, so duplicate keys
    // collect several channels instead of overwriting one another.
    val exactIdMap = linkedMapOf<String, LinkedHashSet<String>>()
    val streamIdMap = linkedMapOf<String, LinkedHashSet<String>>()
    val identityMap = linkedMapOf<String, LinkedHashSet<String>>()
    val aliasMap = linkedMapOf<String, LinkedHashSet<String>>()
    channels.forEach { channel ->
        val axisId = channel.id.value
        normalizeEpgId(channel.epgChannelId)?.let { id ->
            exactIdMap.getOrPut(id) { linkedSetOf() }.add(axisId)
            // Identity keys from both EPG ids and stream ids land in the same map, so one key can
            // gather several channels; uniqueIds later rejects such keys.
            normalizeIdentityKey(id)?.let { identityMap.getOrPut(it) { linkedSetOf() }.add(axisId) }
        }
        normalizeEpgId(channel.providerStreamId)?.let { id ->
            streamIdMap.getOrPut(id) { linkedSetOf() }.add(axisId)
            normalizeIdentityKey(id)?.let { identityMap.getOrPut(it) { linkedSetOf() }.add(axisId) }
        }
        channelNameAliases(channel.displayName).forEach { alias ->
            aliasMap.getOrPut(alias) { linkedSetOf() }.add(axisId)
        }
    }
    // With no channels it returns success with zero counts and opens no connection.
    if (channels.isEmpty()) return Result(true, emptyMap(), 0, 0, 0)

    // Credentials are URL-encoded so characters like & or = cannot break the query string.
    val username = URLEncoder.encode(credentials.username, "UTF-8")
    val password = URLEncoder.encode(credentials.password, "UTF-8")
    val url = URL("$baseUrl/xmltv.php?username=$username&password=$password")
    // The window reaches two hours back; with now 10000 and horizon 3600 it spans 2800 to 13600.
    val windowStart = nowSeconds - 2 * 60 * 60
    val windowEnd = nowSeconds + horizonSeconds
    var xmltvChannels = 0
    var programmes = 0
    val matchedEpgIds = linkedSetOf<String>()
    val channelMatches = mutableMapOf<String, Set<String>>()
    val stored = mutableMapOf<String, MutableList<ProviderEpgProgram>>()
    val pending = mutableMapOf<String, MutableList<ProviderEpgProgram>>()
    var pendingCount = 0
    // The cap applies per app channel, and the batch threshold counts programme-to-channel
    // additions rather than distinct programmes.
    val maxProgramsPerChannel = 48
    val batchThreshold = 1024

    // The batch is copied before pending is cleared, so the consumer receives lists that later
    // parsing will not change; progress follows each batch.
    suspend fun flush() {
        if (pending.isEmpty()) return
        val batch = pending.mapValues { it.value.toList() }
        pending.clear()
        pendingCount = 0
        onBatch(batch)
        onProgress(Progress(xmltvChannels, matchedEpgIds.size, programmes))
    }

    return try {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 90_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/xml,text/xml,*/*")
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", "AxisIPTV/0.1")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("XMLTV HTTP $code")
            val rawInput = connection.inputStream
            // Decompression depends only on the Content-Encoding header, not on the bytes
            // received.
            val input = if (connection.contentEncoding.orEmpty().contains("gzip", true)) {
                GZIPInputStream(rawInput, 64 * 1024)
            } else rawInput
            input.buffered(64 * 1024).use { stream ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(stream, null)
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.name == "channel") {
                        val rawId = parser.getAttributeValue(null, "id")
                        val epgId = normalizeEpgId(rawId)
                        xmltvChannels++
                        val displayNames = mutableListOf<String>()
                        // The inner loop ends only at the channel end tag at the starting depth,
                        // so nested end tags do not stop it early.
                        val depth = parser.depth
                        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth && parser.name == "channel")) {
                            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "display-name") {
                                parser.nextText().trim().takeIf { it.isNotBlank() }?.let(displayNames::add)
                            }
                        }
                        if (epgId != null) {
                            // Id-based matches win, and display-name aliases are tried only when
                            // no id matches.
                            val axisIds = directAxisIds(exactIdMap, streamIdMap, identityMap, rawId)
                                .ifEmpty { nameAxisIds(aliasMap, displayNames) }
                            if (axisIds.isNotEmpty()) {
                                channelMatches[epgId] = axisIds
                                matchedEpgIds += epgId
                            }
                        }
                        // Progress is reported every 128 channels, for example at the 128th and
                        // the 256th.
                        if (xmltvChannels % 128 == 0) onProgress(Progress(xmltvChannels, matchedEpgIds.size, programmes))
                    } else if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                        val epgId = normalizeEpgId(parser.getAttributeValue(null, "channel"))
                        // channelMatches holds only matched ids, so a programme whose channel was
                        // unmatched or never declared falls back to a direct id lookup.
                        val axisIds = epgId?.let { channelMatches[it] }
                            ?: directAxisIds(exactIdMap, streamIdMap, identityMap, parser.getAttributeValue(null, "channel"))
                        // Continue reuses the event left after skipping instead of taking the
                        // parser.next() at the bottom of the loop.
                        if (axisIds.isEmpty()) { skipCurrentTag(parser); event = parser.eventType; continue }
                        val start = parseXmltvTimestamp(parser.getAttributeValue(null, "start"))
                        val stop = parseXmltvTimestamp(parser.getAttributeValue(null, "stop"))
                        // Only programmes overlapping [now - 2h, now + horizon] are kept.
                        if ((stop != null && stop < windowStart) || (start != null && start > windowEnd)) {
                            skipCurrentTag(parser); event = parser.eventType; continue
                        }
                        // A programme with a missing start or stop is not excluded by the window
                        // test above.
                        var title: String? = null
                        val depth = parser.depth
                        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth && parser.name == "programme")) {
                            if (parser.eventType == XmlPullParser.START_TAG) {
                                when (parser.name) {
                                    "title" -> if (title == null) title = parser.nextText().trim().ifBlank { null } else skipCurrentTag(parser)
                                    "desc" -> skipCurrentTag(parser)
                                }
                            }
                        }
                        val safeTitle = title
                        // Untitled programmes are dropped here, and next() moves past the
                        // programme end tag.
                        if (safeTitle.isNullOrBlank()) { event = parser.next(); continue }
                        // This also counts ids that matched only through the fallback lookup, not
                        // just those in channelMatches.
                        if (epgId != null) matchedEpgIds += epgId
                        // Airing uses a half-open range, so a programme ending exactly at now is
                        // not airing.
                        val airing = start != null && stop != null && nowSeconds in start until stop
                        val program = ProviderEpgProgram(safeTitle, null, start, stop, airing)
                        axisIds.forEach { axisId ->
                            val bucket = stored.getOrPut(axisId) { mutableListOf() }
                            // The cap of 48 is applied in arrival order before deduplication, so
                            // duplicates use up slots and later programmes are dropped.
                            if (bucket.size < maxProgramsPerChannel) {
                                bucket += program
                                pending.getOrPut(axisId) { mutableListOf() } += program
                                pendingCount++
                                programmes++
                            }
                        }
                        if (pendingCount >= batchThreshold) flush()
                    }
                    event = parser.next()
                }
            }
            // The final flush emits whatever stayed below the batch threshold.
            flush()
            onProgress(Progress(xmltvChannels, matchedEpgIds.size, programmes))
        } finally {
            // Disconnecting in finally releases the connection on both success and error.
            connection.disconnect()
        }
        // Duplicates share start, stop and lowercase title; sortedBy places programmes with a null
        // start first.
        Result(
            true,
            stored
                .mapValues { (_, programs) ->
                    programs
                        .distinctBy { "${it.startTimestamp}|${it.stopTimestamp}|${it.title.lowercase()}" }
                        .sortedBy { it.startTimestamp }
                },
            xmltvChannels,
            matchedEpgIds.size,
            programmes
        )
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        // Every throwable but cancellation, including the non-2xx error raised above, yields zero
        // counts and no programmes, even if earlier batches were already delivered.
        Result(false, emptyMap(), 0, 0, 0, error.message ?: "Global XMLTV guide search failed.")
    }
}

/**
 * Yields the mapped channels only when the key resolves to exactly one, otherwise an empty set.
 */
private fun uniqueIds(map: Map<String, Set<String>>, key: String?): Set<String> = key?.let { map[it] }?.takeIf { it.size == 1 }.orEmpty()

private fun directAxisIds(
    exact: Map<String, Set<String>>,
    streamIds: Map<String, Set<String>>,
    identity: Map<String, Set<String>>,
    xmltvValue: String?
): Set<String> {
    val id = normalizeEpgId(xmltvValue) ?: return emptySet()
    // An exact EPG id takes precedence, then a stream id, then an identity key; the first two may
    // return several channels, but the identity key must be unique.
    return exact[id]?.takeIf { it.isNotEmpty() }
        ?: streamIds[id]?.takeIf { it.isNotEmpty() }
        ?: uniqueIds(identity, normalizeIdentityKey(id))
}

/**
 * Each alias counts only if it names one channel, and the combined result must also be a single
 * channel; aliases hitting x and y give an empty set.
 */
private fun nameAxisIds(names: Map<String, Set<String>>, channelNames: List<String>): Set<String> {
    val result = linkedSetOf<String>()
    channelNames.flatMap { channelNameAliases(it) }.forEach { key ->
        val ids = names[key].orEmpty()
        if (ids.size == 1) result += ids
    }
    return result.takeIf { it.size == 1 }.orEmpty()
}
