/*
 * Immutable snapshot of one service's favorite channels, their order, snap values and category
 * personalization, with an optional account scope.
 */
package net.zendalor.iptv.dev.data

data class SettingsServiceBackupState(
    val serviceId: String,
    val accountScope: String?,
    val favoriteChannelIds: Set<String>,
    val favoriteChannelOrder: List<String>,
    val favoriteSnaps: Map<String, Int>,
    val categoryPersonalization: CategoryPersonalization
)
