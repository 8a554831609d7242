/*
 * Wraps a per-item content type function as a lookup by list index.
 */
package net.zendalor.iptv.dev.ui

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
