/*
 * A key function that ignores its item and always returns null.
 */
package net.zendalor.iptv.dev.ui

private object NoKeyItem : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
