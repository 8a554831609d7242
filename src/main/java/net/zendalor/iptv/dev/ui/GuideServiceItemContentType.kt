/*
 * Reports a null content type for every service index; reading items[index] still throws when out
 * of range.
 */
package net.zendalor.iptv.dev.ui

class GuideServiceItemContentType(
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
