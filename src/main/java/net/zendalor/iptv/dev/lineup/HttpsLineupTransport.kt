/*
 * Performs one lineup HTTP exchange over HTTPS against the configured project URL plus the request
 * path, sending the API key and a bearer token. It returns the status code and body. Opening and
 * I/O failures become UNAVAILABLE, and the connection is always disconnected in finally.
 */
package net.zendalor.iptv.dev.lineup

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import net.zendalor.iptv.dev.account.AccountConfiguration

object HttpsLineupTransport : LineupHttpTransport {
    override fun exchange(
        configuration: AccountConfiguration,
        request: LineupHttpRequest,
        token: String
    ): LineupHttpResponse {
        val connection = try {
            URI.create("${configuration.environment.projectUrl}${request.path}").toURL().openConnection() as HttpsURLConnection
        } catch (_: IOException) {
            throw LineupSyncException(LineupFailure.UNAVAILABLE)
        }
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // The method depends only on whether a body is present: POST with a body, GET without
            // one.
            connection.requestMethod = if (request.body == null) "GET" else "POST"
            connection.setRequestProperty("apikey", configuration.publishableKey)
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length streaming sends exactly body.size bytes.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Non-2xx responses return an empty body; neither the input nor the error stream is
            // read.
            if (code !in 200..299) return LineupHttpResponse(code, ByteArray(0))
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(4096)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // The limit is checked before writing. With a limit of 10,000 and 8,192 bytes
                    // already buffered, a 4,096-byte read gives 12,288 and fails.
                    checkLineup(buffer.size() + read <= request.maxResponseBytes)
                    buffer.write(chunk, 0, read)
                }
            }
            return LineupHttpResponse(code, buffer.toByteArray())
        } catch (_: IOException) {
            throw LineupSyncException(LineupFailure.UNAVAILABLE)
        } finally {
            connection.disconnect()
        }
    }
}
