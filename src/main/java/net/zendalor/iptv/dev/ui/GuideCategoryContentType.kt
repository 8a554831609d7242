/*
 * Answers the content type for a guide-category row index: always null, and an index outside items
 * throws first.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel

class GuideCategoryContentType(
    private val items: List<AxisChannel>,
) : (Int) -> Any? {
    // Every row uses the same content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
