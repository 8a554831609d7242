/*
 * Declares the app's preference DataStore on Context and builds reminder ids from a channel and a
 * start time. SettingsRepository builds the data/ flows, collectors and edits over that DataStore:
 * the last channel, onboarding, My Channels per account scope, program reminders, provider
 * category choices per service, lineup and category sync state, and the backup export and replace.
 */
package net.zendalor.iptv.dev.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.backup.requireCompleteBackupScopeCoverage
import org.json.JSONArray
import org.json.JSONObject

private val Context.axisSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "axis_settings")

/**
 * Only the channel id is trimmed, so " news " with 1700 gives "news@1700".
 */
fun axisProgramReminderId(channelId: String, startTimestamp: Long): String {
    return "${channelId.trim()}@$startTimestamp"
}

class SettingsRepository(context: Context) {
    private val dataStore = context.applicationContext.axisSettingsDataStore

    object Keys {
        val lastChannelId = stringPreferencesKey("last_channel_id")
        val lastSuccessfulChannelId = stringPreferencesKey("last_successful_channel_id")
        val onboardingComplete = booleanPreferencesKey("onboarding_complete")
    }

    val lastChannelId: Flow<String?> = LastChannelIdFlow(dataStore.data)
    val lastSuccessfulChannelId: Flow<String?> = LastSuccessfulChannelIdFlow(dataStore.data)
    val onboardingComplete: Flow<Boolean> = OnboardingCompleteFlow(dataStore.data)

    suspend fun setLastChannelId(id: String) {
        dataStore.edit(SetLastChannelIdEdit(id)::invoke)
    }

    suspend fun setLastSuccessfulChannelId(id: String?) {
        dataStore.edit(SetLastSuccessfulChannelIdEdit(id)::invoke)
    }

    suspend fun setOnboardingComplete(complete: Boolean) {
        dataStore.edit(SetOnboardingCompleteEdit(complete)::invoke)
    }

    fun favoriteKey(accountScope: String) = stringSetPreferencesKey("favorite_channel_ids_v1_$accountScope")
    fun favoriteOrderKey(accountScope: String) = stringPreferencesKey("favorite_channel_order_v2_$accountScope")
    fun favoriteSnapKey(accountScope: String) = stringPreferencesKey("favorite_channel_snaps_v1_$accountScope")
    fun reminderKey(accountScope: String) = stringPreferencesKey("program_reminders_v1_$accountScope")
    fun hiddenCategoryKey(serviceId: String) = stringSetPreferencesKey("hidden_provider_categories_v1_$serviceId")
    fun categoryOrderKey(serviceId: String) = stringPreferencesKey("provider_category_order_v1_$serviceId")
    fun categorySortKey(serviceId: String) = stringPreferencesKey("provider_category_sort_v1_$serviceId")
    fun categorySyncStateKey(serviceId: String) = stringPreferencesKey("provider_category_sync_state_v1_$serviceId")
    fun categoryRestoreKey(serviceId: String) = booleanPreferencesKey("provider_category_restored_v1_$serviceId")
    fun categoryEditKey(serviceId: String) = longPreferencesKey("provider_category_edit_generation_v1_$serviceId")
    fun lineupSyncStateKey(accountScope: String) = stringPreferencesKey("lineup_sync_state_v1_$accountScope")
    fun lineupSyncUntrackedKey(accountScope: String) = longPreferencesKey("lineup_sync_untracked_generation_v1_$accountScope")
    fun lineupSyncLocalEditKey(accountScope: String) = longPreferencesKey("lineup_sync_local_edit_generation_v1_$accountScope")

    fun encodeFavoriteOrder(order: List<String>): String = JSONArray(order).toString()

    fun decodeFavoriteOrder(value: String?): List<String> = decodeStringList(value)

    fun encodeFavoriteSnaps(snaps: Map<String, Int>): String = JSONObject().apply {
        snaps.entries.sortedWith(FavoriteSnapComparator()).forEach { (channelId, slot) -> put(channelId, slot) }
    }.toString()

    fun decodeFavoriteSnaps(value: String?): Map<String, Int> = runCatching {
        val json = JSONObject(value ?: return emptyMap())
        json.keys().asSequence().associateWith { json.getInt(it) }.filterValues { it > 0 }
    }.getOrDefault(emptyMap())

    fun encodeCategoryOrder(order: List<String>): String = JSONArray(order).toString()

