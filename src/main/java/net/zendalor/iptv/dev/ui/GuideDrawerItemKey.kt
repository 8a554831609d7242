/*
 * Item-key provider for the drawer list: builds each key by passing the index and its items entry
 * to key.
 */
package net.zendalor.iptv.dev.ui

class GuideDrawerItemKey(
    val key: Function2<Int, String, Any>,
    val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(
            index,
            items[index]
        )
    }
}
