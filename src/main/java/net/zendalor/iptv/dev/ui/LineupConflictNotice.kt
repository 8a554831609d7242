/*
 * Turns account and coordinator state into Compose state for lineup sync: one observed entry per
 * connected service, a notice card that marks itself read, and the Guide's notice host. Each
 * service's coordinator status becomes a flow that is collected only while the lifecycle allows
 * and is rebuilt whenever the account revision changes. GuideNoticeHost owns a counter that it
 * shares through a composition local. Deferring composables raise and lower that counter, and the
 * notice card is posted only while it is zero. A separate check asks the account once whether it
 * is signed in, and retries every minute while the session is unavailable.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountSessionUnavailableException
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.data.TvServiceLoginIdentity
import net.zendalor.iptv.dev.data.TvServiceRecord

/**
 * Builds one [ObservedLineupService] per connected service, ordered by
 * creation and keyed per service and account revision, so a new account
 * never inherits the previous account's state. Empty without an account
 * client or while the account revision is odd.
 */
@Composable
internal fun observedLineups(
    access: LineupSyncSettingsAccess?,
    services: List<TvServiceRecord>,
    connectedIds: Set<String>,
    identities: Map<String, TvServiceLoginIdentity>,
): List<ObservedLineupService> {
    // Without settings access or an account client, there are no entries and no flows are started.
    val client = access?.accountClient ?: return emptyList()
    // Reading the revision as state makes this function recompose whenever the client's connection
    // revision changes.
    val revision = client.connectionRevision.collectAsState().value
    // An odd revision (for example 3) yields an empty list. An even one (for example 4) continues.
    if (revision % 2L != 0L) return emptyList()
    // The list is sorted again only when the services argument changes.
    val orderedServices = remember(services) {
        services.sortedBy { it.createdOrdinal }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    return buildList {
        for (service in orderedServices) {
            // Services missing from connectedIds get no entry and no category watch.
            if (service.serviceId !in connectedIds) continue
            // Changing any key value drops the remembered flow and its collected state, so the new
            // block starts again from null.
            val observed = key(
                access,
                service.serviceId,
                service.displayName,
                identities[service.serviceId],
                revision,
            ) {
                // The key block reflects no binding state directly, so the
                // flow runs once per account generation; `status` re-emits on
                // every record change, which is what notices a binding or
                // sync pointer changed underneath this screen.
                val statuses = remember {
                    flow {
                        // If the service can't be resolved, the flow ends without emitting, so the
                        // service never appears in the list.
                        val target = access.resolveService(service.serviceId) ?: return@flow
                        emitAll(
                            access.coordinator.status(target).map { status ->
                                val binding = status.verifiedBinding
                                // A review survives only if it has competing edits, its token key
                                // equals the verified binding, and its token revision equals the
                                // current one. A token from revision 2 seen at revision 4 gives a
                                // null review.
                                val review = status.review
                                    ?.takeIf {
                                        it.competingEdits
                                            && it.token.key == binding
                                            && it.token.accountRevision == revision
                                    }
                                    ?.let { LineupConflictEntry(target = target, token = it.token) }
                                // One value is built per status emission. distinctUntilChanged
                                // then drops any value equal to the one before it.
                                ObservedLineupService(
                                    target = target,
                                    binding = binding,
                                    accountRevision = revision,
                                    conflict = review,
                                    unlinked = canOfferFirstLink(status),
                                )
                            },
                        )
                    }
                        .distinctUntilChanged()
                        .flowOn(Dispatchers.IO)
                }
                // The value is null until the first emission. Collection pauses while the
                // lifecycle is below STARTED.
                statuses.collectAsStateWithLifecycle(initialValue = null).value
            }
            // Null means the service has not emitted yet or could not be resolved, so it is left
            // out.
            if (observed != null) {
                add(observed)
                val categorySyncs = access.categories
                // Category sync is watched only when category access exists and the service has a
                // verified binding.
                if (categorySyncs != null && observed.binding != null) {
                    // Watch category sync for the bound service while resumed.
                    LaunchedEffect(
                        categorySyncs,
                        observed.target,
                        observed.binding,
                        revision,
                        lifecycle,
                    ) {
                        // Dropping below RESUMED cancels the watch, and resuming starts it again.
                        // The effect also restarts when the target, binding or revision changes.
                        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            categorySyncs.watch(observed.target)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one lineup-sync notice: the entry's title and detail in a
 * [NotificationCard], followed by the [hint] line naming where the setting
 * is found. Marks the notice read once it has been shown for 15 seconds
 * while resumed.
 */
@Composable
internal fun LineupNoticeCard(
    notice: LineupNotice,
    hint: String,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // markRead is re-created per composition; the read timer keys on the
    // entry instead.
    val currentMarkRead by rememberUpdatedState(notice.markRead)
    // Leaving RESUMED before 15 seconds cancels the delay, and the next resume starts a full 15
    // seconds again.
    LaunchedEffect(notice.entry, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(15_000L)
            // This calls the latest markRead, so a new lambda on recomposition does not restart
            // the timer.
            currentMarkRead()
        }
    }
    // The card has a fixed width of 330 dp, and its detail text wraps within it.
    NotificationCard(
        title = notice.entry.title,
        icon = { Icon(imageVector = Icons.Filled.Sync, contentDescription = null) },
        modifier = modifier.width(330.dp),
    ) {
        // The detail wraps instead of being truncated.
        Text(
            text = notice.entry.detail,
            modifier = Modifier.padding(top = 5.dp),
            color = AxisColors.textSecondary,
            fontSize = 14.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 18.sp,
        )
        // The hint sits under the detail and tells the user where to find the lineup-sync setting.
        Text(
            text = hint,
            modifier = Modifier.padding(top = 8.dp),
            color = AxisColors.blueSoft,
            fontSize = 13.sp,
            fontFamily = axisDisplayFontFamily,
        )
    }
}

/**
 * Guide host for the lineup notice: provides the notice-block counter and
 * the review label for [menuEntry] to [content], and posts the notice card
 * with the Guide left-menu hint while it announces and nothing blocks it
 * (an open review, open services, or a [DeferGuideLineupNotice]).
 */
@Composable
internal fun GuideNoticeHost(
    notice: LineupNotice?,
    menuEntry: LineupNoticeEntry?,
    reviewing: Boolean,
    servicesOpen: Boolean,
    content: @Composable () -> Unit,
) {
    // The counter lives as long as the host. DeferGuideLineupNotice changes it through
    // LocalGuideNoticeBlocks.
    val defer = remember { mutableIntStateOf(0) }
    // The review label exists only when there is a menu entry. Descendants read it through
    // LocalGuideReviewLabel.
    val reviewLabel = if (menuEntry != null) {
        "Lineup sync · ${menuEntry.target.label}"
    } else {
        null
    }
    CompositionLocalProvider(
        LocalGuideNoticeBlocks provides defer,
        LocalGuideReviewLabel provides reviewLabel,
    ) {
        // While reviewing, the content can't take focus and every key is
        // consumed before it reaches the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusProperties {
                    // Focus is blocked only while reviewing. Otherwise the focus properties are
                    // left as they are.
                    if (reviewing) canFocus = false
                }
                .onPreviewKeyEvent { reviewing },
            contentAlignment = Alignment.TopStart,
        ) {
            // The content is drawn first, so the notice card overlays it at the top start.
            content()
            // All conditions must hold. With two defers active the counter reads 2, and the card
            // stays hidden until both have left composition.
            if (notice != null && notice.announce && !reviewing && !servicesOpen && defer.intValue == 0) {
                PostNotice(NoticeSource.LINEUP) {
                    // If the notice's target matches the menu entry, the hint reads "Guide left
                    // menu · Lineup sync". Otherwise it points to the Settings account path.
                    LineupNoticeCard(notice, lineupMenuHint(notice.entry, menuEntry, "Guide left menu"))
                }
            }
        }
    }
}

/** `"<path> · Lineup sync"` for the hosting menu's own entry, else the Settings path. */
internal fun lineupMenuHint(
    notice: LineupNoticeEntry,
    menuEntry: LineupNoticeEntry?,
    menuPath: String,
): String = if (notice.target == menuEntry?.target) {
    "$menuPath · Lineup sync"
} else {
    "Settings → Account · ${notice.target.label}"
}

/**
 * Whether the production account of [revision] is signed in, so lineup sync
 * setup may run. While the account session is unavailable this reports
 * false and asks again every minute.
 */
@Composable
internal fun signedInForLineupSetup(
    account: CoviaAccountClient?,
    revision: Long,
    needed: Boolean,
): Boolean {
    // In these cases the function returns false at once and starts no account query.
    if (
        !needed ||
        account == null ||
        account.environment != AccountEnvironment.PRODUCTION ||
        revision % 2L != 0L
    ) {
        return false
    }
    val client = account
    // Keying on client and revision gives a fresh flow, starting from false, for each new
    // revision.
    return key(client, revision) {
        val signedIn by remember {
            flow {
                while (true) {
                    val connected = try {
                        // A non-null connected email counts as signed in.
                        client.connectedEmail() != null
                    } catch (e: AccountSessionUnavailableException) {
                        // While the session is unavailable, the flow reports false and tries again
                        // after 60 seconds. Other exceptions are not caught here.
                        emit(false)
                        delay(60_000L)
                        continue
                    }
                    // The result also requires that the revision hasn't moved. A check started at
                    // revision 4 that finds 6 reports false. After this one answer the flow
                    // completes and stops polling.
                    emit(connected && client.connectionRevision.value == revision)
                    return@flow
                }
            }.flowOn(Dispatchers.IO)
        }.collectAsStateWithLifecycle(initialValue = false)
        // The value stays false until the first emission and while collection is paused by the
        // lifecycle.
        signedIn
    }
}
