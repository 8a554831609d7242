/*
 * Toggles one channel's favorite membership inside a DataStore edit, keeping the membership set,
 * the stored order and the snap map in step, and signals success through the shared BooleanRef. A
 * non-null expected lineup makes the edit conditional on the saved lineup still matching it.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.jvm.internal.Ref
import kotlin.sequences.Sequence

internal class FavoriteMembershipEdit(
    private val expected: SavedFavoriteLineup?,
    private val repository: SettingsRepository,
    private val accountScope: String,
    private val membershipKey: Preferences.Key<Set<String>>,
    private val addOnly: Boolean,
    private val channelId: String,
    private val applied: Ref.BooleanRef,
    private val orderKey: Preferences.Key<String>,
    private val catalogueOrder: Sequence<String>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // On a mismatch nothing is written and applied is left unset.
        if (expected != null &&
            repository.savedFavoriteLineup(
                preferences = preferences,
                accountScope = accountScope
            ) != expected
        ) {
            return
        }
        val members = preferences[membershipKey].orEmpty()
        // With addOnly, an existing member counts as success and nothing is written.
        if (addOnly && members.contains(channelId)) {
            applied.element = true
            return
        }
        val order = repository.decodeFavoriteOrder(preferences[orderKey]).toMutableList()
        // Removal also strips the channel from the order and drops its snap entry, and snaps are
        // rewritten only if an entry existed.
        if (members.contains(channelId)) {
            preferences[membershipKey] = members - channelId
            order.removeAll { orderedChannelId -> orderedChannelId == channelId }
            val snapKey = repository.favoriteSnapKey(accountScope)
            val snaps = repository.decodeFavoriteSnaps(preferences[snapKey]).toMutableMap()
            if (snaps.remove(channelId) != null) {
                preferences[snapKey] = repository.encodeFavoriteSnaps(snaps = snaps)
            }
        } else {
            // Members missing from the stored order are appended in catalogue order.
            val reconciled = (members - order.toSet()).toMutableSet()
            if (reconciled.isNotEmpty()) {
                // filter(reconciled::remove) keeps and consumes pending members, so each is
                // appended once; for example, members {a,c}, order [c] and catalogue a,b,c yield
                // [c,a].
                catalogueOrder
                    .filter(reconciled::remove)
                    .forEach(order::add)
            }
            preferences[membershipKey] = members + channelId
            if (!order.contains(channelId)) {
                order.add(channelId)
            }
        }
        preferences[orderKey] = repository.encodeFavoriteOrder(order)
        // Both write paths record a local lineup edit before applied is set.
        repository.recordLineupChange(
            preferences = preferences,
            accountScope = accountScope,
            changeKey = repository.lineupSyncLocalEditKey(accountScope = accountScope)
        )
        applied.element = true
    }
}
