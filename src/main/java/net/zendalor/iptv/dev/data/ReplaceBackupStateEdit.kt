/*
 * Replaces the stored settings with a backup inside one preferences edit. It first clears the
 * last-channel entry, every listed service's category keys and every listed account scope's
 * favorite keys. It then writes the backup's values back. The repository supplies every key,
 * encoder and bookkeeping step, so this class only decides which keys are removed or set and in
 * what order. The clearing must run before the restoring, so that a service or scope whose backup
 * holds nothing ends with its keys absent rather than keeping old data.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences

class ReplaceBackupStateEdit(
    private val serviceIdsToClear: Set<String>,
    private val accountScopesToClear: Set<String>,
    private val backup: SettingsBackupState,
    private val repository: SettingsRepository,
    private val restoredServiceIds: Set<String>,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // The last channel id is always removed and never restored, while the last successful
        // channel id is taken from the backup below.
        preferences.remove(SettingsRepository.Keys.lastChannelId)
        serviceIdsToClear.forEach { serviceId ->
            preferences.remove(repository.hiddenCategoryKey(serviceId))
            preferences.remove(repository.categoryOrderKey(serviceId))
            preferences.remove(repository.categorySortKey(serviceId))
            preferences.remove(repository.categorySyncStateKey(serviceId))
            // A service listed in restoredServiceIds has its restore flag set to true and its
            // category generation advanced. Any other cleared service has both its restore and
            // edit keys dropped.
            if (serviceId in restoredServiceIds) {
                preferences[repository.categoryRestoreKey(serviceId)] = true
                repository.advanceCategoryGeneration(preferences, serviceId)
            } else {
                preferences.remove(repository.categoryRestoreKey(serviceId))
                preferences.remove(repository.categoryEditKey(serviceId))
            }
        }
        accountScopesToClear.forEach { scopeKey ->
            preferences.remove(repository.favoriteKey(scopeKey))
            preferences.remove(repository.favoriteOrderKey(scopeKey))
            preferences.remove(repository.favoriteSnapKey(scopeKey))
            // Each cleared scope also has a lineup change recorded, passing that scope's untracked
            // sync key.
            repository.recordLineupChange(preferences, scopeKey, repository.lineupSyncUntrackedKey(scopeKey))
        }

        // A null or blank id removes the key rather than storing it, so "  " ends up unset.
        val restoredLastSuccessful = backup.lastSuccessfulChannelId?.takeIf { it.isNotBlank() }
        if (restoredLastSuccessful != null) {
            preferences[SettingsRepository.Keys.lastSuccessfulChannelId] = restoredLastSuccessful
        } else {
            preferences.remove(SettingsRepository.Keys.lastSuccessfulChannelId)
        }
        preferences[SettingsRepository.Keys.onboardingComplete] = backup.onboardingComplete

        // Empty collections are skipped, so a key cleared above stays absent instead of being
        // written empty. A backup entry with a null or blank accountScope restores no favorites.
        backup.services.forEach { serviceBackup ->
            serviceBackup.accountScope?.takeIf { it.isNotBlank() }?.let { scopeKey ->
                if (serviceBackup.favoriteChannelIds.isNotEmpty()) {
                    preferences[repository.favoriteKey(scopeKey)] = serviceBackup.favoriteChannelIds
                }
                if (serviceBackup.favoriteChannelOrder.isNotEmpty()) {
                    preferences[repository.favoriteOrderKey(scopeKey)] =
                        repository.encodeFavoriteOrder(serviceBackup.favoriteChannelOrder)
                }
                if (serviceBackup.favoriteSnaps.isNotEmpty()) {
                    preferences[repository.favoriteSnapKey(scopeKey)] =
                        repository.encodeFavoriteSnaps(serviceBackup.favoriteSnaps)
                }
            }

            val state = serviceBackup.categoryPersonalization
            if (state.hiddenCategories.isNotEmpty()) {
                preferences[repository.hiddenCategoryKey(serviceBackup.serviceId)] = state.hiddenCategories
            }
            if (state.customOrder.isNotEmpty()) {
                preferences[repository.categoryOrderKey(serviceBackup.serviceId)] =
                    repository.encodeCategoryOrder(state.customOrder)
            }
            // The sort mode is always written, as its enum name, even when the hidden and order
            // lists are empty.
            preferences[repository.categorySortKey(serviceBackup.serviceId)] = state.sortMode.name
        }
    }
}
