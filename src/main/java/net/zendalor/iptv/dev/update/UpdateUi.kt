/*
 * Shows an update banner over the whole app and a release-notes dialog, plus an About pane with
 * update actions, all driven by the CoviaUpdater state flow. UpdateHost collects that state and
 * decides availability through showBanner. It passes a banner-access object to the content through
 * a composition local, so the About pane can open the banner's options. An UpdateBannerNavigation
 * owns interaction mode: lifecycle pause or stop, a hold-back return and loss of availability all
 * end it, Back leaves it, and while it lasts the key handlers keep up/down on the banner. Actions
 * re-read the updater's live state and foreground status when they fire, instead of trusting
 * values captured during composition.
 */
package net.zendalor.iptv.dev.update

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.ui.AxisColors
import net.zendalor.iptv.dev.ui.AxisIptvTheme
import net.zendalor.iptv.dev.ui.CoviaNotificationArea
import net.zendalor.iptv.dev.ui.DetailBody
import net.zendalor.iptv.dev.ui.DetailTitle
import net.zendalor.iptv.dev.ui.LocalHoldBack
import net.zendalor.iptv.dev.ui.LocalRoutineNotifications
import net.zendalor.iptv.dev.ui.NoticeSource
import net.zendalor.iptv.dev.ui.NotificationCard
import net.zendalor.iptv.dev.ui.PostNotice
import net.zendalor.iptv.dev.ui.RoutineNotificationCard
import net.zendalor.iptv.dev.ui.RoutineNotificationPresentation
import net.zendalor.iptv.dev.ui.SettingsPaneButton
import net.zendalor.iptv.dev.ui.StatusRow
import net.zendalor.iptv.dev.ui.holdBackBridge

/**
 * Overlays update prompts on the whole application.
 */
