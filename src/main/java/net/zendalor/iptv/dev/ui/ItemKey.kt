/*
 * Turns a per-item key function into a key lookup by list index.
 */
package net.zendalor.iptv.dev.ui

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
