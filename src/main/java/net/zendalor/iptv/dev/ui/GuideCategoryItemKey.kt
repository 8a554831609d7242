/*
 * Builds a row key by passing an index and that index's guide category to key.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel

class GuideCategoryItemKey(
    private val key: (index: Int, category: AxisChannel) -> Any,
    private val items: List<AxisChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
