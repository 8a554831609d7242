/*
 * Item-key provider for the service list: calls key with each index and its items entry, which may
 * be null.
 */
package net.zendalor.iptv.dev.ui

class GuideServiceItemKey(
    val key: Function2<Int, Any?, Any>,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
