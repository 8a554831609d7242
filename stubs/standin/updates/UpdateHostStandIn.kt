/*
 * Stand-in for the update host https://updates.example, which cannot be reached from here. A JDK
 * HttpsServer that serves one release APK file it is given: GET /download/update.json answers the
 * manifest CoviaUpdater reads (package name, version, version code, the download URL of the file
 * and its SHA-256, computed from the file at each request), and GET of that download URL answers
 * the file. Every other path is 404. Point updates.example at its address with a hosts file
 * (-Djdk.net.hosts.file) and have the client trust its certificate.
 */
package standin.updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateHostStandIn(
    private val apk: File,
    private val version: String,
    private val versionCode: Long,
    sslContext: SSLContext,
    address: InetSocketAddress = InetSocketAddress("127.0.0.3", 443),
    private val releaseNotes: String? = null,
) : AutoCloseable {
    private val apkPath = "/download/releases/player-$version-$versionCode.apk"
    private val server = HttpsServer.create(address, 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        start()
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
            path == "/download/update.json" -> {
                val body = manifest().toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            path == apkPath && apk.isFile -> {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, apk.length())
                apk.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun manifest(): String {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            .joinToString("") { "%02x".format(it) }
        val fields = listOfNotNull(
            "packageName" to quote("tv.covia.player"),
            "version" to quote(version),
            "versionCode" to versionCode.toString(),
            "downloadUrl" to quote("https://updates.example$apkPath"),
            "sha256" to quote(sha256),
            releaseNotes?.let { "releaseNotes" to quote(it) },
        )
        return fields.joinToString(",", "{", "}") { (name, value) -> "\"$name\":$value" }
    }

    private fun quote(text: String) = text.map { c ->
        when {
            c == '"' || c == '\\' -> "\\$c"
            c < ' ' || c > '~' -> "\\u%04x".format(c.code)
            else -> c.toString()
        }
    }.joinToString("", "\"", "\"")

    override fun close() = server.stop(0)
}

/** An SSLContext that presents the key and certificate of a PKCS12 key store. */
fun serverSslContext(keyStore: File, password: CharArray): SSLContext {
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
}

/** Usage: <release.apk> <version> <versionCode> <host.p12> <password> [bind address, default 127.0.0.3] */
fun main(args: Array<String>) {
    val context = serverSslContext(File(args[3]), args[4].toCharArray())
    UpdateHostStandIn(File(args[0]), args[1], args[2].toLong(), context,
        InetSocketAddress(args.getOrElse(5) { "127.0.0.3" }, 443))
    println("Update host stand-in serving https://updates.example/download/update.json")
}
