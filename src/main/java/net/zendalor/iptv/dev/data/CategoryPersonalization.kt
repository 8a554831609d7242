/*
 * Holds a user's category choices, all empty by default in provider order.
 */
package net.zendalor.iptv.dev.data

data class CategoryPersonalization(
    val hiddenCategories: Set<String> = emptySet(),
    val customOrder: List<String> = emptyList(),
    val sortMode: CategorySortMode = CategorySortMode.PROVIDER,
)
