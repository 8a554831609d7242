/*
 * Refreshes one service's live catalog and then reports the outcome. refreshLiveCatalog gets a
 * lookup that pairs a registry record with its stored credentials. The result becomes a completion
 * notification under the caller's operation id. refreshCatalog is called last so the caller
 * reloads its data.
 */
package net.zendalor.iptv.dev.ui

import android.content.Context
import android.util.Log
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal suspend fun catalogRefreshAction(
    context: Context,
    registry: TvServiceRegistry,
    tvServiceId: String,
    provider: XtreamLiveTvProvider,
    sessions: ResidentLiveTvSessions,
    notifications: RoutineNotificationPresentation,
    operationId: Long,
    displayName: String,
    refreshCatalog: () -> Unit,
    store: SecureCredentialStore
) {
    // This tests the debuggable bit of the app's flags, so the two log lines appear only in
    // debuggable builds.
    val debuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // An id not found in the registry logs ordinal -1.
    val ordinal = registry.find(tvServiceId)?.createdOrdinal ?: -1
    if (debuggable) Log.d("AxisCatalogRefresh", "started ordinal=$ordinal")
    val result = refreshLiveCatalog(
        tvServiceId,
        provider,
        sessions,
        { id ->
            // A service is only refreshable when it has stored credentials with a non-blank password.
            registry.find(id)?.let { service ->
                store.load(id)?.takeIf { it.password.isNotBlank() }?.let {
                    LiveCatalogRefreshTarget(service, it)
                }
            }
        }
    )
    if (debuggable) Log.d("AxisCatalogRefresh", "completed ordinal=$ordinal status=${result.status} channels=${result.channelCount}")
    // The title and the success flag both depend only on UPDATED, so every other status gets the
    // plain "Playlist refresh" title.
    notifications.completed(
        operationId,
        if (result.status == LiveCatalogRefreshStatus.UPDATED) "Playlist refreshed" else "Playlist refresh",
        result.notificationDetail(displayName),
        result.status == LiveCatalogRefreshStatus.UPDATED
    )
    // This runs after the notification whatever the status was.
    refreshCatalog()
}
