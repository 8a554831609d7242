/*
 * Renders the TV settings screen for linking one local TV service to a shared account lineup, and
 * maps sync status values to user-facing text. The screen keeps its own page stack in Compose
 * state: it starts on an overview and moves through profile picking, shared-lineup picking and a
 * confirmation step. It can also hand off to a category screen or a conflict review. Every network
 * action goes through a single-flight `perform` helper, which sets `busy`, runs the work on the
 * caller's scope and turns failures into a `notice` line. The live `status` flow from the
 * coordinator decides which buttons appear and whether a profile picker opens on its own.
 */
package net.zendalor.iptv.dev.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountSessionUnavailableException
import net.zendalor.iptv.dev.lineup.CategorySyncCoordinator
import net.zendalor.iptv.dev.lineup.CategorySyncStatus
import net.zendalor.iptv.dev.lineup.LineupFailure
import net.zendalor.iptv.dev.lineup.LineupProfile
import net.zendalor.iptv.dev.lineup.LineupSelectionIssue
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncException
import net.zendalor.iptv.dev.lineup.LineupSyncKind
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.lineup.SharedLineupService

/**
 * Account settings path quoted in reconnect hints, picked by the account environment; both the
 * status text and the error notices reuse it.
 */
private val lineupAccountPath =
    when (lineupAccountEnvironment) {
        AccountEnvironment.SANDBOX -> "Kestrel Account → Sandbox Licensing"
        AccountEnvironment.PRODUCTION -> "Kestrel Account"
    }

/**
 * A selection issue takes precedence over the sync kind, so a blocked lineup choice is explained
 * even when the kind alone would read as fine. A null status falls through to
 * `lineupStateMessage(null)`, which reads "Checking lineup sync…".
 */
fun lineupMenuStatus(status: LineupSyncStatus?): String {
    status?.selectionIssue?.let { issue ->
        return when (issue) {
            LineupSelectionIssue.DESTINATION_IN_USE ->
                "Another TV service on this TV already uses that saved lineup. Choose a different lineup."
            LineupSelectionIssue.CATEGORY_CHANGES ->
                "Finish syncing or reviewing this service’s category changes in Category settings, then try again."
        }
    }
    return lineupStateMessage(status?.kind)
}

/** Every page change also clears the notice. */
internal fun navigate(notice: MutableState<String?>, page: MutableState<LineupPage>, next: LineupPage) {
    notice.value = null
    page.value = next
}

/**
 * Exhaustive over every kind, plus null for "no status yet". Adding a new kind forces a new
 * message here.
 */
private fun lineupStateMessage(kind: LineupSyncKind?): String =
    when (kind) {
        null -> "Checking lineup sync…"
        LineupSyncKind.UNBOUND -> "Set up My Channels and Snap sync"
        LineupSyncKind.SYNCED -> "Synced"
        LineupSyncKind.PENDING -> "TV edits waiting to sync"
        LineupSyncKind.CONFLICT -> "TV and shared lineups differ · review both"
        LineupSyncKind.UNTRACKED -> "Local lineup needs review"
        LineupSyncKind.AUTH_REQUIRED ->
            "Account verification unavailable · reconnect in $lineupAccountPath"
        LineupSyncKind.UNAVAILABLE -> "Sync unavailable · local lineup is still usable"
        LineupSyncKind.INVALID -> "Lineup sync needs attention"
        LineupSyncKind.SERVICE_CHANGED -> "Sync paused · provider account changed"
        LineupSyncKind.CATALOGUE_UNVERIFIED ->
            "Open this service’s Guide and verify the provider, then retry"
    }

