/*
 * Builds the live TV root's callable actions and the guide's personalization data. Each action
 * class holds its dependencies as fields and exposes invoke, so callers run it like a function.
 * Most actions start their work in the supplied coroutine scope and return at once. Results go
 * back into the service registry, into Compose state holders, or into a routine notification
 * operation. The composable at the end turns stored settings flows into Compose state and derives
 * the favorite and category data for the current channel list.
 */
package net.zendalor.iptv.dev.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.resolveProviderCategories
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

/**
 * Reconciles resident sessions with the active service and then refreshes that service's profile.
 * Because it is a data class, two instances built from the same dependencies compare equal.
 */
private data class ReconcileActiveServiceAction(
    val registry: TvServiceRegistry,
    val store: SecureCredentialStore,
    val provider: XtreamLiveTvProvider,
    val sessions: ResidentLiveTvSessions,
    val destroyedServiceState: MutableState<TvServiceRecord?>,
    val recoveredServiceState: MutableState<TvServiceRecord?>,
    val coroutineScope: CoroutineScope
) {
    operator fun invoke() {
        coroutineScope.launch {
            // With no active service the coroutine ends without touching any state.
            val service = registry.activeService() ?: return@launch
            val credential = store.loadXtream(service.credentialKey)
            // If no stored credential exists, auto-connect is switched off for the service and the
            // action stops. Neither session reconcile nor profile loading runs in that case.
            if (credential == null) {
                registry.setAutoConnect(service.serviceId, false)
                return@launch
            }

            val recovered = sessions.reconcile(ProviderCredentialSelection(service.serviceId, credential))
            // Only a recovery writes the state holders: the service becomes the recovered one and
            // the destroyed service is cleared. When reconcile returns false, both holders keep
            // their values.
            if (recovered) {
                recoveredServiceState.value = service
                destroyedServiceState.value = null
            }
            // The profile loads whether or not reconcile recovered a session. On success the
            // registry gets the new display name and source token and is marked connected. On
            // failure it keeps the service's existing source token and stores a user-facing
            // message.
            provider.loadProfile(credential.server, credential.username, credential.secret).onSuccess { profile ->
                registry.markSuccess(
                    serviceId = service.serviceId,
                    displayName = profile.displayName,
                    sourceToken = profile.sourceToken,
                    connected = true
                )
            }.onFailure { error ->
                registry.markFailure(
                    serviceId = service.serviceId,
                    message = error.friendlyAppError(),
                    sourceToken = service.sourceToken
                )
            }
        }
    }
}

/**
 * Drops resident sessions for services other than the current one and counts each drop in a
 * version counter.
 */
private data class InvalidateInactiveServiceAction(
    val state: MutableState<TvServiceRecord?>,
    val sessions: ResidentLiveTvSessions,
    val reconciliationVersionState: MutableIntState
) {
    operator fun invoke(serviceId: String) {
        // If the state holds null, every id differs from the null active id, so any service passed
        // in is invalidated.
        val activeService = state.value
        // Only services other than the active one are dropped from the resident sessions.
        if (serviceId != activeService?.serviceId) {
            sessions.invalidate(serviceId)
            // Each invalidation adds one, even for a repeated id. For example, invalidating "b"
            // twice moves the counter from 0 to 2, so observers of the counter see two changes.
            reconciliationVersionState.intValue += 1
        }
    }
}

/**
 * Implements the function type directly, so it can be passed wherever a (ServiceChannelKey) ->
 * Unit callback is expected.
 */
private data class SaveDefaultChannelAction(
    val change: DefaultTvServiceChange,
    val coroutineScope: CoroutineScope
) : (ServiceChannelKey) -> Unit {
    /**
     * Returns immediately; the commit runs later in the coroutine scope.
     */
    override operator fun invoke(channelKey: ServiceChannelKey) {
        coroutineScope.launch {
            change.commit(channelKey)
        }
    }
}