    private fun decodeStringList(value: String?): List<String> = runCatching {
        val json = JSONArray(value ?: return emptyList())
        (0 until json.length()).map(json::getString).distinct()
    }.getOrDefault(emptyList())

    fun String?.decodeProgramReminders(): List<AxisProgramReminder> = runCatching {
        val json = JSONArray(this ?: return emptyList())
        (0 until json.length()).map { index ->
            val item = json.getJSONObject(index)
            AxisProgramReminder(
                channelId = item.getString("channelId"),
                channelName = item.getString("channelName"),
                programTitle = item.getString("programTitle"),
                startTimestamp = item.getLong("startTimestamp"),
                stopTimestamp = if (item.isNull("stopTimestamp")) null else item.getLong("stopTimestamp"),
            )
        }.sortedWith(ProgramReminderDecodeComparator())
    }.getOrDefault(emptyList())

    private fun encodeProgramReminders(reminders: List<AxisProgramReminder>): String = JSONArray().apply {
        reminders.sortedWith(ProgramReminderEncodeComparator()).forEach { reminder ->
            put(
                JSONObject()
                    .put("channelId", reminder.channelId)
                    .put("channelName", reminder.channelName)
                    .put("programTitle", reminder.programTitle)
                    .put("startTimestamp", reminder.startTimestamp)
                    .put("stopTimestamp", reminder.stopTimestamp ?: JSONObject.NULL),
            )
        }
    }.toString()

    fun savedFavoriteLineup(preferences: Preferences, accountScope: String): SavedFavoriteLineup =
        SavedFavoriteLineup(
            ids = preferences[favoriteKey(accountScope)].orEmpty(),
            order = decodeFavoriteOrder(preferences[favoriteOrderKey(accountScope)]),
            snaps = decodeFavoriteSnaps(preferences[favoriteSnapKey(accountScope)]),
        )

    fun hasFavoriteScopeState(preferences: Preferences, accountScope: String): Boolean =
        favoriteKey(accountScope) in preferences ||
            favoriteOrderKey(accountScope) in preferences ||
            favoriteSnapKey(accountScope) in preferences ||
            reminderKey(accountScope) in preferences

    fun savedCategories(snapshot: Preferences, serviceId: String): CategoryPersonalization =
        CategoryPersonalization(
            hiddenCategories = snapshot[hiddenCategoryKey(serviceId)].orEmpty(),
            customOrder = decodeStringList(snapshot[categoryOrderKey(serviceId)]),
            sortMode = CategorySortMode.entries.firstOrNull { it.name == snapshot[categorySortKey(serviceId)] }
                ?: CategorySortMode.PROVIDER,
        )

    fun categorySyncSnapshot(snapshot: Preferences, serviceId: String, lineupScope: String): CategorySyncSnapshot =
        CategorySyncSnapshot(
            saved = savedCategories(snapshot, serviceId),
            state = snapshot[categorySyncStateKey(serviceId)],
            localEditGeneration = snapshot[categoryEditKey(serviceId)] ?: 0L,
            lineupState = snapshot[lineupSyncStateKey(lineupScope)],
            requiresAdoption = snapshot[categoryRestoreKey(serviceId)] == true,
        )

    fun Preferences.lineupSyncSnapshot(scope: String): LineupSyncSnapshot =
        LineupSyncSnapshot(
            saved = savedFavoriteLineup(this, scope),
            state = this[lineupSyncStateKey(scope)],
            localEditGeneration = this[lineupSyncLocalEditKey(scope)] ?: 0L,
            untrackedGeneration = this[lineupSyncUntrackedKey(scope)] ?: 0L,
        )

    // Counts a change of the scope's saved lineup under the given generation key.
    fun recordLineupChange(preferences: MutablePreferences, accountScope: String, changeKey: Preferences.Key<Long>) {
        preferences[changeKey] = (preferences[changeKey] ?: 0L) + 1L
    }

    fun advanceCategoryGeneration(preferences: MutablePreferences, serviceId: String) {
        preferences[categoryEditKey(serviceId)] = (preferences[categoryEditKey(serviceId)] ?: 0L) + 1L
    }

    fun favoriteLineup(accountScope: String): Flow<SavedFavoriteLineup> =
        FavoriteLineupFlow(dataStore.data, this, accountScope).filterNotNull()

    fun programReminders(accountScope: String): Flow<List<AxisProgramReminder>> =
        ProgramRemindersFlow(dataStore.data, this, reminderKey(accountScope))

