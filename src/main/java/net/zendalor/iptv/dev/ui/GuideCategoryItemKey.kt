/*
 * Builds a row key by passing an index and that index's guide category to key.
 */
package net.zendalor.iptv.dev.ui

class GuideCategoryItemKey(
    private val key: (index: Int, category: GuideCategory) -> Any,
    private val items: List<GuideCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
