/*
 * Keeps up to 64 logo bitmaps in memory, keyed by URL, evicting the least recently used entry.
 */
package net.zendalor.iptv.dev.ui

import android.graphics.Bitmap
import android.util.LruCache

internal object ChannelLogoCache {
    private val cache =
        object : LruCache<String, Bitmap>(64) {
        }

    fun get(url: String): Bitmap? = cache.get(url)

    fun put(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }
}