    fun categoryPersonalization(serviceId: String): Flow<CategoryPersonalization> =
        CategoryPersonalizationFlow(dataStore.data, this, serviceId)

    fun categorySyncSnapshot(serviceId: String, lineupScope: String): Flow<CategorySyncSnapshot> =
        CategorySyncSnapshotFlow(dataStore.data, this, serviceId, lineupScope)

    fun lineupSyncScopes(): Flow<Set<String>> = LineupSyncScopesFlow(dataStore.data)

    fun lineupSyncSnapshot(scope: String): Flow<LineupSyncSnapshot> = LineupSyncSnapshotFlow(dataStore.data, this, scope)

    /**
     * Returns whether the channel is a favourite after the toggle, or null when the saved lineup
     * no longer matched expected and nothing was written.
     */
    suspend fun toggleFavoriteChannel(
        accountScope: String,
        channelId: String,
        orderedKnownChannelIds: Sequence<String> = emptySequence(),
        expected: SavedFavoriteLineup? = null,
    ): Boolean? = editFavoriteMembership(accountScope, channelId, orderedKnownChannelIds, expected, addOnly = false)

    suspend fun addFavoriteChannel(
        accountScope: String,
        channelId: String,
        orderedKnownChannelIds: Sequence<String> = emptySequence(),
    ): Boolean? = editFavoriteMembership(accountScope, channelId, orderedKnownChannelIds, null, addOnly = true)

    private suspend fun editFavoriteMembership(
        accountScope: String,
        channelId: String,
        orderedKnownChannelIds: Sequence<String>,
        expected: SavedFavoriteLineup?,
        addOnly: Boolean,
    ): Boolean? {
        val applied = Ref.BooleanRef()
        val membershipKey = favoriteKey(accountScope)
        val stored = dataStore.edit(
            FavoriteMembershipEdit(
                expected, this, accountScope, membershipKey, addOnly, channelId, applied,
                favoriteOrderKey(accountScope), orderedKnownChannelIds,
            ),
        )
        return if (applied.element) channelId in stored[membershipKey].orEmpty() else null
    }

    /**
     * Saves the My Channels row order when the saved lineup still equals expected and stillCurrent
     * holds inside the edit; ids that are not favourites are dropped.
     */
    suspend fun setFavoriteChannelOrder(
        accountScope: String,
        orderedIds: List<String>,
        expected: SavedFavoriteLineup,
        stillCurrent: () -> Boolean,
    ): Boolean {
        var saved = false
        dataStore.edit { preferences ->
            val current = savedFavoriteLineup(preferences, accountScope)
            if (current != expected || !stillCurrent()) return@edit
            preferences[favoriteOrderKey(accountScope)] =
                encodeFavoriteOrder(orderedIds.filter(current.ids::contains).distinct())
            recordLineupChange(preferences, accountScope, lineupSyncLocalEditKey(accountScope))
            saved = true
        }
        return saved
    }

    /**
     * Snaps a favourite to a slot (a channel already in that slot loses it), or unsnaps it with a
     * null slot. Nothing is written when the lineup changed or the channel is not a favourite.
     */
    suspend fun setFavoriteChannelSnap(
        accountScope: String,
        channelId: String,
        slot: Int?,
        expected: SavedFavoriteLineup,
    ): Boolean {
        var saved = false
        dataStore.edit { preferences ->
            val current = savedFavoriteLineup(preferences, accountScope)
            if (current != expected || channelId !in current.ids || slot != null && slot < 1) return@edit
            val snaps = current.snaps.filter { (id, value) -> id != channelId && value != slot }.toMutableMap()
            slot?.let { snaps[channelId] = it }
            if (snaps.isEmpty()) {
                preferences.remove(favoriteSnapKey(accountScope))
            } else {
                preferences[favoriteSnapKey(accountScope)] = encodeFavoriteSnaps(snaps)
            }
            recordLineupChange(preferences, accountScope, lineupSyncLocalEditKey(accountScope))
            saved = true
        }
        return saved
    }

    suspend fun setProgramReminder(accountScope: String, reminder: AxisProgramReminder, enabled: Boolean) {
        dataStore.edit { preferences ->
            val others = preferences[reminderKey(accountScope)].decodeProgramReminders().filterNot { it.id == reminder.id }
            writeProgramReminders(preferences, accountScope, if (enabled) others + reminder else others)
        }
    }

