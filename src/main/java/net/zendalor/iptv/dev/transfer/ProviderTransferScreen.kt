/*
 * Drives the TV setup backup and restore flow: a fresh-TV choice screen, then one screen that
 * checks the account copy of service logins and walks through saving, restoring or deleting it.
 * ProviderTransferScreen switches between the browser sign-in screen and TransferOptions, and
 * rebuilds TransferOptions whenever the account or its connection revision changes.
 * TransferOptions holds every step in local Compose state, and `page` picks which block is drawn.
 * Every network step goes through `run` and `perform`, so only one runs at a time, and any failure
 * returns the user to the account page with a message.
 */
package net.zendalor.iptv.dev.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.account.AccountIdentityDisplay
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.account.SandboxAccountScreen
import net.zendalor.iptv.dev.ui.TvSetupAction
import net.zendalor.iptv.dev.ui.TvSetupNote
import net.zendalor.iptv.dev.ui.TvSetupPanel

/**
 * Offers the two ways to set up a fresh TV; system Back goes straight to the caller through
 * onBack.
 */
@Composable
internal fun FreshSetupChoiceScreen(
    onLocalSetup: () -> Unit,
    onRestoreSetup: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    TvSetupPanel("Set up this TV") {
        TvSetupNote("Enter your service login on this TV, or restore a setup from your Covia account. Either way, you can sync your channels and categories.")
        TransferButton("Keep my login on this TV", first = true, onClick = onLocalSetup)
        TransferButton("Restore a saved setup", onClick = onRestoreSetup)
    }
}

@Composable
internal fun ProviderTransferScreen(
    sandboxAccount: CoviaAccountClient,
    fresh: Boolean,
    onBack: () -> Unit,
    onRestored: () -> Unit,
    modifier: Modifier = Modifier,
    onManualSetup: (() -> Unit)? = null,
    onVerified: () -> Unit = {},
) {
    // The application context is used so that the remembered actions do not hold on to an
    // activity.
    val context = LocalContext.current.applicationContext
    // The actions object is rebuilt only when the context or the account client changes, not on
    // every recomposition.
    val actions = remember(context, sandboxAccount) {
        ProviderTransferActions(context, sandboxAccount)
    }
    var launchingBrowser by remember { mutableStateOf(false) }
    val connectionRevision by sandboxAccount.connectionRevision.collectAsState()
    // While this flag is set, only the sign-in screen is shown; its callback clears the flag,
    // which returns to the options.
    if (launchingBrowser) {
        SandboxAccountScreen(modifier, sandboxAccount, launchAuthInExternalBrowser = true) {
            launchingBrowser = false
        }
    } else {
        // Keying on the connection revision throws away all remembered state in TransferOptions
        // when the account connection changes, so its LaunchedEffect runs a fresh status check.
        key(sandboxAccount, connectionRevision) {
            TransferOptions(actions, fresh, onBack, onRestored, { launchingBrowser = true }, onManualSetup, onVerified, modifier)
        }
    }
}

