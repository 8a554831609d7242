/*
 * Wraps another DataSource and refuses to open any http address. Reads, URI, headers and close
 * pass straight to the upstream. Redirects inside the upstream are not seen here; the HTTP factory
 * turns off cross-protocol redirects for the same services.
 */
package net.zendalor.iptv.dev.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/** Encloses playback redirects so an HTTPS service cannot send media over HTTP. */
class HttpsPlaybackDataSource(private val upstream: DataSource) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // The comparison ignores case, so HTTP is refused too; a null scheme compares false and
        // reaches the upstream.
        if (dataSpec.uri.scheme.equals("http", ignoreCase = true)) {
            throw IOException("An HTTPS TV service cannot use an HTTP playback address.")
        }
        return upstream.open(dataSpec)
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    @Throws(IOException::class)
    override fun close() = upstream.close()
}