    suspend fun removeProgramReminders(accountScope: String, reminderIds: Set<String>) {
        dataStore.edit { preferences ->
            val reminders = preferences[reminderKey(accountScope)].decodeProgramReminders()
            writeProgramReminders(preferences, accountScope, reminders.filterNot { it.id in reminderIds })
        }
    }

    private fun writeProgramReminders(preferences: MutablePreferences, accountScope: String, reminders: List<AxisProgramReminder>) {
        if (reminders.isEmpty()) {
            preferences.remove(reminderKey(accountScope))
        } else {
            preferences[reminderKey(accountScope)] = encodeProgramReminders(reminders)
        }
    }

    suspend fun setCategoryHidden(serviceId: String, category: String, hidden: Boolean) =
        setCategoriesHidden(serviceId, setOf(category), hidden)

    suspend fun setCategoriesHidden(serviceId: String, categories: Set<String>, hidden: Boolean) {
        dataStore.edit { preferences ->
            val current = preferences[hiddenCategoryKey(serviceId)].orEmpty()
            val next = if (hidden) current + categories else current - categories
            if (next == current) return@edit
            if (next.isEmpty()) {
                preferences.remove(hiddenCategoryKey(serviceId))
            } else {
                preferences[hiddenCategoryKey(serviceId)] = next
            }
            advanceCategoryGeneration(preferences, serviceId)
        }
    }

    /**
     * Saves a custom category order and switches to it, when the saved choices still equal
     * expected.
     */
    suspend fun setCategoryCustomOrder(
        serviceId: String,
        orderedCategories: List<String>,
        expected: CategoryPersonalization,
    ): Boolean {
        var saved = false
        dataStore.edit { preferences ->
            if (savedCategories(preferences, serviceId) != expected) return@edit
            preferences[categoryOrderKey(serviceId)] = encodeCategoryOrder(orderedCategories.distinct())
            preferences[categorySortKey(serviceId)] = CategorySortMode.CUSTOM.name
            advanceCategoryGeneration(preferences, serviceId)
            saved = true
        }
        return saved
    }

    suspend fun setCategorySortMode(serviceId: String, sortMode: CategorySortMode) {
        dataStore.edit { preferences ->
            if (savedCategories(preferences, serviceId).sortMode == sortMode) return@edit
            preferences[categorySortKey(serviceId)] = sortMode.name
            advanceCategoryGeneration(preferences, serviceId)
        }
    }

    // Drops hidden categories, the custom order and the sort mode when the saved choices still
    // equal expected.
    suspend fun restoreCategoryDefaults(serviceId: String, expected: CategoryPersonalization): Boolean {
        var restored = false
        dataStore.edit { preferences ->
            if (savedCategories(preferences, serviceId) != expected) return@edit
            preferences.remove(hiddenCategoryKey(serviceId))
            preferences.remove(categoryOrderKey(serviceId))
            preferences.remove(categorySortKey(serviceId))
            advanceCategoryGeneration(preferences, serviceId)
            restored = true
        }
        return restored
    }

    suspend fun migrateFavoriteScope(
        oldScope: String?,
        newScope: String,
        retainedScopes: Set<String>,
        beforeMove: () -> Unit,
    ) {
        dataStore.edit(MigrateFavoriteScopeEdit(retainedScopes, oldScope, newScope, this, beforeMove)::invoke)
    }

    /**
     * Drops the service's category choices and, unless another service keeps the account scope,
     * its My Channels and reminders.
     */
    suspend fun clearTvServicePersonalization(serviceId: String, accountScope: String?, retainedScopes: Set<String>) {
        dataStore.edit { preferences ->
            preferences.remove(hiddenCategoryKey(serviceId))
            preferences.remove(categoryOrderKey(serviceId))
            preferences.remove(categorySortKey(serviceId))
            preferences.remove(categorySyncStateKey(serviceId))
            preferences.remove(categoryRestoreKey(serviceId))
            preferences.remove(categoryEditKey(serviceId))
            val scope = accountScope?.takeIf { it.isNotBlank() && it !in retainedScopes } ?: return@edit
            preferences.remove(favoriteKey(scope))
            preferences.remove(favoriteOrderKey(scope))
            preferences.remove(favoriteSnapKey(scope))
            preferences.remove(reminderKey(scope))
            recordLineupChange(preferences, scope, lineupSyncUntrackedKey(scope))
        }
    }

