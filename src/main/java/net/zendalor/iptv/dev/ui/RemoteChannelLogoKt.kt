/*
 * Shows a channel logo bitmap fetched over HTTP, or the supplied fallback composable while no
 * bitmap is available. ChannelLogoCache is read synchronously for the first frame and read again
 * inside produceState. After a successful download on the IO dispatcher, the cache is filled.
 */
package net.zendalor.iptv.dev.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RemoteChannelLogo(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    allowNetwork: Boolean = true,
    fallback: @Composable () -> Unit,
) {
    // Seeding from the cache lets a cached logo appear on the first composition without showing
    // the fallback first.
    val cached = url?.let(ChannelLogoCache::get)
    // The producer restarts whenever url or allowNetwork changes, so a stale bitmap is replaced or
    // cleared.
    val bitmap by produceState<Bitmap?>(initialValue = cached, key1 = url, key2 = allowNetwork) {
        if (url.isNullOrBlank()) {
            value = null
            return@produceState
        }
        ChannelLogoCache.get(url)?.let { value = it; return@produceState }
        // With network disallowed, only cached logos appear and everything else uses the fallback.
        if (!allowNetwork) {
            value = null
            return@produceState
        }
        // A failed load returns null and is not cached, so a later composition with the same url
        // tries again.
        value = withContext(Dispatchers.IO) {
            loadRemoteBitmap(url)?.also { ChannelLogoCache.put(url, it) }
        }
    }
    val loadedBitmap = bitmap
    if (loadedBitmap != null) {
        Image(
            bitmap = loadedBitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        fallback()
    }
}

// Follows up to four redirects by hand, resolving relative Location headers against the current URL.
private fun loadRemoteBitmap(initialUrl: String): Bitmap? {
    var url = initialUrl
    // After four hops without a 2xx response, the loop ends and the function returns null.
    repeat(4) {
        val connection = (try { URL(url).openConnection() } catch (_: Exception) { return null }) as? HttpURLConnection ?: return null
        try {
            connection.connectTimeout = 4_000
            connection.readTimeout = 5_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "AxisIPTV/0.1 AndroidTV")
            connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")
            connection.connect()
            when (connection.responseCode) {
                in 200..299 -> return connection.inputStream.buffered().use { input ->
                    BitmapFactory.decodeStream(input)
                }
                in 300..399 -> {
                    // A 3xx response without a Location header ends the attempt with null.
                    val next = connection.getHeaderField("Location") ?: return null
                    url = URL(URL(url), next).toString()
                }
                else -> return null
            }
        } catch (_: Exception) {
            // Timeouts, I/O errors or an unusable redirect target all yield null, so the caller
            // shows the fallback.
            return null
        } finally {
            // This runs on every path, including the returns inside the try, so each hop's
            // connection is released.
            connection.disconnect()
        }
    }
    return null
}
