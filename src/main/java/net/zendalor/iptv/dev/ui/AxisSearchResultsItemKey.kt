/*
 * Builds a row key by passing an index and that index's search result to key.
 */
package net.zendalor.iptv.dev.ui

class AxisSearchResultsItemKey(
    private val key: (index: Int, item: AxisSearchResult) -> Any,
    private val items: List<AxisSearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
