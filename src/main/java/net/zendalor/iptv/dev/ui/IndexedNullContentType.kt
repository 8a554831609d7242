/*
 * Gives a null content type for each index, but still reads the entry first.
 */
package net.zendalor.iptv.dev.ui

private class IndexedNullContentType(
    private val items: List<Any?>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
