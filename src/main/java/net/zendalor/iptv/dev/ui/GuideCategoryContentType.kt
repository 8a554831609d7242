/*
 * Answers the content type for a guide-category row index: always null, and an index outside items
 * throws first.
 */
package net.zendalor.iptv.dev.ui

class GuideCategoryContentType(
    private val items: List<GuideCategory>,
) : (Int) -> Any? {
    // Every row uses the same content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
