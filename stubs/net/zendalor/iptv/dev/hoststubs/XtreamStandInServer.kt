/*
 * Stand-in for a user's Xtream-style IPTV provider, for runs and tests on this machine only. It
 * listens on the loopback address and answers the requests XtreamLiveTvProvider and the XMLTV
 * guide search make (login, live categories, live streams, short EPG, XMLTV, live stream URLs) from
 * a catalogue file it reads (provider-catalogue.tsv beside this file). It checks the login, filters
 * by the request and times programmes from the current half hour. A stream URL serves the media
 * file given to it (stand-in-live.ts, a two-second MPEG-TS, by default).
 *
 * Start: mvn -B -o -q compile exec:java -Dexec.mainClass=net.zendalor.iptv.dev.hoststubs.XtreamStandInServerKt
 *        [-Dexec.args="<port> [<catalogue file> [<media file>]]"]
 */
package net.zendalor.iptv.dev.hoststubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

class XtreamStandInServer(
    private val catalogueFile: File = File(DEFAULT_CATALOGUE),
    private val mediaFile: File? = File(DEFAULT_MEDIA),
    port: Int = 0,
) {
    private class Account(val username: String, val password: String, val status: String, val expiryDays: Long, val maxConnections: Int, val formats: List<String>)
    private class Channel(val streamId: String, val categoryId: String, val name: String, val epgId: String?, val icon: String?)
    private class Programme(val epgId: String, val startMinutes: Long, val lengthMinutes: Long, val title: String, val description: String)

    private val accounts = mutableListOf<Account>()
    private val categories = linkedMapOf<String, String>()
    private val channels = mutableListOf<Channel>()
    private val guideOnly = linkedMapOf<String, String>()
    private val programmes = mutableListOf<Programme>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to give the app as the TV service server. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        catalogueFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val f = line.split('\t')
            when (f[0]) {
                "account" -> accounts += Account(f[1], f[2], f[3], f[4].toLong(), f[5].toInt(), f[6].split(',').filter { it.isNotBlank() })
                "category" -> categories[f[1]] = f[2]
                "channel" -> channels += Channel(f[1], f[2], f[3], f[4].takeIf { it != "-" }, f[5].takeIf { it != "-" })
                "guide" -> guideOnly[f[1]] = f[2]
                "programme" -> programmes += Programme(f[1], f[2].toLong(), f[3].toLong(), f[4], f[5])
            }
        }
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "xtream-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: Exception) {
                runCatching { reply(exchange, 500, "text/plain", ByteArray(0)) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): XtreamStandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val account = accounts.firstOrNull { it.username == query["username"] && it.password == query["password"] }
        when {
            path == "/player_api.php" && query["action"] == null -> reply(exchange, 200, JSON, login(exchange, account))
            path == "/player_api.php" || path == "/xmltv.php" -> {
                if (account == null || !account.status.equals("Active", true)) return reply(exchange, 401, JSON, "")
                when (if (path == "/xmltv.php") "get_xmltv" else query["action"]) {
                    "get_live_categories" -> reply(exchange, 200, JSON, liveCategories())
                    "get_live_streams" -> reply(exchange, 200, JSON, liveStreams(query["category_id"]))
                    "get_short_epg" -> reply(exchange, 200, JSON, shortEpg(query["stream_id"], query["limit"]?.toIntOrNull() ?: 4))
                    "get_xmltv" -> reply(exchange, 200, "application/xml", xmltv())
                    else -> reply(exchange, 404, JSON, "")
                }
            }
            else -> stream(exchange, path.trim('/').split('/'))
        }
    }

    private fun login(exchange: HttpExchange, account: Account?): String {
        if (account == null) return """{"user_info":{"auth":0}}"""
        val expiry = System.currentTimeMillis() / 1000L + account.expiryDays * 86_400L
        return """{"user_info":{"username":${q(account.username)},"auth":1,"status":${q(account.status)},""" +
            """"exp_date":"$expiry","max_connections":"${account.maxConnections}","active_cons":"0",""" +
            """"allowed_output_formats":[${account.formats.joinToString(",") { q(it) }}]},""" +
            """"server_info":{"url":${q(exchange.localAddress.address.hostAddress)},"port":"${server.address.port}",""" +
            """"server_protocol":"http","timestamp_now":${System.currentTimeMillis() / 1000L}}}"""
    }

    private fun liveCategories(): String =
        categories.entries.joinToString(",", "[", "]") { (id, name) -> """{"category_id":${q(id)},"category_name":${q(name)},"parent_id":0}""" }

    private fun liveStreams(categoryId: String?): String =
        channels.filter { categoryId == null || it.categoryId == categoryId }.mapIndexed { index, channel ->
            """{"num":${index + 1},"name":${q(channel.name)},"stream_type":"live","stream_id":${channel.streamId},""" +
                """"stream_icon":${q(channel.icon.orEmpty())},"epg_channel_id":${channel.epgId?.let(::q) ?: "null"},""" +
                """"category_id":${q(channel.categoryId)},"direct_source":""}"""
        }.joinToString(",", "[", "]")

    /** Programmes of one stream that have not ended, earliest first, at most [limit]. */
    private fun shortEpg(streamId: String?, limit: Int): String {
        val epgId = channels.firstOrNull { it.streamId == streamId }?.epgId
        val now = System.currentTimeMillis() / 1000L
        val listings = timed(epgId).filter { (_, stop) -> stop > now }.take(limit.coerceAtLeast(1))
        return listings.joinToString(",", """{"epg_listings":[""", "]}") { (programme, stop) ->
            val start = stop - programme.lengthMinutes * 60
            """{"title":${q(programme.title)},"description":${q(programme.description)},"start_timestamp":"$start",""" +
                """"stop_timestamp":"$stop","now_playing":${if (now in start until stop) 1 else 0}}"""
        }
    }

    private fun xmltv(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"xtream-stand-in\">\n")
        val guide = channels.mapNotNull { channel -> channel.epgId?.let { it to channel.name } } + guideOnly.toList()
        guide.forEach { (id, name) -> append("<channel id=\"${x(id)}\"><display-name>${x(name)}</display-name></channel>\n") }
        guide.forEach { (id, _) ->
            timed(id).forEach { (programme, stop) ->
                val start = stop - programme.lengthMinutes * 60
                append("<programme start=\"${xmltvTime(start)}\" stop=\"${xmltvTime(stop)}\" channel=\"${x(id)}\">")
                append("<title>${x(programme.title)}</title><desc>${x(programme.description)}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    /** Programmes of [epgId] with their stop time, starting from the current half hour. */
    private fun timed(epgId: String?): List<Pair<Programme, Long>> {
        val now = System.currentTimeMillis() / 1000L
        val halfHour = now - now % 1800
        return programmes.filter { epgId != null && it.epgId == epgId }
            .map { it to halfHour + (it.startMinutes + it.lengthMinutes) * 60 }
            .sortedBy { (programme, stop) -> stop - programme.lengthMinutes * 60 }
    }

    /** /live/{user}/{pass}/{id}.{ext} or /{user}/{pass}/{id}: the media file for a known stream. */
    private fun stream(exchange: HttpExchange, parts: List<String>) {
        val segments = if (parts.firstOrNull() == "live") parts.drop(1) else parts
        val account = segments.takeIf { it.size == 3 }?.let { (user, pass) ->
            accounts.firstOrNull { it.username == decode(user) && it.password == decode(pass) }
        }
        val streamId = segments.lastOrNull()?.let(::decode)?.substringBefore('.')
        // Every known stream id gets this one file, sent whole with a fixed length, so playback
        // stops at its end, while a provider's live URL keeps sending.
        val media = mediaFile?.takeIf { it.isFile }
        when {
            account == null || !account.status.equals("Active", true) -> reply(exchange, 401, "text/plain", ByteArray(0))
            channels.none { it.streamId == streamId } || media == null -> reply(exchange, 404, "text/plain", ByteArray(0))
            else -> reply(exchange, 200, "video/mp2t", media.readBytes())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty() && exchange.requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")) {
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }
            return reply(exchange, status, "$type; charset=utf-8", zipped.toByteArray())
        }
        reply(exchange, status, "$type; charset=utf-8", bytes)
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun q(value: String) = buildString {
        append('"')
        value.forEach { c ->
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    private fun x(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun xmltvTime(seconds: Long) = XMLTV_TIME.format(Instant.ofEpochSecond(seconds))

    companion object {
        const val DEFAULT_CATALOGUE = "stubs/net/zendalor/iptv/dev/hoststubs/provider-catalogue.tsv"
        const val DEFAULT_MEDIA = "stubs/net/zendalor/iptv/dev/hoststubs/stand-in-live.ts"
        private const val JSON = "application/json"
        private val XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
    }
}

/** Runs the stand-in in the foreground: args are [port (8080)] [catalogue file] [media file]. */
fun main(args: Array<String>) {
    val server = XtreamStandInServer(
        catalogueFile = File(args.getOrNull(1) ?: XtreamStandInServer.DEFAULT_CATALOGUE),
        mediaFile = File(args.getOrNull(2) ?: XtreamStandInServer.DEFAULT_MEDIA),
        port = args.getOrNull(0)?.toInt() ?: 8080,
    ).start()
    println("Stand-in Xtream provider at ${server.baseUrl} (user demo, password stand-in-pass)")
    Thread.currentThread().join()
}