@Composable
fun UpdateHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val updater = CoviaUpdater.get(context)
    val s by updater.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val availableFocus = remember { FocusRequester() }
    val notesFocus = remember { FocusRequester() }
    val refreshPresentation = remember { RoutineNotificationPresentation() }
    var notes by remember { mutableStateOf(false) }
    // Remembered per updater, so the navigation's interaction state survives recomposition. Its
    // dismiss callback is what finally calls updater.dismiss() when leaveInteraction runs with
    // dismiss = true.
    val navigation = remember(updater) { UpdateBannerNavigation { updater.dismiss() } }
    val interactive = navigation.interacting
    val holdBack = LocalHoldBack.current
    // Pause or stop ends interaction and closes the notes dialog through foregroundLost, without
    // dismissing the release. The observer is re-registered whenever the lifecycle or navigation
    // changes and removed on dispose.
    DisposableEffect(lifecycle, navigation) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_PAUSE ||
                    event == Lifecycle.Event.ON_STOP
            ) {
                leaveInteraction(navigation, notesState = { notes = it }, dismiss = false)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Re-runs each time the hold-back nonce changes. A positive nonce ends interaction without
    // dismissing; the initial zero is skipped.
    LaunchedEffect(holdBack.returnedNonce) {
        if (holdBack.returnedNonce > 0) {
            leaveInteraction(navigation, notesState = { notes = it }, dismiss = false)
        }
    }
    val preview = previewNow()
    val available = availableNow(updater)
    // When the banner stops being available, interaction ends with the default dismiss = true, so
    // navigation.dismiss() runs and the notes dialog closes.
    LaunchedEffect(available) {
        if (!available) leaveInteraction(navigation, notesState = { notes = it })
    }
    // Runs on entering interaction and again whenever the notes dialog closes. If interaction is
    // still allowed and no dialog is open, focus lands on the Release notes button.
    LaunchedEffect(interactive, notes) {
        if (
            navigation.canInteract(
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                availableNow(updater)
            ) && !notes
        ) {
            notesFocus.requestFocus()
        }
    }
    // Published to the content as LocalUpdateBannerAccess. Its callback checks availability and
    // the RESUMED state at call time, not at composition, before asking the navigation to enter
    // interaction.
    val releasePrompt = UpdateBannerAccess(available) { fromDefault, restoreFocus ->
        navigation.enterIfAvailable(
            available = availableNow(updater),
            resumed = lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED),
            consumeConfirmUp = fromDefault,
            restore = restoreFocus
        )
    }
    val release = s.release
    // Empty when no release is known, so the banner title would read "Covia " with nothing after
    // it.
    val version = release?.version.orEmpty()
    Box(
        Modifier
            .fillMaxSize()
            // While the banner is interactive, Back leaves it and up/down stay on it.
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                val confirm = native.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    native.keyCode == KeyEvent.KEYCODE_ENTER
                // Asked first on every key event. When the navigation claims a confirm key's up or
                // down event, the event is swallowed before Back or D-pad handling sees it.
                if (
                    navigation.consumeConfirmRelease(
                        confirm = confirm,
                        up = native.action == KeyEvent.ACTION_UP
                    )
                ) return@onPreviewKeyEvent true
                // Back is consumed on both down and up so nothing underneath reacts to it, but
                // interaction is left only on ACTION_UP. Otherwise up/down are swallowed while
                // interacting, so focus cannot move vertically off the banner. All other keys pass
                // through.
                if (
                    available && interactive && !notes &&
                    native.keyCode == KeyEvent.KEYCODE_BACK
                ) {
                    if (native.action == KeyEvent.ACTION_UP) {
                        leaveInteraction(navigation, notesState = { notes = it })
                    }
                    true
                } else available && interactive && !notes &&
                    (
                        native.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                            native.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        )
            }
    ) {
        CoviaNotificationArea {
            CompositionLocalProvider(
                LocalUpdateBannerAccess provides releasePrompt,
                LocalRoutineNotifications provides refreshPresentation
            ) { Box(Modifier.fillMaxSize()) { content() } }
            // Covers Back dispatches that do not arrive through the preview key handler, under the
            // same condition as the key path.
            BackHandler(enabled = available && interactive && !notes) {
                leaveInteraction(navigation, notesState = { notes = it })
            }
            PostNotice(NoticeSource.UPDATE) {
                AnimatedVisibility(
                    visible = available,
                    enter = fadeIn(tween(180)),
                    exit = fadeOut(tween(160))
                ) {
                    // The message is blanked when it only repeats the default text. For example,
                    // with version 2.1 and message "Covia 2.1 is available.", nothing extra is
                    // shown under the title.
                    AvailableUpdateCard(
                        version = if (preview) "Visual preview" else "Covia $version",
                        message = if (preview || s.message == "Covia $version is available.") "" else s.message,
                        interacting = interactive
                    ) {
                        // A busy state that is not a download, such as a check, disables the
                        // transfer button. During a download it stays enabled so it can act as
                        // Cancel.
                        val busyDownload = !preview && s.busy && !s.downloading
                        // With progress 42 the label reads "Cancel 42%". A null progress leaves
                        // just "Cancel ".
                        val transferTitle = if (!preview && s.downloading) {
                            "Cancel ${s.progress?.let { "$it%" }.orEmpty()}"
                        } else "Install"
                        // Re-checks foreground and live availability at click time. The order of
                        // the branches matters: an active download is cancelled first, and a ready
                        // release installs only when the context is an Activity; otherwise nothing
                        // happens. Any other state starts a download.
                        val transferAction = {
                            if (
                                navigation.canInteract(
                                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                                    availableNow(updater)
                                ) && !previewNow()
                            ) {
                                when {
                                    s.downloading -> updater.cancel()
                                    s.ready -> (context as? Activity)?.let(updater::install)
                                    else -> updater.download()
                                }
                            }
                        }
                        val laterAction = {
                            later(navigation, lifecycle, updater, notesState = { notes = it })
                        }
                        // The dialog opens only while interaction is still permitted, so a click
                        // that lands after the app lost the foreground does nothing.
                        val notesAction = {
                            if (
                                navigation.canInteract(
                                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                                    availableNow(updater)
                                )
                            ) notes = true
                        }
                        UpdateOptionsRow(
                            label = transferTitle,
                            enabled = !busyDownload,
                            installFocus = availableFocus,
                            notesFocus = notesFocus,
                            onTransfer = transferAction,
                            onLater = laterAction,
                            onNotes = notesAction
                        )
                    }
                }
            }
            // The refresh notice is posted only while the presentation holds an item that has not
            // expired.
            refreshPresentation.current?.takeIf { !it.expired }
                ?.let {
                    PostNotice(NoticeSource.REFRESH) {
                        RoutineNotificationCard(refreshPresentation)
                    }
                }
        }
    }
    if (notes) {
        // Any dismiss request from the dialog window only closes the notes; banner interaction is
        // untouched. The LaunchedEffect at 122 then returns focus to Release notes.
        Dialog(onDismissRequest = { notes = false }) {
            val backFocus = remember { FocusRequester() }
            val closeFocus = remember { FocusRequester() }
            val notesScroll = rememberScrollState()
            val notesScope = rememberCoroutineScope()
            // Initial focus goes to the scrollable notes body, not the Close button, so D-pad
            // up/down scroll the text right away.
            LaunchedEffect(Unit) {
                if (
                    navigation.canInteract(
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                        availableNow(updater)
                    )
                ) backFocus.requestFocus()
            }
            AxisIptvTheme {
                // Scrolls the notes by 88 px per call, animated over 150 ms, on a scope tied to
                // the dialog. It returns true so the caller consumes the key.
                val scroll = { direction: Int ->
                    notesScope.launch {
                        notesScroll.animateScrollBy(
                            if (direction < 0) -88f else 88f,
                            animationSpec = tween(150)
                        )
                    }
                    true
                }
                Column(
                    Modifier
                        .holdBackBridge(holdBack)
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .background(AxisColors.surface, RoundedCornerShape(12.dp))
                        .border(1.dp, AxisColors.divider, RoundedCornerShape(12.dp))
                        .padding(20.dp),
                    Arrangement.spacedBy(14.dp),
                    Alignment.Start
                ) {
                    Text(
                        if (preview) "Release notes · visual preview" else "Covia $version",
                        color = AxisColors.textPrimary,
                        fontSize = 22.sp
                    )
                    Box(
                        Modifier.heightIn(max = 280.dp)
                            .fillMaxWidth()
                            .focusRequester(backFocus)
                            .onPreviewKeyEvent { k ->
                                val nativeEvent = k.nativeKeyEvent
                                // Up and down are turned into scrolling instead of focus moves.
                                // Back or Left close the dialog on the first ACTION_DOWN only,
                                // ignoring auto-repeat. Both keys are consumed on every action, so
                                // the Dialog's own Back handling never also fires.
                                when {
                                    nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                                        nativeEvent.keyCode == KeyEvent
                                        .KEYCODE_DPAD_DOWN -> scroll(
                                        if (nativeEvent.keyCode ==
                                            KeyEvent.KEYCODE_DPAD_UP
                                        ) -1 else 1
                                    )
                                    nativeEvent.keyCode == KeyEvent.KEYCODE_BACK ||
                                        nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                                        if (nativeEvent.action == KeyEvent.ACTION_DOWN &&
                                            nativeEvent.repeatCount == 0
                                        ) notes = false
                                        true
                                    }
                                    // Right is swallowed so focus cannot leave the notes body
                                    // sideways.
                                    nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                                    else -> false
                                }
                            }
                            .focusable()
                            .verticalScroll(notesScroll)
                    ) {
                        Text(
                            if (preview) {
                                "Visual preview only. No download or installation is performed."
                            } else s.release?.notes.orEmpty(),
                            color = AxisColors.textSecondary,
                            fontSize = 17.sp,
                            lineHeight = 24.sp
                        )
                    }
                    Text(
                        "↑↓ Scroll · Back to options",
                        color = AxisColors.textMuted,
                        fontSize = 12.sp
                    )
                    // Up from Close goes straight back to the scrollable body.
                    UpdateControl(
                        label = "Close",
                        modifier = Modifier
                            .focusRequester(closeFocus)
                            .focusProperties { up = backFocus }
                    ) { notes = false }
                }
            }
        }
    }
}

