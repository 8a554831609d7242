/*
 * Pairs a service id with the category snapshot expected for it.
 */
package net.zendalor.iptv.dev.data

data class LineupSwitchCategories(
    val serviceId: String,
    val expected: CategorySyncSnapshot,
)
