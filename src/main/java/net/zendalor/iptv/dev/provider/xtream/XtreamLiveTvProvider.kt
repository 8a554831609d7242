/*
 * Implements a live-TV provider for Xtream-style servers at an address the user enters: it logs in
 * through the player_api.php JSON endpoint, lists live channels with category names, fetches short
 * EPG listings and builds playback URLs. Every network call goes through request, which builds a
 * GET query from the credentials' server override, username and password, runs on the IO
 * dispatcher and returns the raw body or throws. authenticate derives account metadata, stream
 * extensions and playback base URLs from the login response, and buildLiveStreamCandidates later
 * turns those into an ordered list of URLs to try. When the configured address is HTTPS, non-HTTPS
 * playback URLs are filtered out or rejected.
 */
package net.zendalor.iptv.dev.provider.xtream

import android.net.Uri
import android.util.Base64

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.zendalor.iptv.dev.model.ProviderChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.provider.LiveTvProvider
import net.zendalor.iptv.dev.provider.ProviderAccountMetadata
import net.zendalor.iptv.dev.provider.ProviderAuthResult
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.ProviderDefinition

import org.json.JSONArray
import org.json.JSONObject

class XtreamLiveTvProvider : LiveTvProvider {
    /**
     * The base URL is left blank here because every address comes from
     * credentials.genericServerOverride through effectiveBaseUrl.
     */
    override val definition = ProviderDefinition(
        id = PROVIDER_ID,
        displayName = "Other Xtream Provider",
        serverBaseUrl = "",
        recommended = false,
    )

