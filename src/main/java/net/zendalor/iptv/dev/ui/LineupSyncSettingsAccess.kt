/*
 * Bundles what the lineup sync settings need: the sync coordinator, a lookup from a string to a
 * local service that may return null, and an optional account client and category coordinator.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.lineup.CategorySyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LocalLineupService

/**
 * Settings access to lineup sync. The account client is only handed out as a sandbox client
 * when it targets the sandbox environment.
 */
class LineupSyncSettingsAccess(
    val coordinator: LineupSyncCoordinator,
    val resolveService: (String) -> LocalLineupService?,
    val accountClient: CoviaAccountClient? = null,
    val categories: CategorySyncCoordinator? = null
) {
    /**
     * Null when no client is set or when its environment is anything other than SANDBOX.
     */
    val sandboxAccountClient: CoviaAccountClient?
        get() = accountClient?.takeIf { it.environment == AccountEnvironment.SANDBOX }
}
