/*
 * Carries saved personalization alongside sync state, a local edit generation and an adoption
 * flag.
 */
package net.zendalor.iptv.dev.data

data class CategorySyncSnapshot(
    val saved: CategoryPersonalization,
    val state: String?,
    val localEditGeneration: Long,
    val lineupState: String?,
    val requiresAdoption: Boolean = false,
)
