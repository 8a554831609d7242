/*
 * Answers the content type for a search-result row index: always null, and an index outside items
 * throws before null is returned.
 */
package net.zendalor.iptv.dev.ui

class AxisSearchResultsContentType(
    private val items: List<AxisSearchResult>,
) : (Int) -> Any? {
    // Every row uses the same content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