@Composable
private fun TransferOptions(
    actions: ProviderTransferActions,
    fresh: Boolean,
    onBack: () -> Unit,
    onRestored: () -> Unit,
    onSignIn: () -> Unit,
    onManualSetup: (() -> Unit)?,
    onVerified: () -> Unit,
    modifier: Modifier,
) {
    // This scope belongs to the composition, so leaving the screen cancels any running action.
    val scope = rememberCoroutineScope()
    val overviewState = remember { mutableStateOf<ProviderTransferOverview?>(null) }
    var overview by overviewState
    val restoreState = remember { mutableStateOf<VerifiedProviderRestore?>(null) }
    var restore by restoreState
    val reviewState = remember { mutableStateOf<ProviderSaveReview?>(null) }
    var review by reviewState
    val consentState = remember { mutableStateOf<ProviderSaveConsent?>(null) }
    var consent by consentState
    // Holds the overview whose copy is about to be deleted; it is set only on the way to the
    // REMOVE page.
    val removingState = remember { mutableStateOf<ProviderTransferOverview?>(null) }
    var removing by removingState
    val pageState = remember { mutableStateOf(SetupPage.ACCOUNT) }
    var page by pageState
    val checkedStatusState = remember { mutableStateOf(false) }
    var checkedStatus by checkedStatusState
    // Both flags start true so the first frame already shows the checking note, before the
    // LaunchedEffect below has started.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    val checkingStatusState = remember { mutableStateOf(true) }
    var checkingStatus by checkingStatusState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // Runs an action and turns any failure except cancellation into a message plus a reset to the
    // account page. It always clears busy, including after the first check.
    suspend fun perform(action: suspend () -> Unit) {
        try {
            action()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the composition still stops the coroutine
            // and does not show an error.
            throw error
        } catch (error: Exception) {
            // Every step is cleared except `restore`, so services already verified on this TV are
            // still reported after a later failure.
            checkedStatus = false; overview = null; review = null; consent = null; removing = null; page = SetupPage.ACCOUNT
            // The message depends on the failure kind of a ProviderTransferException; any other
            // exception falls to the generic text.
            message = when ((error as? ProviderTransferException)?.failure) {
                TransferFailure.AUTH -> "Your account connection needs attention. Check again or sign in."
                TransferFailure.CONFLICT -> "The account copy changed. Check its latest status before continuing."
                TransferFailure.INVALID -> "The saved setup could not be verified. Check its status before continuing."
                else -> "Covia couldn’t finish. Check the account copy before trying again."
            }
        } finally {
            busy = false
        }
    }
    // Starts an action only when nothing else is running; for example, a double press on a button
    // launches a single coroutine.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true; message = null
        scope.launch { perform(action) }
    }
    // checkedStatus becomes true only after an overview arrives; if the call throws,
    // checkingStatus is still cleared by the finally, and perform then marks the status unchecked.
    suspend fun check() = runStatusCheck(actions, checkingStatusState, overviewState, checkedStatusState)
    // The effect is keyed on actions, so the first status check runs once per actions object and
    // once more after every key reset.
    LaunchedEffect(actions) { perform { check() } }
    // Back is ignored while an action runs, except during the status check.
    val browserBack = GoBackAction(
        onRestored, onBack, busyState, checkingStatusState, pageState, consentState, removingState, reviewState, restoreState,
    )
    BackHandler(onBack = browserBack)
    // The title conditions are tested in order, so a sub-page title always wins over the
    // account-page titles.
    TvSetupPanel(
        when {
            page == SetupPage.SELECT -> "Choose TV services"
            page == SetupPage.CONSENT -> "Save services to your account?"
            page == SetupPage.REMOVE -> "Delete the account backup?"
            page == SetupPage.RESTORE -> "Restore saved services?"
            !busy && restore != null && checkedStatus -> "Your TV setup is ready"
            !busy && !checkedStatus -> "Check your saved setup"
            fresh -> "Restore a saved setup"
            else -> "TV setup backup"
        },
        modifier = modifier,
    ) {
        // While working, only a note is drawn; during a status check a Back button stays
        // available, matching the back handler above.
        if (busy) {
            if (checkingStatus) {
                TvSetupNote("Checking for a saved setup…")
                TransferButton("Back", first = true, onClick = browserBack)
            } else {
                TvSetupNote("Working on your setup…")
            }
            return@TvSetupPanel
        }
        message?.let { TvSetupNote(it) }
        // The account email goes through AccountIdentityDisplay before it is shown.
        overview?.let { TvSetupNote("Covia pilot account · ${AccountIdentityDisplay.fromEmail(it.accountEmail).value}", account = true) }
        // Each toggle replaces the whole review with the value that `toggle` returns, and
        // `canToggle` decides whether an option's button can be pressed.
        review?.takeIf { page == SetupPage.SELECT }?.let { selection ->
            TvSetupNote("Choose up to 12 TV services to use on another TV.")
            if (selection.options.isEmpty()) TvSetupNote("This TV has no eligible saved service logins.")
            selection.options.forEachIndexed { index, option ->
                val action = if (option.id in selection.selected) "Selected" else "Select"
                val label = if (option.isDefault) "${option.label} (current default)" else option.label
                TransferButton(
                    "$action · $label",
                    first = index == 0,
                    enabled = selection.canToggle(option.id),
                ) {
                    review = selection.toggle(option.id)
                }
            }
            // Review can only move on when at least one service is selected; `consent` is built
            // from the selection at the moment of the press.
            TransferButton("Review selected services", enabled = selection.selected.isNotEmpty()) {
                consent = selection.consent()
                page = SetupPage.CONSENT
            }
            // With no options, this Back button takes the first-focus role, since no option
            // buttons exist.
            TransferButton("Back", first = selection.options.isEmpty(), onClick = browserBack)
        }
        consent?.takeIf { page == SetupPage.CONSENT }?.let { decision ->
            val currentOverview = overview ?: return@let
            TvSetupNote(decision.included.joinToString(", ") { it.label })
            // The startup service is the included default if there is one, otherwise the first
            // included service.
            val startup = decision.included.firstOrNull { it.isDefault } ?: decision.included.first()
            TvSetupNote("Startup service on the new TV: ${startup.label}")
            TvSetupNote("Covia will save an encrypted account copy of the server address, username and password for these services. A TV signed in to this account can use them for playback. You can remove the copy in Account at any time.")
            TransferButton("Go back", first = true, onClick = browserBack)
            TransferButton("Approve and save to my account") {
                // The overview and decision are captured when the button is pressed and passed to
                // approve together.
                run { saveSelectedServices(actions, currentOverview, decision, overviewState, consentState, reviewState, pageState, messageState) }
            }
        }
        overview?.takeIf { page == SetupPage.RESTORE }?.let { currentOverview ->
            TvSetupNote(
                "Covia will check each service login and add missing services. This TV keeps its current default and playing channel. " +
                    "Conflicting logins must be reviewed before anything is added.",
            )
            TransferButton("Cancel", first = true, onClick = browserBack)
            TransferButton("Verify and restore services") {
                run {
                    // onVerified is called only after restore returns; if restore throws, perform
                    // handles it and onVerified is skipped.
                    restoreProviderAndVerify(actions, currentOverview, onVerified, restoreState)
                }
            }
        }
        // The overview to delete is the one stored in `removing` when the user chose delete, not
        // whatever `overview` holds now.
        removing?.takeIf { page == SetupPage.REMOVE }?.let { currentOverview ->
            TvSetupNote(
                "Remove this saved copy from your account? Configured TVs keep their logins. " +
                    "To set up another TV later, you’ll need to save a new copy.",
            )
            TransferButton("Keep account copy", first = true, onClick = browserBack)
            TransferButton("Confirm removal") { run { deleteProviderCopy(actions, currentOverview, overviewState, removingState, pageState, messageState) } }
        }
        // An unchecked status on the account page means the first check or a later action failed.
        // Sign-in is offered only if nothing has been restored here yet.
        if (page == SetupPage.ACCOUNT && !checkedStatus) {
            TransferButton("Check again", first = true) { run { check() } }
            if (restore == null) TransferButton("Sign in to pilot account", onClick = onSignIn)
        } else if (page == SetupPage.ACCOUNT && overview == null) {
            TvSetupNote("Sign in to your Covia pilot account to use a setup saved for another TV.")
            TransferButton("Sign in to Covia", first = true, onClick = onSignIn)
        }
        // Shown after a restore on a checked status. Deletion is offered only when canDelete
        // allows it for the current status, and a PENDING status changes the labels to a retry.
        overview?.takeIf { page == SetupPage.ACCOUNT && restore != null && checkedStatus }?.let { current ->
            val currentRestore = requireNotNull(restore)
            TvSetupNote("This TV saved and verified ${currentRestore.services} ${if (currentRestore.services == 1) "TV service" else "TV services"}.")
            if (!currentRestore.canDelete(current.status)) {
                TransferButton("Continue on this TV", first = true, onClick = onRestored)
            } else {
                val pending = current.status.state == TransferState.PENDING
                TransferButton(if (pending) "Continue on this TV" else "Keep for another TV", first = true, onClick = onRestored)
                TransferButton(if (pending) "Retry removal" else "Delete account backup") { removing = current; page = SetupPage.REMOVE }
            }
        }
        // With no restore, the status state chooses the notes and buttons, and `fresh` separates a
        // new TV that can only restore from a configured TV that can back up or manage the copy.
        overview?.takeIf { page == SetupPage.ACCOUNT && restore == null && checkedStatus }?.let { current ->
            when (current.status.state) {
                TransferState.NONE -> {
                    TvSetupNote(
                        if (fresh) {
                            "Your account has no saved TV setup. Enter a service manually or save a copy from a configured TV."
                        } else {
                            "Service login backup is off. You choose which services to save."
                        },
                    )
                    if (!fresh) {
                        // The review is loaded first and the page changes only if that succeeds,
                        // since a failure leaves perform on the account page.
                        TransferButton("Back up for another TV", first = true) { run { loadSaveChoices(actions, current, reviewState, pageState) } }
                    } else {
                        TransferButton("Check for a saved setup", first = true) { run { check() } }
                    }
                }
                TransferState.AVAILABLE -> {
                    TvSetupNote(
                        if (fresh) {
                            "Restore the TV services saved in your account. Covia will verify each login on this TV."
                        } else {
                            "Your encrypted service login backup is available for another TV."
                        },
                    )
                    if (fresh) {
                        // The result is kept in restore, which the ready title and the continue
                        // buttons read; no onVerified is called here.
                        TransferButton("Restore my TV setup", first = true) { run { restoreProviderSelection(actions, current, restoreState) } }
                    }
                    if (!fresh) {
                        TransferButton("Restore saved services on this TV", first = true) { page = SetupPage.RESTORE }
                        TransferButton("Delete account backup") { removing = current; page = SetupPage.REMOVE }
                    }
                }
                TransferState.PENDING -> {
                    TvSetupNote(
                        if (fresh) {
                            "Your account copy is incomplete. Check again or use the configured TV to manage it."
                        } else {
                            "A previous backup operation is incomplete. Check again or remove the incomplete copy."
                        },
                    )
                    TransferButton("Check status", first = true) { run { check() } }
                    if (!fresh) TransferButton("Remove incomplete copy") { removing = current; page = SetupPage.REMOVE }
                }
            }
        }
        // Gives the account page an exit when nothing was restored: manual setup when it is
        // offered on a fresh TV, otherwise back to the caller.
        if (page == SetupPage.ACCOUNT && restore == null) {
            if (fresh && onManualSetup != null) {
                TransferButton("Keep my login on this TV", onClick = onManualSetup)
            } else {
                TransferButton("Back to Account", onClick = browserBack)
            }
        } else if (page == SetupPage.ACCOUNT && !checkedStatus && restore != null) {
            TransferButton("Continue with verified services") { onRestored() }
        }
    }
}

@Composable
private fun TransferButton(
    text: String,
    first: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Each button keeps its own FocusRequester across recompositions so the effect below can
    // target it.
    val focus = remember { FocusRequester() }
    TvSetupAction(
        text,
        onClick,
        Modifier.focusRequester(focus),
        enabled = enabled,
    )
    // The effect runs after the modifier is attached and runs again only when `first` changes, so
    // the first enabled button takes focus on entry, not on every recomposition.
    LaunchedEffect(first) { if (first && enabled) focus.requestFocus() }
}
