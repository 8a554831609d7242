/*
 * Adapts SettingsRepository to CategorySyncStore by forwarding every call keyed by the target's
 * service id and account scope, adding no state or logic of its own.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow

import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySyncSnapshot
import net.zendalor.iptv.dev.data.SettingsRepository

internal class SettingsCategorySyncStore(
    private val settings: SettingsRepository,
) : CategorySyncStore {
    override fun snapshot(target: LocalLineupService): Flow<CategorySyncSnapshot> =
        settings.categorySyncSnapshot(target.serviceId, target.accountScope)

    /**
     * Passes expected, state, apply and allowed through unchanged, and returns whatever
     * updateCategorySync returns.
     */
    override suspend fun update(
        target: LocalLineupService,
        expected: CategorySyncSnapshot,
        state: String,
        apply: CategoryPersonalization,
        allowed: () -> Boolean,
    ): Boolean =
        settings.updateCategorySync(
            target.serviceId,
            target.accountScope,
            expected,
            state,
            apply,
            allowed,
        )
}
