/*
 * Reads items on each call, so every index must lie within that list.
 */
package net.zendalor.iptv.dev.ui

/** Maps a lazy list index to the key computed from that index and its item. */
internal class ItemsIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