    /**
     * Exports the settings of the services in accountScopes (service id to account scope, null
     * for a service without credentials); fails when saved data belongs to none of them.
     */
    suspend fun exportBackupState(accountScopes: Map<String, String?>): SettingsBackupState {
        val preferences = dataStore.data.first()
        requireCompleteBackupScopeCoverage(
            preferences.asMap().mapKeys { it.key.name },
            accountScopes.values.filterNotNull().toSet(),
            accountScopes.keys,
        )
        return SettingsBackupState(
            lastSuccessfulChannelId = preferences[Keys.lastSuccessfulChannelId],
            onboardingComplete = preferences[Keys.onboardingComplete] ?: false,
            services = accountScopes.map { (serviceId, accountScope) ->
                val lineup = accountScope?.let { savedFavoriteLineup(preferences, it) }
                SettingsServiceBackupState(
                    serviceId = serviceId,
                    accountScope = accountScope,
                    favoriteChannelIds = lineup?.ids.orEmpty(),
                    favoriteChannelOrder = lineup?.order.orEmpty(),
                    favoriteSnaps = lineup?.snaps.orEmpty(),
                    categoryPersonalization = savedCategories(preferences, serviceId),
                )
            },
        )
    }

    /**
     * Replaces the settings of the services in currentScopes and backup with the backup's.
     */
    suspend fun replaceBackupState(currentScopes: Map<String, String?>, backup: SettingsBackupState) {
        val restoredServiceIds = backup.services.mapTo(linkedSetOf()) { it.serviceId }
        dataStore.edit(
            ReplaceBackupStateEdit(
                serviceIdsToClear = currentScopes.keys + restoredServiceIds,
                accountScopesToClear = (currentScopes.values + backup.services.map { it.accountScope })
                    .filterNotNull().filterTo(linkedSetOf(), String::isNotBlank),
                backup = backup,
                repository = this,
                restoredServiceIds = restoredServiceIds,
            )::invoke,
        )
    }

    /**
     * Writes lineup sync state, and the lineup when given, if the stored snapshot (and the
     * category proof) still match and allowed holds inside the edit.
     */
    suspend fun updateLineupSync(
        scope: String,
        expected: LineupSyncSnapshot?,
        state: String,
        lineup: SavedFavoriteLineup?,
        switchCategories: LineupSwitchCategories?,
        allowed: () -> Boolean,
    ): Boolean {
        var updated = false
        dataStore.edit { preferences ->
            if (expected != null && preferences.lineupSyncSnapshot(scope) != expected) return@edit
            if (switchCategories != null &&
                categorySyncSnapshot(preferences, switchCategories.serviceId, scope) != switchCategories.expected
            ) {
                return@edit
            }
            if (!allowed()) return@edit
            preferences[lineupSyncStateKey(scope)] = state
            lineup?.let {
                writeOrRemove(preferences, favoriteKey(scope), it.ids.takeIf(Set<String>::isNotEmpty))
                writeOrRemove(preferences, favoriteOrderKey(scope), it.order.takeIf(List<String>::isNotEmpty)?.let(::encodeFavoriteOrder))
                writeOrRemove(preferences, favoriteSnapKey(scope), it.snaps.takeIf(Map<String, Int>::isNotEmpty)?.let(::encodeFavoriteSnaps))
            }
            updated = true
        }
        return updated
    }

    /**
     * Writes category sync state and the given category choices if the stored snapshot still
     * matches and allowed holds inside the edit; a pending restore adoption is cleared.
     */
    suspend fun updateCategorySync(
        serviceId: String,
        lineupScope: String,
        expected: CategorySyncSnapshot,
        state: String,
        apply: CategoryPersonalization,
        allowed: () -> Boolean,
    ): Boolean {
        var updated = false
        dataStore.edit { preferences ->
            if (categorySyncSnapshot(preferences, serviceId, lineupScope) != expected || !allowed()) return@edit
            preferences[categorySyncStateKey(serviceId)] = state
            preferences.remove(categoryRestoreKey(serviceId))
            writeOrRemove(preferences, hiddenCategoryKey(serviceId), apply.hiddenCategories.takeIf(Set<String>::isNotEmpty))
            writeOrRemove(preferences, categoryOrderKey(serviceId), apply.customOrder.takeIf(List<String>::isNotEmpty)?.let(::encodeCategoryOrder))
            preferences[categorySortKey(serviceId)] = apply.sortMode.name
            updated = true
        }
        return updated
    }

    private fun <T> writeOrRemove(preferences: MutablePreferences, key: Preferences.Key<T>, value: T?) {
        if (value == null) preferences.remove(key) else preferences[key] = value
    }
}