@Composable
fun LineupSyncSettings(
    coordinator: LineupSyncCoordinator,
    operationScope: CoroutineScope,
    target: LocalLineupService,
    fromNotification: Boolean = false,
    fromAccount: Boolean = false,
    fromSetupNotice: Boolean = false,
    categories: CategorySyncCoordinator? = null,
    onBack: () -> Unit,
) {
    // The flow is remembered per coordinator and target, so recomposition does not restart
    // collection. `status` stays null until the first emission.
    val status by
        remember(coordinator, target) { coordinator.status(target) }.collectAsState(initial = null)
    // All per-screen state is keyed on `target`, so switching service resets the page, busy flag
    // and notice.
    val pageState = remember(target) { mutableStateOf<LineupPage>(LineupPage.Overview) }
    var page by pageState
    val initialProfiles = fromAccount || fromSetupNotice
    // One-shot flag: true only when opened from the account or setup notice. The effect below
    // clears it once status arrives.
    var startAtProfiles by remember(target, initialProfiles) { mutableStateOf(initialProfiles) }
    var busy by remember(target) { mutableStateOf(false) }
    val noticeState = remember(target) { mutableStateOf<String?>(null) }
    var notice by noticeState
    val binding = status?.verifiedBinding
    // Keyed on `binding`, so a new binding first shows no name until the effect below reloads it.
    var linkedName by remember(coordinator, binding) { mutableStateOf<String?>(null) }
    // Bumped after a sync so the linked lineup names are loaded again.
    val linkedNameRefreshState = remember(target) { mutableStateOf(0) }
    var linkedNameRefresh by linkedNameRefreshState
    // Reruns when the binding changes or `linkedNameRefresh` is bumped after a sync. Without a
    // binding it returns early and the name stays null.
    LaunchedEffect(coordinator, binding, linkedNameRefresh) {
        val key = binding ?: return@LaunchedEffect
        linkedName =
            try {
                coordinator.linkedNames(key)?.let { (profile, service) -> "$profile / $service" }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
    }

    // Every page change also clears the notice. Callers that want a message after navigating must
    // set it after this call.
    fun navigate(next: LineupPage) = navigate(noticeState, pageState, next)

    // Ignored while busy so the user cannot leave mid-operation. A profile list opened by the
    // startup shortcut exits the screen instead of revealing the overview.
    fun stepBack() {
        if (busy) return
        when (val current = page) {
            LineupPage.Overview -> onBack()
            LineupPage.Categories -> navigate(LineupPage.Overview)
            is LineupPage.Profiles ->
                if (current.openedFromShortcut) onBack() else navigate(LineupPage.Overview)
            is LineupPage.Services -> navigate(current.profiles)
            is LineupPage.Confirm -> navigate(current.previous)
        }
    }

    // Single-flight guard: a second call while one runs is dropped, not queued. The work runs on
    // `operationScope`, not a composition scope, so it continues across recompositions.
    fun perform(operation: suspend () -> Unit) {
        if (busy) return
        busy = true
        notice = null
        operationScope.launch {
            try {
                operation()
            } catch (error: CancellationException) {
                throw error
            } catch (error: LineupSyncException) {
                notice = when (error.reason) {
                    LineupFailure.AUTH -> "Reconnect in Settings → $lineupAccountPath."
                    LineupFailure.UNAVAILABLE -> "Lineup sync is unavailable. Your TV lineup is still usable."
                    LineupFailure.INVALID -> "Couldn’t complete lineup sync. Check the selected service and profile."
                }
            } catch (_: AccountSessionUnavailableException) {
                notice = "Reconnect in Settings → $lineupAccountPath."
            } catch (_: Exception) {
                notice = "Lineup sync is unavailable. Your TV lineup is still usable."
            } finally {
                busy = false
            }
        }
    }

    // Fetches profiles before navigating: on failure the page stays where it was and a notice
    // appears. `originalLink` captures the binding at click time, which later marks the current
    // link and chooses between the change and first-link flows.
    fun chooseProfile(openedFromShortcut: Boolean = false) = perform {
        val profiles = coordinator.profiles()
        navigate(
            LineupPage.Profiles(
                entries = profiles,
                originalLink = binding,
                openedFromShortcut = openedFromShortcut,
            ),
        )
    }

    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // Waits for the first non-null status before deciding. The flag is cleared before the check,
    // so the profile picker auto-opens at most once even if linking cannot be offered yet.
    LaunchedEffect(target, status?.kind, initialProfiles) {
        if (startAtProfiles && status != null) {
            startAtProfiles = false
            if (canOfferFirstLink(status)) chooseProfile(openedFromShortcut = true)
        }
    }
    val catalogueStatus: CategorySyncStatus? =
        if (categories != null) {
            // Category status is collected only when a category coordinator was supplied;
            // otherwise it is null.
            remember(categories, target) { categories.status(target) }.collectAsState(initial = null).value
        } else {
            null
        }
    // The category page is drawn by another composable and returns early, so the back handler and
    // layout below are not registered in that case.
    if (page == LineupPage.Categories && categories != null) {
        CategorySyncSettings(
            target.label,
            catalogueStatus,
            busy,
            notice,
            { navigate(LineupPage.Overview) },
            { perform { refreshCategories(categories, target) } },
        ) { reviewed, accept ->
            perform { resolveCategoryReview(categories, target, reviewed, accept, noticeState) }
        }
        return
    }
    val review = status?.review
    // On the overview, a pending review or an entry from a notification shows the conflict review
    // instead. Its back action exits the screen via `onBack`.
    if (page == LineupPage.Overview && (review != null || fromNotification)) {
        LineupConflictReview(
            target.label,
            linkedName,
            review,
            status,
            busy,
            notice,
            onBack,
        ) { choice, token ->
            perform { applyLineupReview(choice, coordinator, target, token, noticeState) }
        }
        return
    }
    BackHandler { stepBack() }
    // After every page change the list scrolls to the top and focus returns to the back button, so
    // D-pad navigation always has a focused target.
    LaunchedEffect(page) {
        scrollState.scrollTo(0)
        focusRequester.requestFocus()
    }
    val buttonColors =
        ButtonDefaults.colors(
            containerColor = AxisColors.surfaceRaised,
            contentColor = AxisColors.textPrimary,
            focusedContainerColor = AxisColors.electricBlue,
            focusedContentColor = AxisColors.background,
            disabledContainerColor = AxisColors.surfaceRaised,
            disabledContentColor = AxisColors.textSecondary,
        )

    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(AxisColors.background)
                .padding(horizontal = 42.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Lineup sync · ${target.label}",
            color = AxisColors.textPrimary,
            fontFamily = axisDisplayFontFamily,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Button(
            onClick = ::stepBack,
            colors = buttonColors,
            modifier = Modifier.focusRequester(focusRequester),
        ) {
            // "Back to Account" appears only where the back press actually exits to the caller.
            // That is the overview, or the profile list opened by the shortcut, when entered from
            // the account.
            val backLabel =
                when {
                    fromAccount && page == LineupPage.Overview -> "Back to Account"
                    fromAccount && (page as? LineupPage.Profiles)?.openedFromShortcut == true ->
                        "Back to Account"
                    !fromSetupNotice && page == LineupPage.Overview -> "Back to TV Services"
                    else -> "Back"
                }
            Text(backLabel)
        }
        if (busy) LineupSyncText("Working…")
        notice?.let { LineupSyncText(it) }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Local copy of the delegated state so null checks smart-cast inside this block; a
            // delegated property cannot be smart cast.
            @Suppress("NAME_SHADOWING")
            val status = status
            when (val current = page) {
                LineupPage.Overview -> {
                    // The account lineup line appears once a verified binding exists, even before
                    // its name has loaded.
                    if (binding != null) {
                        LineupSyncText(
                            linkedName?.let { "Account lineup · $it" }
                                ?: "Linked to an account lineup",
                        )
                    }
                    LineupSyncText(lineupMenuStatus(status))
                    // Category settings are offered only for a verified binding. The label
                    // switches when category changes wait for review.
                    if (categories != null && status?.verifiedBinding != null) {
                        Button(onClick = { navigate(LineupPage.Categories) }, colors = buttonColors) {
                            Text(
                                if (catalogueStatus?.review == null) "Category settings"
                                else "Review category changes",
                            )
                        }
                        LineupSyncText(catalogueStatus.categorySyncMessage())
                    }
                    // First-link offer and the status details are mutually exclusive. With no
                    // status yet, neither branch renders.
                    if (canOfferFirstLink(status)) {
                        LineupSyncText(
                            "Choose a profile to sync My Channels, Snaps, hidden categories and category order for this TV service.",
                        )
                        Button(
                            onClick = { chooseProfile() },
                            enabled = !busy,
                            colors = buttonColors,
                        ) {
                            Text("Link a profile")
                        }
                    } else if (status != null) {
                        status.revision?.let { LineupSyncText("Shared revision $it") }
                        LineupSyncText(lineupCounts(status))
                        if (status.sharedPreview.isNotEmpty()) {
                            LineupSyncText(status.sharedPreview.joinToString(" · "))
                        }
                        if (binding != null) {
                            // Changing lineup is for already-bound services and is gated by
                            // `canChangeLink`. The PENDING note explains the usual reason it is
                            // disabled.
                            Button(
                                onClick = { chooseProfile() },
                                enabled = !busy && status.canChangeLink,
                                colors = buttonColors,
                            ) {
                                Text("Change lineup")
                            }
                            if (status.kind == LineupSyncKind.PENDING) {
                                LineupSyncText(
                                    "Your TV edits need to finish syncing before you change lineups.",
                                )
                            }
                        }
                        Button(
                            onClick = {
                                perform {
                                    // The sync result string becomes the notice. Bumping the
                                    // counter reruns the linked-name effect, since the
                                    // account-side names may have changed.
                                    refreshLineup(coordinator, target, noticeState, linkedNameRefreshState)
                                }
                            },
                            enabled = !busy,
                            colors = buttonColors,
                        ) {
                            Text("Sync now")
                        }
                        // Offered only when a profile is set but no shared revision exists yet and
                        // the local lineup is untracked. The action first goes through a
                        // confirmation page whose back step returns to this overview.
                        if (
                            status.profileId != null &&
                            status.revision == null &&
                            status.kind == LineupSyncKind.UNTRACKED
                        ) {
                            Button(
                                onClick = {
                                    navigate(
                                        LineupPage.Confirm(
                                            previous = current,
                                            detail =
                                                "Start the unfinished shared lineup using this TV’s current My Channels and Snaps.",
                                            button = "Create shared lineup",
                                            submit = {
                                                seedProfileLineup(coordinator, target, status)
                                            },
                                        ),
                                    )
                                },
                                enabled = !busy,
                                colors = buttonColors,
                            ) {
                                Text("Create shared lineup")
                            }
                        }
                    }
                }
                LineupPage.Categories -> Unit
                is LineupPage.Profiles -> {
                    LineupSyncText(
                        when {
                            // An empty list means there is nothing to pick, so the text sends the
                            // user elsewhere. Otherwise the wording depends on whether this is a
                            // change or a first link.
                            current.entries.isEmpty() ->
                                "Create a profile in the Kestrel web dashboard, then return here."
                            current.originalLink != null ->
                                "Choose the profile that owns the saved lineup you want to use."
                            else -> "Choose the owner profile to use with this TV service."
                        },
                    )
                    // Counts duplicate names so that only ambiguous labels get an id suffix.
                    val names = current.entries.groupingBy(LineupProfile::name).eachCount()
                    current.entries.forEach { profile ->
                        Button(
                            onClick = {
                                perform {
                                    // Shared services load inside `perform`: a failed load leaves
                                    // the profile list up with a notice. The Services page keeps
                                    // `current` so stepping back returns to this same list.
                                    loadServicesAndNavigate(profile, coordinator, current, noticeState, pageState)
                                }
                            },
                            enabled = !busy,
                            colors = buttonColors,
                        ) { Text(uniqueLineupLabel(profile.name, profile.id, names)) }
                    }
                }
                is LineupPage.Services -> {
                    LineupSyncText("Shared lineups for ${current.profile.name}")
                    val names = current.entries.groupingBy(SharedLineupService::label).eachCount()
                    // The "no saved lineups" text shows only when changing an existing link. For a
                    // first link, the create-from-TV button below is the way forward.
                    if (current.entries.isEmpty() && current.profiles.originalLink != null) {
                        LineupSyncText("This profile has no saved lineups.")
                    }
                    current.entries.forEach { lineup ->
                        val label = uniqueLineupLabel(lineup.label, lineup.id, names)
                        val originalLink = current.profiles.originalLink
                        // True only for the lineup matching both the profile and the shared
                        // service of the original link. That entry stays disabled because
                        // relinking it would change nothing.
                        val linkedHere =
                            originalLink?.profileId == current.profile.id &&
                                originalLink.sharedServiceId == lineup.id
                        Button(
                            onClick = {
                                perform {
                                    previewLineup(coordinator, target, current, lineup, originalLink, noticeState, label, pageState)
                                }
                            },
                            enabled = !busy && !linkedHere,
                            colors = buttonColors,
                        ) { Text(if (linkedHere) "$label · Currently linked" else label) }
                    }
                    // Creating a lineup from this TV's channels is offered only for a first link,
                    // never when changing an existing one.
                    if (current.profiles.originalLink == null) {
                        Button(
                            onClick = {
                                navigate(
                                    LineupPage.Confirm(
                                        previous = current,
                                        detail =
                                            "Send the existing My Channels and Snaps for " +
                                                "${target.label} to a new shared lineup in ${current.profile.name}.",
                                        button = "Create shared lineup from this TV",
                                        submit = {
                                            seedLineup(coordinator, target, current)
                                        },
                                    ),
                                )
                            },
                            enabled = !busy,
                            colors = buttonColors,
                        ) {
                            Text("Create shared lineup from this TV")
                        }
                    }
                }
                is LineupPage.Confirm -> {
                    LineupSyncText(current.detail)
                    Button(
                        onClick = {
                            perform {
                                // Navigation follows only a successful action. If `submit`
                                // throws, the confirm page stays with the failure notice so the
                                // user can retry or go back.
                                submitConfirm(current, noticeState, pageState)
                            }
                        },
                        enabled = !busy,
                        colors = buttonColors,
                    ) {
                        Text(current.button)
                    }
                }
            }
        }
    }
}

/**
 * Example: local 40, shared 38 gives "40 channels on this TV · 38 in the shared lineup". With no
 * shared count the suffix is empty.
 */
internal fun lineupCounts(status: LineupSyncStatus): String {
    val local = status.localCount
    val shared = status.sharedCount?.let { " · $it in the shared lineup" } ?: ""
    return "$local channels on this TV$shared"
}

/**
 * Only labels seen more than once get a suffix. Two lineups named "Home" with ids "a1b2c3d4e5" and
 * "f6e7d8c9b0" become "Home · a1b2c3d4" and "Home · f6e7d8c9". An id shorter than eight characters
 * is used whole.
 */
private fun uniqueLineupLabel(label: String, id: String, counts: Map<String, Int>): String =
    if (counts.getOrDefault(label, 0) > 1) "$label · ${id.take(8)}" else label

/**
 * Shared secondary-text style for every status, hint and notice line. The minimum height keeps
 * short lines from collapsing the spacing in the list.
 */
@Composable
private fun LineupSyncText(message: String) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp),
        color = AxisColors.textSecondary,
        fontFamily = axisBodyFontFamily,
        fontSize = 15.sp,
    )
}
