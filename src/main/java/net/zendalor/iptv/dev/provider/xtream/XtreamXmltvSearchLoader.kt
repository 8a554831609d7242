/*
 * Downloads an Xtream provider's XMLTV guide over HTTP and streams it through a pull parser. It
 * copies programmes from channels that have a usable EPG id onto channels that lack one but whose
 * normalized names match. load builds an alias table from the channel list and tries the
 * player_api get_xmltv endpoint first. On any failure it resets its counters and tries xmltv.php.
 * Programmes inside the now-to-horizon window are collected per axis channel id, capped and
 * de-duplicated, then handed to onBatch in chunks while onProgress reports running counts.
 */
package net.zendalor.iptv.dev.provider.xtream

import android.util.Xml
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.provider.ProviderCredentials

import org.xmlpull.v1.XmlPullParser

object XtreamXmltvSearchLoader {
    /**
     * matchedXmltvChannels counts distinct axis channel ids that received at least one programme.
     * programsByAxisChannelId holds only the programmes gathered after the last batch passed to
     * onBatch.
     */
    data class Result(
        val success: Boolean,
        val programsByAxisChannelId: Map<String, List<ProviderEpgProgram>>,
        val xmltvChannelsSeen: Int,
        val matchedXmltvChannels: Int,
        val mappedPrograms: Int,
        val errorMessage: String? = null,
    )

    data class Progress(
        val xmltvChannelsSeen: Int,
        val mappedXmltvChannels: Int,
        val mappedPrograms: Int,
    )

    /**
     * Runs on the IO dispatcher. Missing URL or credentials return a failed Result before any
     * network call. Programmes reach the caller partly through onBatch and partly through the
     * returned map, so a caller that wants everything must combine both.
     */
    suspend fun load(
        credentials: ProviderCredentials,
        channels: List<AxisChannel>,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
        horizonSeconds: Long = 24L * 60L * 60L,
        onBatch: suspend (Map<String, List<ProviderEpgProgram>>) -> Unit = {},
        onProgress: suspend (Progress) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        val baseUrl = normalizeBaseUrl(credentials.genericServerOverride)
        if (baseUrl == null) {
            return@withContext Result(
                success = false,
                programsByAxisChannelId = emptyMap(),
                xmltvChannelsSeen = 0,
                matchedXmltvChannels = 0,
                mappedPrograms = 0,
                errorMessage = "XMLTV repair needs a valid Xtream server URL",
            )
        }
        // Both values are trimmed before use. A blank username or password counts as absent.
        val username = credentials.username.trim().takeIf { it.isNotEmpty() }
        val password = credentials.password.trim().takeIf { it.isNotEmpty() }
        if (username == null || password == null) {
            return@withContext Result(
                success = false,
                programsByAxisChannelId = emptyMap(),
                xmltvChannelsSeen = 0,
                matchedXmltvChannels = 0,
                mappedPrograms = 0,
                errorMessage = "XMLTV repair needs Xtream username and password",
            )
        }

        // Maps each normalized EPG id to the union of name aliases of every channel sharing it.
        // Two channels with the same id therefore contribute aliases to one set. Channels whose id
        // does not normalize are left out.
        val aliasesByEpgId = channels
            .filter { it.hasUsableEpgId }
            .mapNotNull { channel ->
                val epgId = normalizeEpgId(channel.epgChannelId) ?: return@mapNotNull null
                epgId to channelNameAliases(channel.displayName)
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, aliases) -> aliases.flatten().toSet() }

        // A programme is kept only if it ends strictly after now and starts strictly before this
        // value. For example, with now 1000 and a 86400 horizon, a programme running 500–1200 is
        // kept, but one ending exactly at 1000 is dropped.
        val horizonEndSeconds = nowSeconds + horizonSeconds
        val programsByAxisChannelId = mutableMapOf<String, MutableList<ProviderEpgProgram>>()
        // Tracks how many programmes each channel holds in the current batch. Clearing it on flush
        // means the per-channel cap applies per batch, not per load.
        val programCountsByAxisChannelId = mutableMapOf<String, Int>()
        var xmltvChannelsSeen = 0
        val matchedXmltvChannels = mutableSetOf<String>()
        var mappedPrograms = 0
        // Programmes added since the last onBatch call; drives when the next batch is sent.
        var pendingBatchPrograms = 0