/**
 * Always closes the notes dialog first. With dismiss true the navigation dismisses, which reaches
 * updater.dismiss() through the callback built in UpdateHost. With false only foregroundLost is
 * signalled, so the banner stays for later.
 */
private fun leaveInteraction(
    navigation: UpdateBannerNavigation,
    notesState: (Boolean) -> Unit,
    dismiss: Boolean = true,
) {
    notesState(false)
    if (dismiss) navigation.dismiss() else navigation.foregroundLost()
}

/**
 * Reads updater.state.value directly, not the collected snapshot, so callbacks see the state as it
 * is when they run. By operator precedence this is previewNow() || (enabled && showBanner(...)).
 */
internal fun availableNow(updater: CoviaUpdater): Boolean {
    val current = updater.state.value
    return previewNow() || updater.enabled &&
        showBanner(
            release = current.release,
            installed = updater.installedCode,
            enabled = current.bannerEnabled,
            dismissed = current.dismissed
        )
}

/**
 * Does nothing unless interaction is allowed in the foreground with the banner still available.
 * Only then are the notes closed and the navigation told to defer.
 */
internal fun later(
    navigation: UpdateBannerNavigation,
    lifecycle: Lifecycle,
    updater: CoviaUpdater,
    notesState: (Boolean) -> Unit,
) {
    if (!navigation.canInteract(
            resumed = lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED),
            available = availableNow(updater)
        )
    ) return
    notesState(false)
    navigation.later()
}