private data class SyncServiceRoutinesAction(
    val registry: TvServiceRegistry,
    val credentialStore: SecureCredentialStore,
    val provider: XtreamLiveTvProvider,
    val sessions: ResidentLiveTvSessions,
    val applicationContext: Context,
    val coroutineScope: CoroutineScope,
    val operations: RoutineNotificationPresentation
) {
    operator fun invoke(serviceId: String, completion: () -> Unit) {
        // The operation begins synchronously, before the coroutine launches. Every path inside the
        // coroutine then finishes this same operation.
        val operation = operations.beginOperation()
        // The display name is read once for the messages. A missing service or a blank name falls
        // back to "This TV service".
        val serviceName = registry.find(serviceId)?.displayName?.takeIf(String::isNotBlank) ?: "This TV service"
        coroutineScope.launch {
            // The service is looked up again inside the coroutine. If it was removed in the
            // meantime, the failure branch reports that it no longer exists.
            val service = registry.find(serviceId)
            when {
                service == null -> operations.finishFailure(
                    operation,
                    "TV service unavailable",
                    "The selected TV service is no longer available."
                    ,
                    details = "No routines started. Retry is unavailable because the selected TV service no longer exists."
                )

                else -> credentialStore.loadXtream(service.credentialKey)?.let { credential ->
                    RoutineCoordinator(
                        registry = registry,
                        provider = provider,
                        sessions = sessions,
                        controller = RoutineAlarmScheduler(applicationContext)
                    ).reconcile(credential)
                    // Success is reported only after the coordinator's reconcile with the stored
                    // credential returns.
                    operations.finishSuccess(
                        operation,
                        "TV routines synced",
                        "Routine dates were rebuilt for $serviceName."
                        ,
                        details = "The routine list was rebuilt for $serviceName from current stream metadata."
                    )
                } ?: operations.finishFailure(
                    operation,
                    "TV sign-in required",
                    "Sign in to $serviceName again before syncing routines."
                    ,
                    details = "A stored sign-in was not found for $serviceName. Minerva stopped the sync instead of using stale stream metadata."
                )
            }
            // The completion callback runs inside the coroutine, after whichever finish call was
            // made.
            completion()
        }
    }
}

/**
 * Collects the guide's saved favorites, program reminders and category preferences and
 * resolves them against the guide's current channels.
 */
@Composable
private fun rememberGuidePersonalization(
    guideContext: LiveTvGuideContext,
    settings: SettingsRepository
): GuidePersonalization {
    // Keying on guideContext creates a new settings flow when the context changes. Until the flow
    // emits, an empty lineup is used.
    val favoriteState = remember(guideContext) {
        settings.favoriteLineup(guideContext.owner.accountScope)
    }.collectAsStateWithLifecycle(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()))
    val reminderState = remember(guideContext) {
        settings.programReminders(guideContext.owner.accountScope)
    }.collectAsStateWithLifecycle(emptyList())

    // The set of reminder ids is rebuilt only when the reminder list itself changes.
    val reminderIds = remember(reminderState.value) {
        reminderState.value.mapTo(mutableSetOf(), AxisProgramReminder::id)
    }
    val categoryPreferencesState = remember(guideContext) {
        settings.categoryPersonalization(guideContext.owner.serviceId)
    }.collectAsStateWithLifecycle(CategoryPersonalization())
    // Source categories are the channels' non-blank categories in first-seen order.
    val sourceCategories =
        remember(guideContext) { guideContext.channels.map(AxisChannel::category).filterNot(String::isBlank).distinct() }
    // Categories are resolved again whenever the source categories or the stored category
    // preferences change.
    val categories = remember(sourceCategories, categoryPreferencesState.value) {
        resolveProviderCategories(sourceCategories, categoryPreferencesState.value)
    }
    val favoriteResolution = remember(
        guideContext.channels,
        favoriteState.value
    ) {
        // Resolution reruns when either the channel list or the saved favorites change, and turns
        // stored ids, order and requested snaps into slotted entries.
        resolveFavoriteLineup(
            channels = guideContext.channels,
            favoriteIds = favoriteState.value.ids,
            favoriteOrder = favoriteState.value.order,
            requestedSnaps = favoriteState.value.snaps
        )
    }
    val favoriteLineup = remember(favoriteResolution) { favoriteResolution.entries.map { entry -> entry.channel } }
    val favoriteGridSlots = remember(favoriteResolution) {
        // Maps each resolved channel id to its grid slot. As with associate in general, a repeated
        // id keeps the last slot, so entries [a→1, a→3] yield a→3.
        favoriteResolution.entries.associate { entry -> entry.channel.id to entry.slot }
    }
    val favoriteSnappedSlots = favoriteResolution.snappedSlots
    // These are the stored favorite ids as saved, not the ids of the resolved favorite channels.
    val favoriteLineupIds = favoriteState.value.ids
    val reminders = reminderState.value
    val categoryPersonalization = categoryPreferencesState.value

    return GuidePersonalization(
        favorites = favoriteState.value,
        favoriteIds = favoriteLineupIds,
        favoriteChannels = favoriteLineup,
        favoriteGridSlots = favoriteGridSlots,
        favoriteSnappedSlots = favoriteSnappedSlots,
        reminders = reminders,
        reminderIds = reminderIds,
        categoryPreferences = categoryPersonalization,
        sourceCategories = sourceCategories,
        categories = categories
    )
}
