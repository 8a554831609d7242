/*
 * Runs inside a preferences edit in a fixed order: both collision checks come first, so a rejected
 * move throws before any key changes; then beforeMove runs, then the copy, the source cleanup and
 * the lineup change records for both scopes.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

// Moves favorites, order, snapshots and reminders from one account scope to another.
internal class MigrateFavoriteScopeEdit(
    private val retainedAccountScopes: Set<String>,
    private val fromScope: String?,
    private val toScope: String,
    private val repository: SettingsRepository,
    private val beforeMove: () -> Unit
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val destinationUsedByRetainedProfile = toScope in retainedAccountScopes
        // A null fromScope never matches, because the set holds only non-null strings.
        val sourceUsedByRetainedProfile = fromScope in retainedAccountScopes
        if (destinationUsedByRetainedProfile || sourceUsedByRetainedProfile) {
            throw TvServiceScopeCollisionException(
                "Another saved TV Service uses that account. Its channel setup was kept. No account change was saved."
            )
        }
        if (repository.hasFavoriteScopeState(preferences, toScope)) {
            throw TvServiceScopeCollisionException(
                "The destination account already has saved channel settings. Both setups were kept. No account change was saved."
            )
        }
        // beforeMove runs only after both checks pass, and it runs even when fromScope is null or
        // blank.
        beforeMove()
        // A null or blank source ends the edit here and leaves the destination keys and lineup
        // records untouched.
        val source = fromScope?.takeIf(String::isNotBlank) ?: return
        val favorites = preferences[repository.favoriteKey(source)]
        val order = preferences[repository.favoriteOrderKey(source)]
        val snapshots = preferences[repository.favoriteSnapKey(source)]
        val reminders = preferences[repository.reminderKey(source)]
        // Destination keys are cleared before the copy so that nothing missing in the source
        // survives there; a source with favorites but no reminders leaves toScope with no
        // reminders.
        preferences.remove(repository.favoriteKey(toScope))
        preferences.remove(repository.favoriteOrderKey(toScope))
        preferences.remove(repository.favoriteSnapKey(toScope))
        preferences.remove(repository.reminderKey(toScope))
        favorites?.let { preferences[repository.favoriteKey(toScope)] = it }
        order?.let { preferences[repository.favoriteOrderKey(toScope)] = it }
        snapshots?.let { preferences[repository.favoriteSnapKey(toScope)] = it }
        reminders?.let { preferences[repository.reminderKey(toScope)] = it }
        preferences.remove(repository.favoriteKey(source))
        preferences.remove(repository.favoriteOrderKey(source))
        preferences.remove(repository.favoriteSnapKey(source))
        preferences.remove(repository.reminderKey(source))
        // Lineup changes are recorded for both the emptied source and the filled destination, each
        // under its own untracked key.
        repository.recordLineupChange(preferences, source, repository.lineupSyncUntrackedKey(source))
        repository.recordLineupChange(preferences, toScope, repository.lineupSyncUntrackedKey(toScope))
    }
}