        // Without force, nothing is sent until PROGRESSIVE_BATCH_PROGRAMS are pending. With force
        // and nothing pending, only progress is reported. Sending a batch snapshots the lists,
        // then clears the map, counts and the pending total, so later programmes start a fresh
        // batch.
        suspend fun flushBatch(force: Boolean) {
            if (pendingBatchPrograms <= 0) {
                if (force) onProgress(Progress(xmltvChannelsSeen, matchedXmltvChannels.size, mappedPrograms))
                return
            }
            if (!force && pendingBatchPrograms < PROGRESSIVE_BATCH_PROGRAMS) return
            onBatch(programsByAxisChannelId.mapValues { (_, programs) -> programs.toList() })
            programsByAxisChannelId.clear()
            programCountsByAxisChannelId.clear()
            pendingBatchPrograms = 0
            onProgress(Progress(xmltvChannelsSeen, matchedXmltvChannels.size, mappedPrograms))
        }

        // Both endpoints embed URL-encoded credentials in the query string. The handler below
        // receives the parser at each event and may advance it past a whole element.
        suspend fun streamXmltv(usePlayerApi: Boolean) {
            streamXmltvFromUrl(
                credentials = credentials,
                sourceUrl = if (usePlayerApi) {
                    buildString {
                        append(baseUrl)
                        append("/player_api.php?username=")
                        append(username.urlQueryEncode())
                        append("&password=")
                        append(password.urlQueryEncode())
                        append("&action=get_xmltv")
                    }
                } else {
                    buildString {
                        append(baseUrl)
                        append("/xmltv.php?username=")
                        append(username.urlQueryEncode())
                        append("&password=")
                        append(password.urlQueryEncode())
                    }
                },
            ) { parser ->
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> {
                            // Only channel tags are counted here. Progress fires on every 128th
                            // one, so a guide with 300 channels reports twice.
                            xmltvChannelsSeen += 1
                            if (xmltvChannelsSeen % CHANNEL_PROGRESS_INTERVAL == 0) {
                                onProgress(Progress(xmltvChannelsSeen, matchedXmltvChannels.size, mappedPrograms))
                            }
                        }

                        "programme" -> {
                            // A programme is considered only if its channel attribute normalizes
                            // to an id in the alias table and both timestamps parse.
                            val epgId = normalizeEpgId(parser.getAttributeValue(null, "channel"))
                            val aliases = epgId?.let(aliasesByEpgId::get)
                            val start = parseXmltvTimestamp(parser.getAttributeValue(null, "start"))
                            val end = parseXmltvTimestamp(parser.getAttributeValue(null, "stop"))
                            // Programmes of a channel with a usable EPG id go to same-named channels without one.
                            val axisChannelIds = if (aliases != null && start != null && end != null && end > nowSeconds && start < horizonEndSeconds) {
                                channels
                                    .filter { channel ->
                                        !channel.hasUsableEpgId &&
                                            normalizeIdentityKey(channel.displayName) in aliases
                                    }
                                    .map { it.id.value }
                            } else {
                                emptyList()
                            }
                            // Unmatched or unparsable programmes are skipped as a whole subtree,
                            // so their children never reach the outer event loop.
                            if (axisChannelIds.isEmpty() || start == null || end == null) {
                                skipCurrentTag(parser)
                            } else {
                                var title: String? = null
                                var description: String? = null
                                // Depth starts at 1 for the open programme tag. nextText leaves
                                // the parser on the child's end tag and skipCurrentTag does the
                                // same, so only the programme's own end tag brings depth to 0.
                                var depth = 1
                                while (depth > 0) {
                                    when (parser.next()) {
                                        XmlPullParser.START_TAG -> when (parser.name) {
                                            "title" -> {
                                                // Only the first title and the first desc are kept;
                                                // later ones are ignored.
                                                if (title == null) title = parser.nextText().trim()
                                            }

                                            "desc" -> {
                                                if (description == null) description = parser.nextText().trim()
                                            }

                                            else -> skipCurrentTag(parser)
                                        }

                                        XmlPullParser.END_TAG -> depth -= 1
                                        // A truncated document ends the loop instead of spinning.
                                        XmlPullParser.END_DOCUMENT -> depth = 0
                                    }
                                }
                                // A programme without a title gets an empty string; description
                                // stays null when absent.
                                val program = ProviderEpgProgram(
                                    title = title.orEmpty(),
                                    description = description,
                                    startTimestamp = start,
                                    stopTimestamp = end,
                                )
                                for (axisChannelId in axisChannelIds) {
                                    // A channel that already holds MAX_PROGRAMS_PER_CHANNEL
                                    // programmes in this batch gets no more.
                                    if (programCountsByAxisChannelId.getOrDefault(axisChannelId, 0) >= MAX_PROGRAMS_PER_CHANNEL) {
                                        continue
                                    }
                                    val programs = programsByAxisChannelId.getOrPut(axisChannelId) { mutableListOf() }
                                    // A repeat with the same start time and title in the current
                                    // batch is dropped, and the counters are left unchanged.
                                    if (programs.none { it.startTimestamp == program.startTimestamp && it.title == program.title }) {
                                        programs += program
                                        programCountsByAxisChannelId[axisChannelId] = programCountsByAxisChannelId.getOrDefault(axisChannelId, 0) + 1
                                        // Both branches count the programme and may flush. The
                                        // first branch also records the channel as matched.
                                        if (axisChannelId !in matchedXmltvChannels) {
                                            matchedXmltvChannels.add(axisChannelId)
                                            pendingBatchPrograms += 1
                                            mappedPrograms += 1
                                            flushBatch(false)
                                        } else {
                                            pendingBatchPrograms += 1
                                            mappedPrograms += 1
                                            flushBatch(false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }.getOrThrow()
        }

        // The first attempt uses player_api; any exception, including HTTP errors and parse
        // failures, leads to the second endpoint.
        var result = runCatching { streamXmltv(usePlayerApi = true) }
        if (result.isFailure) {
            // Resets only local state. Batches already passed to onBatch during the first attempt
            // stay with the caller.
            xmltvChannelsSeen = 0
            mappedPrograms = 0
            pendingBatchPrograms = 0
            matchedXmltvChannels.clear()
            programsByAxisChannelId.clear()
            programCountsByAxisChannelId.clear()
            result = runCatching { streamXmltv(usePlayerApi = false) }
        }

        // On success each remaining list is sorted by start time. On failure the counts are zeroed
        // and the exception message is used, with a fixed text when it has none.
        result.fold(
            onSuccess = {
                Result(
                    success = true,
                    programsByAxisChannelId = programsByAxisChannelId
                        .mapValues { (_, programs) -> programs.sortedBy { it.startTimestamp ?: Long.MAX_VALUE } },
                    xmltvChannelsSeen = xmltvChannelsSeen,
                    matchedXmltvChannels = matchedXmltvChannels.size,
                    mappedPrograms = mappedPrograms,
                )
            },
            onFailure = { error ->
                Result(
                    success = false,
                    programsByAxisChannelId = emptyMap(),
                    xmltvChannelsSeen = 0,
                    matchedXmltvChannels = 0,
                    mappedPrograms = 0,
                    errorMessage = error.message ?: "XMLTV fallback failed",
                )
            },
        )
    }

    internal fun normalizeBaseUrl(raw: String?): String? {
        val normalized = raw
            ?.trim()
            ?.trimEnd(*charArrayOf())
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return if (normalized.startsWith("http://", ignoreCase = true) ||
            normalized.startsWith("https://", ignoreCase = true)
        ) {
            normalized
        } else {
            "http://$normalized"
        }
    }

    /**
     * Rejects blank values and the literal text null in any case. Otherwise lowercases with the
     * root locale, so " BBC.One " becomes "bbc.one".
     */
    internal fun normalizeEpgId(raw: String?): String? {
        val normalized = raw?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: return null
        return normalized.lowercase(Locale.ROOT)
    }

    /**
     * Lowercases, strips NON_ALNUM matches, and returns null when fewer than two characters
     * remain.
     */
    internal fun normalizeIdentityKey(raw: String?): String? =
        raw?.lowercase(Locale.ROOT)
            ?.replace(NON_ALNUM, "")
            ?.takeIf { it.length >= 2 }

    /**
     * Aliases must normalize to at least three characters. The set keeps insertion order and drops
     * duplicates.
     */
    internal fun channelNameAliases(raw: String): Set<String> {
        val aliases = linkedSetOf<String>()
        fun addAlias(value: String) {
            normalizeIdentityKey(value)
                ?.takeIf { it.length >= 3 }
                ?.let(aliases::add)
        }

        // Adds the whole name as one alias, then its split pieces, then qualifying NAME_TOKEN
        // matches.
        addAlias(raw)
        raw.split(*charArrayOf()).forEach(::addAlias)
        // A token must be at least four characters after lowercasing and not in NAME_NOISE_TOKENS
        // before it is normalized.
        NAME_TOKEN.findAll(raw)
            .map { it.value.lowercase(Locale.ROOT) }
            .filter { it.length >= 4 && it !in NAME_NOISE_TOKENS }
            .forEach(::addAlias)
        return aliases
    }

    /**
     * Returns epoch seconds, or null for missing, short, non-digit or unparsable input.
     */
    internal fun parseXmltvTimestamp(raw: String?): Long? {
        val value = raw?.trim() ?: return null
        if (value.length < 14) return null
        // The first 14 characters must all be digits; anything after them is treated as an
        // optional offset.
        val dateTime = value.take(14).takeIf { part -> part.all(Char::isDigit) } ?: return null
        val suffix = value.drop(14).trim()
        // Only the first whitespace-separated token after the digits is tried as an offset, and
        // only if it matches TIME_ZONE.
        val offset = suffix.split(WHITESPACE).firstOrNull()?.takeIf { TIME_ZONE.matches(it) }
        val formatter = if (offset != null) {
            SimpleDateFormat("", Locale.US)
        } else {
            // Without an offset, the digits are read in the device's default time zone.
            SimpleDateFormat("", Locale.US).apply { timeZone = TimeZone.getDefault() }
        }
        formatter.isLenient = false
        val datedValue = if (offset != null) "$dateTime $offset" else dateTime
        // Parse exceptions become null. Dividing milliseconds by 1000 truncates to whole seconds.
        return runCatching { formatter.parse(datedValue)?.time?.div(1000L) }.getOrNull()
    }

    private val AxisChannel.hasUsableEpgId: Boolean
        get() = normalizeEpgId(epgChannelId) != null

    private fun String.urlQueryEncode(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * Opens [sourceUrl] and hands the pull parser to [onEvent] at each event until the document ends;
     * gzip is undone only when Content-Encoding says so.
     */
    private suspend fun streamXmltvFromUrl(
        credentials: ProviderCredentials,
        sourceUrl: String,
        onEvent: suspend (XmlPullParser) -> Unit,
    ): kotlin.Result<Unit> = runCatching {
        // Connect and read timeouts are 12 and 90 seconds; the request advertises gzip support.
        val connection = (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 90_000
            setRequestProperty("Accept", "application/xml,text/xml,*/*")
            setRequestProperty("Accept-Encoding", "gzip")
        }
        try {
            val code = connection.responseCode
            // Any status outside 200–299 throws, and runCatching turns that into a failed Result.
            if (code !in 200..299) error("XMLTV HTTP $code")
            val input = if (connection.contentEncoding.orEmpty().contains("gzip", true)) {
                GZIPInputStream(connection.inputStream, 64 * 1024)
            } else connection.inputStream
            input.buffered(64 * 1024).use { stream ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(stream, null)
                // onEvent may move the parser itself. next() is called only when the document has
                // not ended, which avoids reading past END_DOCUMENT.
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    onEvent(parser)
                    if (parser.eventType != XmlPullParser.END_DOCUMENT) parser.next()
                }
            }
        } finally {
            // Runs whether parsing succeeds or throws.
            connection.disconnect()
        }
    }

    /**
     * Consumes the current element and its whole subtree, leaving the parser on the matching end
     * tag.
     */
    internal fun skipCurrentTag(parser: XmlPullParser) {
        // Does nothing unless the parser is on a start tag.
        if (parser.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth += 1
                XmlPullParser.END_TAG -> depth -= 1
                // Stops at document end even when the element was never closed.
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    /**
     * Tokens in this set are not added as name aliases.
     */
    private val NAME_NOISE_TOKENS = setOf(
        "channel",
        "local",
        "network",
        "television",
        "east",
        "west",
        "feed",
        "backup",
        "source",
        "stream",
        "full",
        "high",
        "definition",
        "",
        "",
        "",
        "",
        "",
    )
    private val NON_ALNUM = Regex("")
    private val NAME_TOKEN = Regex("")
    private val WHITESPACE = Regex("")
    private val TIME_ZONE = Regex("")
    /**
     * Per-channel limit within one batch, since the counts are cleared on each flush.
     */
    private const val MAX_PROGRAMS_PER_CHANNEL = 48
    private const val TWO_HOURS_SECONDS = 2L * 60L * 60L
    /**
     * Number of pending programmes that triggers an unforced onBatch call.
     */
    private const val PROGRESSIVE_BATCH_PROGRAMS = 1024
    /**
     * onProgress fires once per this many XMLTV channel tags.
     */
    private const val CHANNEL_PROGRESS_INTERVAL = 128
}
