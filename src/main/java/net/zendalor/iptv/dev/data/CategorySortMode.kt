/*
 * Chooses between provider order, a user-saved order and case-insensitive alphabetical order.
 */
package net.zendalor.iptv.dev.data

enum class CategorySortMode {
    PROVIDER,
    CUSTOM,
    ALPHABETICAL,
}
