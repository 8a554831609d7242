/*
 * Wires lineup and category sync into Compose by building an account client, a service resolver
 * and two coordinators once per set of dependencies, then running foreground lineup sync while the
 * screen is resumed. The resolver turns a registered service and its stored credentials into a
 * LocalLineupService. Channel catalogues are read from the resident live TV session on the main
 * thread, then projected on the default dispatcher. Every outgoing label passes through
 * lineupLabel, which drops values that repeat the provider's username, password or server
 * override.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.lineup.CategorySyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupCatalogue
import net.zendalor.iptv.dev.lineup.LineupChannel
import net.zendalor.iptv.dev.lineup.LineupSyncClient
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncKind
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.lineup.SettingsCategorySyncStore
import net.zendalor.iptv.dev.lineup.SettingsLineupSyncStore
import net.zendalor.iptv.dev.lineup.isLineupKey
import net.zendalor.iptv.dev.lineup.safeLineupLabel
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal val lineupAccountEnvironment = AccountEnvironment.PRODUCTION

@Composable
internal fun rememberLineupSync(
    registry: TvServiceRegistry,
    credentials: SecureCredentialStore,
    settings: SettingsRepository,
    sessions: ResidentLiveTvSessions,
): LineupSyncSettingsAccess {
    // The application context keeps the remembered client from holding on to an activity.
    val context = LocalContext.current.applicationContext
    val owner = LocalLifecycleOwner.current
    val accountClient = remember(context) {
        CoviaAccountClient(context, lineupAccountEnvironment)
    }
    // Rebuilt only when one of these keys changes, so recompositions share the same coordinators
    // and resolver.
    val access = remember(
        registry,
        credentials,
        settings,
        sessions,
        accountClient,
    ) {
        // Yields null when the service is unregistered or has no usable credential. When the
        // display name is rejected as a label, for example because it equals the username, the
        // name falls back to "TV service".
        val resolveService: (String) -> LocalLineupService? = { serviceId ->
            val service = registry.find(serviceId)
            val credential = service?.let {
                // A stored credential with a blank password counts as absent, so the service does
                // not resolve.
                credentials.load(serviceId)?.takeUnless { loaded -> loaded.password.isBlank() }
            }
            if (service == null || credential == null) null else LocalLineupService(
                serviceId = serviceId,
                accountScope = buildEpgAccountScope(credential),
                label = credential.lineupLabel(
                    service.displayName,
                    maximumLength = 64,
                ) ?: "TV service",
            )
        }
        // One client serves both coordinators.
        val lineupClient = LineupSyncClient(
            sessions = accountClient,
            configuration = accountClient.configuration,
        )
        LineupSyncSettingsAccess(
            coordinator = LineupSyncCoordinator(
                api = lineupClient,
                store = SettingsLineupSyncStore(settings),
                resolveService = resolveService,
                catalogue = { service, managedKeys ->
                    val ready = withContext(Dispatchers.Main.immediate) {
                        (sessions.session(service.serviceId)?.loadState as? LiveTvServiceSession.LoadState.Ready)
                            ?.takeIf { it.accountScope == service.accountScope }
                    }
                    if (ready == null) {
                        // A missing session, a session that is not Ready, or a Ready session for a
                        // different account scope all give an empty, unavailable catalogue. This
                        // keeps channels loaded for another account from being projected.
                        LineupCatalogue(emptyList(), false)
                    } else {
                        projectLineupCatalogue(
                            ready.axisChannels,
                            managedKeys,
                            ready.credentials,
                        )
                    }
                },
                { accountClient.connectionRevision.value },
                accountChanges = accountClient.connectionRevision,
            ),
            resolveService = resolveService,
            accountClient = accountClient,
            categories = CategorySyncCoordinator(
                api = lineupClient,
                store = SettingsCategorySyncStore(settings),
                resolveService = resolveService,
                { accountClient.connectionRevision.value },
                accountChanges = accountClient.connectionRevision,
                labelsAllowed = { service, preferences ->
                    val credential = credentials.load(service.serviceId)
                    credential != null &&
                        buildEpgAccountScope(credential) == service.accountScope &&
                        (preferences.hiddenCategories.asSequence() + preferences.customOrder.asSequence())
                            .all { raw ->
                                credential.lineupLabel(raw, maximumLength = 256) == raw
                            }
                },
            ),
        )
    }
    // Collected with the lifecycle, so changes to the revision restart the effect below.
    val connectionRevision by accountClient.connectionRevision.collectAsStateWithLifecycle()
    LaunchedEffect(owner, access, connectionRevision) {
        // Foreground sync runs only while the revision is even. On an odd revision the restarted
        // effect does nothing.
        if (connectionRevision % 2L == 0L) {
            // Sync is cancelled when the lifecycle leaves RESUMED and runs again each time it
            // returns.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                access.coordinator.syncInForeground()
            }
        }
    }
    return access
}

/**
 * A null status, any kind other than UNBOUND, or an existing binding all rule out the first-link
 * offer.
 */