private fun previewNow() = false

/**
 * The row is a focus group. Left from the first button and right from the last are cancelled, so
 * horizontal D-pad movement never leaves the row.
 */
@Composable
fun UpdateOptionsRow(
    label: String,
    enabled: Boolean,
    installFocus: FocusRequester,
    notesFocus: FocusRequester,
    onTransfer: () -> Unit,
    onLater: () -> Unit,
    onNotes: () -> Unit,
) {
    Row(
        Modifier.padding(top = 8.dp).focusGroup(),
        Arrangement.spacedBy(5.dp),
        Alignment.Top
    ) {
        UpdateControl(
            label = label,
            modifier = Modifier
                .focusRequester(installFocus)
                .focusProperties { left = FocusRequester.Cancel },
            enabled = enabled,
            onClick = onTransfer
        )
        UpdateControl(
            label = "Later",
            onClick = onLater
        )
        UpdateControl(
            label = "Release notes",
            modifier = Modifier
                .focusRequester(notesFocus)
                .focusProperties { right = FocusRequester.Cancel },
            onClick = onNotes
        )
    }
}

/**
 * The accessibility description defaults to the visible label. Height and padding are fixed, and
 * the label is limited to one line.
 */
@Composable
private fun UpdateControl(
    label: String,
    description: String = label,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .height(36.dp)
            .semantics { contentDescription = description },
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1.03f),
        colors = ButtonDefaults.colors(
            containerColor = AxisColors.surfaceRaised,
            contentColor = AxisColors.textPrimary,
            focusedContainerColor = Color(0xFFF2C879),
            focusedContentColor = AxisColors.background
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Text(
            label,
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}

/**
 * The default controls are an inert row with its own remembered focus requesters. While not
 * interacting, the card shows a text hint of the options instead of focusable buttons.
 */
@Composable
fun AvailableUpdateCard(
    version: String,
    message: String,
    interacting: Boolean,
    controls: @Composable () -> Unit = {
        UpdateOptionsRow(
            label = "Install",
            enabled = true,
            installFocus = remember { FocusRequester() },
            notesFocus = remember { FocusRequester() },
            onTransfer = {},
            onLater = {},
            onNotes = {}
        )
    },
) {
    NotificationCard(
        title = "Update available",
        icon = {
            Canvas(Modifier.size(26.dp)) {
                // Draws an upward arrow above a horizontal bar, with every point given as a
                // fraction of the canvas size so the icon scales with its modifier.
                drawPath(
                    Path().apply {
                        moveTo(size.width * 0.5f, size.height * 0.08f)
                        lineTo(size.width * 0.68f, size.height * 0.28f)
                        lineTo(size.width * 0.58f, size.height * 0.28f)
                        lineTo(size.width * 0.58f, size.height * 0.58f)
                        lineTo(size.width * 0.42f, size.height * 0.58f)
                        lineTo(size.width * 0.42f, size.height * 0.28f)
                        lineTo(size.width * 0.32f, size.height * 0.28f)
                        close()
                        moveTo(size.width * 0.18f, size.height * 0.72f)
                        lineTo(size.width * 0.82f, size.height * 0.72f)
                        lineTo(size.width * 0.82f, size.height * 0.84f)
                        lineTo(size.width * 0.18f, size.height * 0.84f)
                        close()
                    },
                    Color(0xFFFFB39A)
                )
            }
        }
    ) {
        Text(
            version,
            modifier = Modifier.padding(top = 4.dp),
            color = AxisColors.textSecondary,
            fontSize = 14.sp
        )
        if (interacting) controls()
        else {
            Text(
                "Install · Later · Release notes",
                modifier = Modifier.padding(top = 8.dp),
                color = AxisColors.textPrimary,
                fontSize = 13.sp
            )
            Text(
                "↑ Options",
                modifier = Modifier.padding(top = 6.dp),
                color = AxisColors.textMuted,
                fontSize = 11.sp
            )
        }
        // The optional message appears only when it has visible characters. UpdateHost blanks it
        // when it just repeats the version line.
        if (message.isNotBlank()) Text(
            message,
            modifier = Modifier.padding(top = 7.dp),
            color = AxisColors.textSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * An active download always maps to CANCEL, even with no release or one that is not newer.
 * Otherwise there is no action unless the release is newer than installedCode; then busy gives
 * WAIT, ready gives INSTALL, and anything else gives DOWNLOAD. Example: downloading false, release
 * newer, busy false, ready true gives INSTALL.
 */
internal fun UpdateState.aboutTransfer(installedCode: Long): AboutTransfer? {
    if (downloading) return AboutTransfer.CANCEL
    val pending = release ?: return null
    if (!pending.newerThan(installedCode)) return null
    return when {
        busy -> AboutTransfer.WAIT
        ready -> AboutTransfer.INSTALL
        else -> AboutTransfer.DOWNLOAD
    }
}

/**
 * About pane showing the installed and latest versions together with
 * the update check, transfer, banner and options actions.
 */
@Composable
fun UpdateAboutPane(
    interactionEnabled: Boolean,
    onLeavePane: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered per context, so the same updater instance is reused across recompositions.
    val updater = remember(context) { CoviaUpdater.get(context) }
    val updateState = updater.state.collectAsState()
    val s by updateState
    val checkFocus = remember { FocusRequester() }
    val transferFocus = remember { FocusRequester() }
    val bannerFocus = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val paneScroll = rememberScrollState()
    val interactionState = rememberUpdatedState(interactionEnabled)
    val updatePrompt = LocalUpdateBannerAccess.current
    val transferKind = s.aboutTransfer(updater.installedCode)
    val release = s.release
    // Recreated whenever the release, the transfer kind (ordinal, or -1 for none) or
    // interactionEnabled changes. A confirm press started under one action can therefore never
    // complete under another.
    val transferPress = remember(release, transferKind?.ordinal ?: -1, interactionEnabled) {
        AboutTransferPress()
    }
    var transferFocused by remember { mutableStateOf(false) }
    var optionsFocused by remember { mutableStateOf(false) }
    BackHandler(interactionEnabled, onLeavePane)
    // On entry, focus goes to the transfer button when it offers Install or Cancel. It goes to the
    // banner toggle while a non-download check is busy, and to Check for updates otherwise. On
    // exit, the pane scrolls back to the top.
    LaunchedEffect(interactionEnabled) {
        if (interactionEnabled) {
            when {
                updater.enabled && (
                    transferKind == AboutTransfer.INSTALL ||
                        transferKind == AboutTransfer.CANCEL
                    ) -> transferFocus
                updater.enabled && s.busy -> bannerFocus
                else -> checkFocus
            }.requestFocus()
        }
        else paneScroll.scrollTo(0)
    }
    // A focused button stays composed after its reason disappears, through transferFocused or
    // optionsFocused. In that case focus is moved back to Check for updates, which then lets the
    // button drop out.
    val forcedReturnExpected = (transferKind == null && transferFocused) ||
        (!updatePrompt.visible && optionsFocused)
    LaunchedEffect(forcedReturnExpected, interactionEnabled) {
        if (interactionEnabled && forcedReturnExpected) {
            checkFocus.requestFocus()
        }
    }
    // Keeps every pane button unfocusable while the pane is inactive. It is rebuilt only when
    // interactionEnabled changes.
    val f = remember(interactionEnabled) {
        Modifier.focusProperties { canFocus = interactionEnabled }
    }
    Column(
        modifier
            .verticalScroll(paneScroll)
            .focusGroup()
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Reads the live interaction flag so a stale lambda never acts. Back or Left leave
                // the pane only on the first ACTION_DOWN, Right is swallowed, and every other key
                // passes through.
                if (!interactionState.value) return@onPreviewKeyEvent false
                when (nativeEvent.keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (
                            nativeEvent.action == KeyEvent.ACTION_DOWN &&
                            nativeEvent.repeatCount == 0
                        ) onLeavePane()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> Unit
                    else -> return@onPreviewKeyEvent false
                }
                true
            },
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        DetailTitle("About Covia")
        StatusRow(
            "INSTALLED",
            "${updater.installed.versionName} · build ${updater.installedCode}",
            false
        )
        StatusRow(
            "LATEST VERSION",
            release?.let { "${it.version} · build ${it.code}" } ?: "Not checked",
            false
        )
        if (s.message.isNotBlank()) DetailBody(s.message)
        // When updater.enabled is false the pane shows only a focusable note, which still carries
        // checkFocus so the focus requests above have a target.
        if (updater.enabled) {
            // The click re-reads the live busy flag, so repeated presses never start a second
            // check. The semantics mark the button disabled while busy without removing it.
            SettingsPaneButton(
                label =
                    if (s.busy && !s.downloading) "Checking for updates…"
                    else "Check for updates",
                onClick = {
                    if (interactionState.value && !updater.state.value.busy) updater.check()
                },
                modifier = f
                    .focusRequester(checkFocus)
                    .focusProperties { up = FocusRequester.Cancel }
                    .semantics {
                        if (s.busy) disabled()
                    }
            )
            // Stays composed while an action exists, or while it still holds focus, in which case
            // the label falls back to "Update unavailable".
            if (transferKind != null || transferFocused) {
                SettingsPaneButton(
                    label =
                        if (s.downloading && s.progress != null)
                            "Cancel download · ${s.progress}%"
                        else transferKind?.label ?: "Update unavailable",
                    onClick = {
                        activateTransfer(updater, transferKind, context, interactionState, updateState)
                    },
                    modifier =
                        f
                            .focusRequester(transferFocus)
                            .onFocusChanged {
                                transferFocused = it.isFocused
                                // Losing focus clears any half-finished confirm press.
                                if (!it.isFocused) transferPress.clear()
                            }
                            // The transfer only fires on a confirm key that was pressed
                            // while this button showed the current action.
                            .onPreviewKeyEvent { event ->
                                val nativeEvent = event.nativeKeyEvent
                                val confirm = nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                    nativeEvent.keyCode == KeyEvent.KEYCODE_ENTER
                                // Non-confirm keys pass through. Confirm keys are always consumed;
                                // while inactive they are simply dropped. The first ACTION_DOWN
                                // records a press, and ACTION_UP runs the transfer only if
                                // release() accepts that press.
                                when {
                                    !confirm -> false
                                    !interactionState.value -> true
                                    nativeEvent.action == KeyEvent.ACTION_DOWN -> {
                                        if (nativeEvent.repeatCount == 0) transferPress.down(transferKind, nativeEvent.downTime)
                                        true
                                    }
                                    nativeEvent.action == KeyEvent.ACTION_UP -> {
                                        if (transferPress.release(transferKind, nativeEvent.downTime)) {
                                            activateTransfer(
                                                updater,
                                                transferKind,
                                                context,
                                                interactionState,
                                                updateState
                                            )
                                        }
                                        true
                                    }
                                    else -> true
                                }
                            }
                            .semantics {
                                // WAIT or no action is announced as disabled. activateTransfer
                                // also ignores both.
                                if (transferKind == AboutTransfer.WAIT || transferKind == null) {
                                    disabled()
                                }
                            }
                )
            }
            // The toggle flips the live bannerEnabled value rather than the composed one, so two
            // quick clicks toggle twice.
            SettingsPaneButton(
                label = "Update banner · ${if (s.bannerEnabled) "On" else "Off"}",
                onClick = remember(updater, interactionState) {
                    {
                        if (interactionState.value) {
                            updater.banner(!updater.state.value.bannerEnabled)
                        }
                    }
                },
                modifier =
                    f
                        .focusRequester(bannerFocus)
                        .focusProperties {
                            // With the options button hidden, down from the banner toggle is
                            // cancelled so focus does not leave the pane.
                            if (!updatePrompt.visible) {
                                down = FocusRequester.Cancel
                            }
                        }
            )
        } else {
            Text(
                "Updates are managed by Google Play for this distribution.",
                modifier = Modifier
                    .focusRequester(checkFocus)
                    .focusable(interactionEnabled),
                color = AxisColors.textSecondary,
                fontSize = 13.sp
            )
        }
        // Shown while the banner is available, or while it still holds focus after becoming
        // unavailable.
        if (updatePrompt.visible || optionsFocused) {
            SettingsPaneButton(
                label = "Update options",
                onClick = remember(interactionState, updatePrompt, coroutineScope, checkFocus) {
                    {
                        if (interactionState.value && updatePrompt.visible) {
                            // Opens the banner options without fromDefaultAction. The restore
                            // callback refocuses Check for updates only if this pane's scope is
                            // still active and the pane is still interactive.
                            updatePrompt.open(false) {
                                if (coroutineScope.isActive && interactionState.value) {
                                    checkFocus.requestFocus()
                                }
                            }
                        }
                    }
                },
                modifier =
                    f
                        .onFocusChanged { optionsFocused = it.isFocused }
                        .focusProperties { down = FocusRequester.Cancel }
            )
        }
        // A non-blank notes preview is shown, capped at four lines.
        s.release?.notes?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = AxisColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 4
            )
        }
    }
}

/**
 * Acts only if the pane is still interactive, the live release equals the sampled one and the
 * recomputed action still matches the one shown. Example: the button showed DOWNLOAD but the state
 * has become ready, so aboutTransfer gives INSTALL and the press does nothing.
 */
internal fun activateTransfer(
    updater: CoviaUpdater,
    transfer: AboutTransfer?,
    context: Context,
    interactionState: State<Boolean>,
    sampled: State<UpdateState>,
) {
    val current = updater.state.value
    if (
        !interactionState.value ||
        current.release != sampled.value.release ||
        current.aboutTransfer(updater.installedCode) != transfer
    ) return
    when (transfer) {
        null, AboutTransfer.WAIT -> Unit
        AboutTransfer.DOWNLOAD -> updater.download()
        AboutTransfer.CANCEL -> updater.cancel()
        // Installation needs an Activity. A context that is not one makes this a no-op.
        AboutTransfer.INSTALL -> (context as? Activity)?.let(updater::install)
    }
}
