/*
 * Reports a null content type for every drawer index; the items[index] read still throws for an
 * out-of-range index.
 */
package net.zendalor.iptv.dev.ui

class GuideDrawerItemContentType(
    val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