    /**
     * Calling request with no action returns the login document with user_info and server_info.
     * Any exception, including network errors, JSON parse errors and a missing address from
     * effectiveBaseUrl, is caught by runCatching and mapped through friendlyNetworkError. The
     * early failures use return@withContext so they leave from inside runCatching.
     */
    override suspend fun authenticate(credentials: ProviderCredentials): ProviderAuthResult = withContext(Dispatchers.IO) {
        runCatching {
            val response = JSONObject(request(credentials, null))
            val profile = response.optJSONObject("user_info")
                ?: return@withContext ProviderAuthResult(false, "That TV service did not return a valid login response.")

            // auth may arrive as a number or a numeric string, and anything else counts as 0, so
            // "1" gives 1 while "yes" or a missing key gives 0 and fails the login.
            val authenticated = when (val value = profile.opt("auth")) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: 0
                else -> 0
            }

            val status = profile.optString("status", "").trim().takeIf { it.isNotBlank() }
            // A zero or negative exp_date becomes null through optLongFlexible, which means no
            // expiry is reported. max_connections below 1 and active_cons below 0 likewise become
            // null.
            val expiresAt = profile.optLongFlexible("exp_date")
            val maxConnections = profile.optIntFlexible("max_connections", minimum = 1)
            val activeConnections = profile.optIntFlexible("active_cons", minimum = 0)
            val metadata = ProviderAccountMetadata(
                status = status,
                expirationEpochSeconds = expiresAt,
                maxConnections = maxConnections,
                activeConnections = activeConnections,
            )

            // A login is rejected if auth is not 1, and also if auth is 1 but the status is
            // Banned, Disabled or Expired. The metadata is still returned so the caller can show
            // the account state.
            if (authenticated != 1 || status.equals("Banned", ignoreCase = true) || status.equals("Disabled", ignoreCase = true) || status.equals("Expired", ignoreCase = true)) {
                val message = when {
                    status.equals("Expired", ignoreCase = true) -> "This TV service account is expired."
                    status.equals("Banned", ignoreCase = true) -> "This TV service account is banned by the provider."
                    status.equals("Disabled", ignoreCase = true) -> "This TV service account is disabled by the provider."
                    else -> "That username or password wasn't accepted by the TV service."
                }
                return@withContext ProviderAuthResult(
                    success = false,
                    message = message,
                    accountMetadata = metadata,
                )
            }

            // Formats are trimmed, lowercased, stripped of blanks and de-duplicated in server
            // order, and a missing array gives an empty list.
            val allowedFormats = profile.optJSONArray("allowed_output_formats")
                ?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            val format = array.optString(index, "").trim().lowercase(Locale.ROOT)
                            if (format.isNotBlank()) add(format)
                        }
                    }.distinct()
                }
                .orEmpty()

            // Certain formats are moved to the front and the rest keep server order, then
            // duplicates are dropped. ifEmpty guarantees at least one entry, so first() below
            // cannot throw.
            val candidateExtensions = buildList {
                if ("" in allowedFormats) add("")
                if ("" in allowedFormats || allowedFormats.isEmpty()) add("")
                allowedFormats.forEach { format ->
                    if (format != "" && format != "") add(format)
                }
            }.distinct().ifEmpty { listOf("") }

            val serverInfo = response.optJSONObject("server_info")
            // A missing server_info is passed as null, and buildPlaybackBaseUrls then falls back
            // to the configured address alone.
            val playbackBaseUrls = buildPlaybackBaseUrls(credentials, serverInfo)

            // The preferred extension is the first candidate and the alternate is the second, or
            // null when there is only one.
            ProviderAuthResult(
                success = true,
                preferredLiveExtension = candidateExtensions.first(),
                alternateLiveExtension = candidateExtensions.drop(1).firstOrNull(),
                liveExtensions = candidateExtensions,
                liveBaseUrls = playbackBaseUrls,
                accountMetadata = metadata,
            )
        }.getOrElse { error ->
            ProviderAuthResult(
                success = false,
                message = friendlyNetworkError(error),
            )
        }
    }

    /**
     * Categories are best-effort: any failure yields an empty map and channels fall back to
     * category_name or "Uncategorized". A failure fetching streams propagates to the caller.
     */
    override suspend fun getLiveChannels(credentials: ProviderCredentials): List<ProviderChannel> = withContext(Dispatchers.IO) {
        val categories = runCatching {
            parseCategories(JSONArray(request(credentials, "get_live_categories")))
        }.getOrDefault(emptyMap())

        val streams = JSONArray(request(credentials, "get_live_streams"))
        buildList(streams.length()) {
            for (index in 0 until streams.length()) {
                val item = streams.optJSONObject(index) ?: continue
                // stream_id may be numeric or a string, and toString unifies both. Items with no
                // id or a blank id are skipped.
                val providerChannelId = item.opt("stream_id")?.toString() ?: continue
                if (providerChannelId.isBlank()) continue
                add(
                    ProviderChannel(
                        providerStreamId = providerChannelId,
                        rawName = item.optString("name", "Channel $providerChannelId").trim().ifBlank { "Channel $providerChannelId" },
                        rawCategory = item.opt("category_id")?.let { categories[it.toString()] }
                            ?: item.optString("category_name", "").takeIf { it.isNotBlank() }
                            ?: "Uncategorized",
                        logoUrl = item.optString("stream_icon", "").takeIf { it.isNotBlank() && it != "null" },
                        epgChannelId = item.optString("epg_channel_id", "").takeIf { it.isNotBlank() && it != "null" },
                        directSource = item.optString("direct_source", "").trim().takeIf {
                            // direct_source is kept only when it is an absolute http or https URL,
                            // compared case-insensitively.
                            it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
                        },
                    ),
                )
            }
        }
    }

    /**
     * limit is clamped to 1..48 before sending, so 100 becomes 48 and 0 becomes 1.
     */
    override suspend fun getShortEpg(
        credentials: ProviderCredentials,
        providerStreamId: String,
        limit: Int,
    ): List<ProviderEpgProgram> = withContext(Dispatchers.IO) {
        val response = JSONObject(
            request(
                credentials = credentials,
                action = "get_short_epg",
                extraParams = mapOf(
                    "stream_id" to providerStreamId,
                    "limit" to limit.coerceIn(1, 48).toString(),
                ),
            ),
        )
        // A missing epg_listings array yields an empty result instead of an error.
        val listings = response.optJSONArray("epg_listings") ?: JSONArray()

        buildList(listings.length()) {
            for (index in 0 until listings.length()) {
                val item = listings.optJSONObject(index) ?: continue
                add(
                    ProviderEpgProgram(
                        title = decodeMaybeBase64(item.optString("title", "")).trim().ifBlank { "Program information unavailable" },
                        description = decodeMaybeBase64(item.optString("description", "")).trim().takeIf { it.isNotBlank() },
                        startTimestamp = item.optLongFlexible("start_timestamp"),
                        stopTimestamp = item.optLongFlexible("stop_timestamp"),
                        nowPlaying = item.optBooleanFlexible("now_playing"),
                    ),
                )
            }
        }.sortedBy { it.startTimestamp ?: Long.MAX_VALUE }
    }

    /**
     * Builds base/live/username/password/id followed by the extension, with each path segment
     * percent-encoded by Uri.encode. It throws IllegalArgumentException through require when an
     * HTTPS account is given an HTTP base.
     */
    override fun buildLiveStreamUrl(
        credentials: ProviderCredentials,
        providerStreamId: String,
        preferredExtension: String,
        baseUrlOverride: String?,
    ): String {
        // A null or blank override falls back to the configured address.
        val baseUrl = baseUrlOverride?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotBlank() } ?: effectiveBaseUrl(credentials)
        require(allowsPlaybackUrl(credentials, baseUrl)) {
            "An HTTPS TV service cannot use an HTTP playback address."
        }
        val username = Uri.encode(credentials.username)
        val password = Uri.encode(credentials.password)
        val channelId = Uri.encode(providerStreamId)
        return buildString {
            append(baseUrl)
            append("/live/")
            append(username)
            append('/')
            append(password)
            append('/')
            append(channelId)
            if (preferredExtension.isBlank()) {
                append('.')
            } else {
                append('.')
                append(preferredExtension)
            }
        }
    }

    /**
     * The extension loop is outermost, so every base URL is tried with the preferred extension
     * before the next extension. Extension-less URLs follow, then the direct source, and distinct
     * keeps the first occurrence of each. For example, 2 extensions and 3 hosts give 6 URLs, then
     * 3 more, then at most 1.
     */
    override fun buildLiveStreamCandidates(
        credentials: ProviderCredentials,
        providerStreamId: String,
        auth: ProviderAuthResult?,
        directSource: String?,
    ): List<String> {
        // Stored base URLs are re-checked against the current credentials, so none of them can
        // make buildLiveStreamUrl throw. If none survive, the configured address is used.
        val baseUrls = auth?.liveBaseUrls.orEmpty()
            .filter { allowsPlaybackUrl(credentials, it) }
            .ifEmpty { listOf(effectiveBaseUrl(credentials)) }
        // Without an auth result, or with no stored extensions, a single extension is taken from
        // preferredLiveExtension.
        val extensions = auth?.liveExtensions.orEmpty().ifEmpty {
            listOf(auth?.preferredLiveExtension.orEmpty().ifBlank { "" })
        }
        val username = Uri.encode(credentials.username)
        val password = Uri.encode(credentials.password)
        val encodedChannelId = Uri.encode(providerStreamId)
        val candidates = mutableListOf<String>()

        extensions.forEach { extension ->
            baseUrls.forEach { baseUrl ->
                candidates += buildLiveStreamUrl(credentials, providerStreamId, extension, baseUrl)
            }
        }

        // Extension-less endpoint as an additional fallback.
        baseUrls.forEach { baseUrl ->
            candidates += "${baseUrl.trimEnd(*charArrayOf())}/$username/$password/$encodedChannelId"
        }

        // The provider's direct source is appended last, and only if it passes the same HTTPS
        // rule.
        directSource?.takeIf { allowsPlaybackUrl(credentials, it) }?.let(candidates::add)
        return candidates.distinct()
    }

    /**
     * Query values use form encoding through queryEncode, so a space becomes '+', whereas playback
     * paths use Uri.encode.
     */
    private fun request(
        credentials: ProviderCredentials,
        action: String?,
        extraParams: Map<String, String> = emptyMap(),
    ): String {
        val baseUrl = effectiveBaseUrl(credentials)
        val username = queryEncode(credentials.username)
        val password = queryEncode(credentials.password)
        val request = buildString {
            append(baseUrl)
            append("/player_api.php?username=")
            append(username)
            append("&password=")
            append(password)
            if (action != null) {
                append("&action=")
                append(queryEncode(action))
            }
            extraParams.forEach { (key, value) ->
                append('&')
                append(queryEncode(key))
                append('=')
                append(queryEncode(value))
            }
        }

        // Timeouts are 12 s to connect and 20 s to read, and both surface as exceptions.
        // HttpURLConnection does not follow redirects that switch between HTTP and HTTPS even with
        // instanceFollowRedirects set.
        val connection = URL(request).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "")

        try {
            // The error body is read and then discarded. A non-2xx status throws with the code,
            // and a blank body also throws, so callers that parse JSON never receive empty text.
            // The connection is disconnected on every path.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException("TV service returned HTTP $status")
            }
            if (body.isBlank()) {
                throw IllegalStateException("TV service returned an empty response")
            }
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun buildPlaybackBaseUrls(credentials: ProviderCredentials, serverInfo: JSONObject?): List<String> {
        val configuredBaseUrl = effectiveBaseUrl(credentials)
        if (serverInfo == null) return listOf(configuredBaseUrl)

        val serverHost = serverInfo.optString("url", "").trim().trimEnd(*charArrayOf())
        if (serverHost.isBlank()) return listOf(configuredBaseUrl)

        val responseProtocol = serverInfo.optString("server_protocol", "")
            .trim()
            .lowercase(Locale.ROOT)
            .takeIf { it == "http" || it == "https" }
        val serverPort = serverInfo.optString("port", "").trim().toIntOrNull()
        val httpsPort = serverInfo.optString("https_port", "").trim().toIntOrNull()

        // A bare host gets server_protocol, or http by default, as its scheme so Uri.parse can
        // extract the host.
        val normalizedHost = if (serverHost.startsWith("http://", ignoreCase = true) || serverHost.startsWith("https://", ignoreCase = true)) {
            serverHost
        } else {
            "${responseProtocol ?: "http"}://$serverHost"
        }

        fun absoluteUrl(host: String, protocol: String, port: Int?): String {
            // Default ports are omitted (80 for http, 443 for https), so for example https with
            // port 443 gives no ":443".
            val includePort = port != null && !(protocol == "http" && port == 80) && !(protocol == "https" && port == 443)
            return buildString {
                append(protocol)
                append("://")
                append(host)
                if (includePort) {
                    append(':')
                    append(port)
                }
            }
        }

        val uri = Uri.parse(normalizedHost)
        // If no host can be parsed, only the configured address is returned.
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return listOf(configuredBaseUrl)
        val uriProtocol = uri.scheme?.lowercase(Locale.ROOT)
        val uriPort = uri.port.takeIf { it > 0 }

        return buildList {
            // server_protocol takes precedence over the scheme in the url field. Any other
            // protocol keeps normalizedHost unchanged.
            val protocol = responseProtocol ?: uriProtocol
            when (protocol) {
                "https" -> add(absoluteUrl(host, "https", httpsPort ?: uriPort))
                "http" -> add(absoluteUrl(host, "http", serverPort ?: uriPort))
                else -> add(normalizedHost.trimEnd(*charArrayOf()))
            }

            if (httpsPort != null) add(absoluteUrl(host, "https", httpsPort))
            if (serverPort != null) add(absoluteUrl(host, "http", serverPort))
            // Keep the exact address entered by the user as the final fallback.
            add(configuredBaseUrl)
        }.distinct()
            .filter { allowsPlaybackUrl(credentials, it) }
    }

    /**
     * Throws IllegalArgumentException when no server override is set. An address without a scheme
     * is treated as http.
     */
    private fun effectiveBaseUrl(credentials: ProviderCredentials): String {
        val override = credentials.genericServerOverride?.trim().orEmpty()
        require(override.isNotBlank()) { "TV service address is required" }
        val withScheme = if (override.startsWith("http://", true) || override.startsWith("https://", true)) override else "http://$override"
        return withScheme.trimEnd(*charArrayOf())
    }

    /**
     * Whether HTTPS is required depends only on the configured address, not on any address the
     * server reports.
     */
    internal fun requiresHttpsPlayback(credentials: ProviderCredentials): Boolean =
        effectiveBaseUrl(credentials).startsWith("https://", ignoreCase = true)

    private fun allowsPlaybackUrl(credentials: ProviderCredentials, url: String): Boolean =
        !requiresHttpsPlayback(credentials) || url.startsWith("https://", ignoreCase = true)

    /**
     * URLEncoder produces form encoding in UTF-8, which suits query strings but not path segments.
     */
    private fun queryEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Accepts a number or a numeric string. Zero, negatives, other types and unparseable text
     * become null, so an exp_date of "0" means no expiry.
     */
    private fun JSONObject.optLongFlexible(key: String): Long? {
        val value = opt(key) ?: return null
        val parsed = when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
        return parsed?.takeIf { it > 0L }
    }

    /**
     * Numbers are truncated by toInt, so 2.9 becomes 2 before the minimum check. Values below
     * minimum become null.
     */
    private fun JSONObject.optIntFlexible(key: String, minimum: Int): Int? {
        val value = opt(key) ?: return null
        val parsed = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        return parsed?.takeIf { it >= minimum }
    }

    /**
     * A missing key gives false. The strings "1" and "true" in any case count as true, and any
     * non-zero number counts as true.
     */
    private fun JSONObject.optBooleanFlexible(key: String): Boolean {
        val value = opt(key)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
    }

    /**
     * Decoding is tried only when the length is a multiple of 4 and the text matches the pattern.
     * The decoded text replaces the input only if it is non-blank and at least 90% printable,
     * counting newline, carriage return and tab as printable, so 20 decoded characters need 18
     * printable ones. Any decode failure returns the trimmed input.
     */
    private fun decodeMaybeBase64(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""

        val looksBase64 = raw.length % 4 == 0 && raw.matches(Regex(""))
        if (!looksBase64) return raw

        return runCatching {
            val decoded = Base64.decode(raw, Base64.DEFAULT).toString(Charsets.UTF_8).trim()
            val printable = decoded.count { it == '\n' || it == '\r' || it == '\t' || !it.isISOControl() }
            if (decoded.isBlank() || printable < (decoded.length * 0.9).toInt()) raw else decoded
        }.getOrDefault(raw)
    }

    /**
     * Later entries with the same category_id overwrite earlier ones, and blank names become
     * "Uncategorized".
     */
    private fun parseCategories(categories: JSONArray): Map<String, String> = buildMap {
        for (index in 0 until categories.length()) {
            val item = categories.optJSONObject(index) ?: continue
            val categoryId = item.opt("category_id")?.toString() ?: continue
            put(categoryId, item.optString("category_name", "").trim().ifBlank { "Uncategorized" })
        }
    }

    /**
     * Matches the exception message text case-insensitively, and the first match wins. A null
     * message or an unknown message gets the generic connection text.
     */
    private fun friendlyNetworkError(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("Unable to resolve host", ignoreCase = true) -> "Covia couldn't find that TV service address."
            message.contains("timed out", ignoreCase = true) -> "That TV service took too long to respond."
            message.contains("Cleartext", ignoreCase = true) -> "That TV service uses an HTTP connection that Android blocked."
            else -> "Covia couldn't connect to that TV service."
        }
    }

    companion object {
        /**
         * Used as the definition id that identifies this provider.
         */
        const val PROVIDER_ID = "generic_xtream"
    }
}