internal fun canOfferFirstLink(status: LineupSyncStatus?): Boolean =
    status != null && status.kind == LineupSyncKind.UNBOUND && !status.bindingExists

/**
 * Output keeps the order of services. Connected ids that do not resolve are dropped silently.
 */
internal fun accountLineupServices(
    services: List<TvServiceRecord>,
    connectedIds: Set<String>,
    resolveService: (String) -> LocalLineupService?,
): List<LocalLineupService> =
    services.filter { it.serviceId in connectedIds }
        .mapNotNull { resolveService(it.serviceId) }

internal suspend fun projectLineupCatalogue(
    channels: List<AxisChannel>,
    keys: Set<String>,
    credentials: ProviderCredentials,
): LineupCatalogue = withContext(Dispatchers.Default) {
    // With no managed keys, nothing is projected, but availability below still checks every
    // channel.
    val projected = if (keys.isEmpty()) {
        emptyList()
    } else {
        // A channel must be managed and a valid lineup key. Its name and category pass through
        // lineupLabel, so either can be null when rejected.
        channels.asSequence()
            .filter { it.id.value in keys && isLineupKey(it.id.value) }
            .map { channel ->
                LineupChannel(
                    key = channel.id.value,
                    title = credentials.lineupLabel(channel.displayName, maximumLength = 160),
                    category = credentials.lineupLabel(channel.category, maximumLength = 96),
                )
            }
            .toList()
    }
    // Availability is true if any channel has a lineup key, even when none are managed. For
    // example, empty keys with one lineup-keyed channel give no channels and hasValidChannel
    // set to true.
    LineupCatalogue(
        channels = projected,
        hasValidChannel = projected.isNotEmpty() ||
            channels.any { isLineupKey(it.id.value) },
    )
}

// Rejects labels that repeat the provider's username, password or server override.
private fun ProviderCredentials.lineupLabel(
    value: String,
    maximumLength: Int,
): String? {
    // The value is trimmed before safeLineupLabel. A null result from it rejects the label
    // outright.
    val candidate = safeLineupLabel(value.trim(), maximumLength) ?: return null
    // Empty fragments are removed because every string contains the empty string, and keeping one
    // would reject every label.
    val sensitiveFragments = listOf(username, password, genericServerOverride.orEmpty())
        .map(String::trim)
        .filter(String::isNotEmpty)
    // Fragments shorter than five characters reject only an exact case-insensitive match. A
    // username "tv" rejects "TV" but not "TV Sports", while a fragment "sport1" rejects "Sport1
    // HD".
    val containsProviderFragment = sensitiveFragments.any { fragment ->
        candidate.equals(fragment, ignoreCase = true) ||
            (fragment.length >= 5 && candidate.contains(fragment, ignoreCase = true))
    }
    // When any fragment matches, the whole label is dropped rather than redacted.
    return candidate.takeUnless { containsProviderFragment }
}
