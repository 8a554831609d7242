/*
 * Shows a TV account pane that checks, connects and disconnects the production account and, once
 * signed in, lists lineup services to open. Every account operation goes through runAction, which
 * records the action and bumps a counter. The effect keyed on that counter runs the request on the
 * IO dispatcher and always clears busy when it ends. The first composition runs that effect with
 * CHECK, so the pane starts busy and checks status by itself. Connecting fetches a pairing code,
 * shows it as text and as a QR image, and polls until approval or a five-minute deadline, while a
 * second effect moves focus whenever busy, loading or navigation state changes.
 */
package net.zendalor.iptv.dev.account

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.ui.AxisColors
import net.zendalor.iptv.dev.ui.axisBodyFontFamily
import net.zendalor.iptv.dev.ui.axisDisplayFontFamily
import net.zendalor.iptv.dev.ui.DetailTitle
import net.zendalor.iptv.dev.ui.SettingsPaneButton
import net.zendalor.iptv.dev.ui.StatusRow

@Composable
fun CoviaAccountScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    productionSyncAccount: CoviaAccountClient? = null,
    sandboxAccountClient: CoviaAccountClient? =
        null,
    onSavedServicesRestored: () -> Unit = {},
    embedded: Boolean = false,
    interactionEnabled: Boolean = true,
    lineupServices: List<LocalLineupService> = emptyList(),
    preferredLineupServiceId: String? = null,
    onOpenLineupSync: (LocalLineupService) -> Unit = {},
) {
    val appContext = LocalContext.current.applicationContext
    // Uses the passed client only when its environment is PRODUCTION; otherwise it builds one from
    // the application context, which outlives the activity. Keying on both means a new client is
    // chosen when either input changes.
    val productionSync = remember(
        appContext,
        productionSyncAccount,
        ) {
            productionSyncAccount
            ?.takeIf { it.environment == AccountEnvironment.PRODUCTION }
            ?: CoviaAccountClient(
                appContext,
            )
        }
    var pendingAction
            by remember { mutableStateOf(AccountPaneAction.CHECK) }
    // Only its changes matter: each increment restarts the action effect below, which then reads
    // pendingAction.
    var actionRequest by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    // Stays false until a CHECK finishes without throwing, so a failed first check leaves the
    // status row at "Unavailable".
    var statusKnown by remember { mutableStateOf(false) }
    var productionEmail by remember { mutableStateOf<String?>(null) }
    var pairingCode by remember { mutableStateOf<String?>(null) }
    // Starts true because the action effect runs CHECK on first composition; until it ends,
    // runAction refuses new work and the primary action button is hidden.
    var busy by remember { mutableStateOf(true) }
    var sandboxTransferOpen by remember {
        mutableStateOf(false)
    }
    // Replaced as a whole on every transition (focusRestored, openSandbox), so writing the new
    // value is what recomposes and restarts the focus effect.
    var navigation by remember {
        mutableStateOf(AccountPanelNavigation())
    }
    var restoreSandboxTransferFocus by remember {
        mutableStateOf(false)
    }
    val backFocus =
        remember { FocusRequester() }
    val lineupFocus =
        remember { FocusRequester() }
    val primaryFocus =
        remember { FocusRequester() }
    val sandboxEntryFocus =
        remember { FocusRequester() }
    val transferFocus =
        remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // True only for a signed-in, idle pane with at least one service. Only then are the lineup
    // buttons, and with them lineupFocus, in the layout.
    val accountServicesLoaded =
        statusKnown &&
            productionEmail != null &&
            !busy &&
            lineupServices.isNotEmpty()
    // Picks the preferred service when it is in the list, otherwise the first one, and null for an
    // empty list. For example, ids [a, b] with preferred "c" give "a".
    val activeLineupServiceId =
        lineupServices
            .firstOrNull {
                it.serviceId ==
                    preferredLineupServiceId
            }?.serviceId ?:
        lineupServices.firstOrNull()
            ?.serviceId

    // Restarts whenever any key changes, which includes an action starting or finishing and the
    // account services appearing, so focus follows the controls that now exist.
    LaunchedEffect(
        busy,
        navigation.sandboxOpen,
        interactionEnabled,
        sandboxTransferOpen,
        accountServicesLoaded,
        ) {
        if (!interactionEnabled) return@LaunchedEffect
        if (sandboxTransferOpen) return@LaunchedEffect
        // Takes priority over the navigation target and is cleared at once, so it restores focus
        // only once.
        if (restoreSandboxTransferFocus) {
            transferFocus.requestFocus()
            restoreSandboxTransferFocus = false
            return@LaunchedEffect
        }
        // A null target means nothing to move, and the early return also skips focusRestored.
        when (
            navigation.focusTarget(
                busy,
            ) ?: return@LaunchedEffect
        ) {
            AccountPanelFocus.BACK ->
                backFocus.requestFocus()

            // The lineup button wins when present because primaryFocus sits on the action button,
            // which exists only while idle. lineupFocus is attached only to the active service's
            // button.
            AccountPanelFocus.PRODUCTION_ACTION ->
                if (
                    accountServicesLoaded
                ) {
                    lineupFocus.requestFocus()
                } else {
                    primaryFocus
                        .requestFocus()
                }

            AccountPanelFocus.SANDBOX_ENTRY ->
                sandboxEntryFocus
                    .requestFocus()
        }
        // Runs only after a focus request was made, telling the navigation state that its pending
        // focus has been handled.
        navigation =
            navigation.focusRestored()
    }
    // Ignored while disabled or busy, so a second press cannot start an overlapping action.
    // Setting busy here, and not only in the effect, hides the action button in the same frame.
    fun runAction(action: AccountPaneAction) {
        if (!interactionEnabled || busy) return
        pendingAction = action
        busy = true
        message = null
        actionRequest++
    }

    // Changing the key cancels any running coroutine of this effect and starts a fresh one. The
    // first run, with the counter at 0, executes the default CHECK.
    LaunchedEffect(actionRequest) {
        busy = true
        // Clears any code left from an earlier connection attempt before any action starts.
        pairingCode = null
        try {
            when (pendingAction) {
                AccountPaneAction.CHECK -> {
                    productionEmail =
                        withContext(Dispatchers.IO) {
                            loadConnectedEmail(
                                productionSync
                            )
                        }
                    statusKnown = true
                    message = null
                }

                AccountPaneAction.CONNECT -> {
                    // A fresh secret per attempt, passed unchanged to the pairing request, every
                    // status poll and the completion call.
                    val deviceSecret =
                        AccountLinkProtocol.newSecret()
                    message =
                        "Preparing a connection…"
                    val pairing =
                        withContext(Dispatchers.IO) {
                            startPairing(productionSync, deviceSecret)
                        }
                    val pairingId =
                        pairing.getString("id")
                    // The code shown on screen is the display form; the QR image below is built
                    // from it with hyphens removed.
                    pairingCode =
                        AccountLinkProtocol.displayCode(
                            pairing.getString(
                                "code"
                            )
                        )
                    message =
                        "Scan the QR code, sign in, and approve this code. Expires in five minutes."
                    var approvedStatus: String? = null
                    // Measured on the monotonic elapsedRealtime clock, so wall-clock changes
                    // cannot stretch or shorten it. 5 * 60_000 is 300,000 ms, which at one poll
                    // per 5 s allows about 60 polls.
                    val deadline =
                        SystemClock.elapsedRealtime() +
                            5 * 60_000L
                    // Poll the pairing status until it is approved or the code expires.
                    while (
                        SystemClock.elapsedRealtime() <
                        deadline
                    ) {
                        // Waits before each request, so the first poll comes 5 s after the code
                        // appears. delay is also where cancellation of this effect takes effect.
                        delay(5_000L)
                        val status =
                            withContext(
                                Dispatchers.IO
                            ) {
                                pollPairingStatus(
                                    productionSync,
                                    deviceSecret,
                                    pairingId,
                                )
                            }
                        // Any status other than "approved" keeps polling until the deadline; no
                        // other status ends the loop early.
                        if (
                            status == "approved"
                        ) {
                            approvedStatus = status
                            break
                        }
                    }
                    if (
                        approvedStatus == "approved"
                    ) {
                        // The email returned by completion marks the pane as connected; clearing
                        // the code afterwards removes the QR row.
                        productionEmail =
                            withContext(Dispatchers.IO) {
                                claimAccount(
                                    productionSync,
                                    deviceSecret,
                                    pairingId,
                                )
                            }
                        pairingCode = null
                        message = null
                    } else if (
                        pairingCode != null
                    ) {
                        pairingCode = null
                        message =
                            "Code expired. Start a new connection."
                    }
                }

                // The email is cleared only after the IO call returns; if it throws, the catch
                // below runs and the pane still shows as connected.
                AccountPaneAction.DISCONNECT -> {
                    withContext(Dispatchers.IO) {
                        disconnectAccount(
                            productionSync
                        )
                    }
                    productionEmail = null
                    message =
                        "Your TV services and settings are still saved on this TV."
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            pairingCode = null
            message =
                "Account connection could not complete. Check your connection and try again."
        } finally {
            busy = false
        }
    }

    // Returns the pane to the top whenever interaction is switched off; turning it back on leaves
    // the scroll position alone.
    LaunchedEffect(interactionEnabled) {
        if (!interactionEnabled) {
            scrollState.scrollTo(0)
        }
    }

    // Not registered while a sandbox transfer is open or interaction is off, so Back then goes to
    // other handlers. While the sandbox is open it stays registered but disabled.
    if (
        !sandboxTransferOpen &&
        interactionEnabled
    ) {
        BackHandler(
            enabled = !navigation.sandboxOpen
        ) {
            onBack()
        }
    }
    // Rebuilt only when the code changes and null when there is none. The activation URL is
    // encoded as a 240×240 QR matrix and copied pixel by pixel into an ARGB bitmap, black for set
    // modules and white otherwise.
    val qrBitmap = remember(pairingCode) {
        pairingCode?.let { code ->
            val matrix = MultiFormatWriter().encode(AccountLinkProtocol.activationUrl(code.replace("-", "")), BarcodeFormat.QR_CODE, 240, 240)
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).also { bitmap ->
                for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }.asImageBitmap()
        }
    }
    Column(
        modifier
            .fillMaxSize()
            // When embedded, Left and Back leave the pane instead of moving focus.
            .onPreviewKeyEvent { event ->
                val disclosesSandbox =
                    embedded &&
                        interactionEnabled &&
                        !navigation.sandboxOpen &&
                        (event.nativeKeyEvent.keyCode ==
                            KeyEvent.KEYCODE_DPAD_LEFT ||
                            event.nativeKeyEvent.keyCode ==
                            KeyEvent.KEYCODE_BACK)
                if (
                    disclosesSandbox
                ) {
                    // Fires only on the first key-down, so key repeats while held and the matching
                    // key-up do not call onBack again.
                    if (
                        event.nativeKeyEvent
                            .action ==
                        KeyEvent.ACTION_DOWN &&
                        event.nativeKeyEvent
                            .repeatCount ==
                        0
                    ) {
                        onBack()
                    }
                    // Consumes down, repeat and up events alike, so none of them reaches the
                    // children.
                    true
                } else {
                    false
                }
            }
            .verticalScroll(scrollState)
            .then(
                if (embedded) Modifier
                else Modifier.background(AxisColors.background).padding(28.dp)
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DetailTitle("Covia Account")
        // The branches are ordered: the busy cases come first so a running action overrides the
        // last known state. CONNECT shows "Connecting…" until a pairing code arrives and "Awaiting
        // approval" after that.
        StatusRow(
            "SIGN-IN STATUS",
            when {
                busy &&
                    pendingAction ==
                    AccountPaneAction
                        .CHECK ->
                    "Checking…"

                busy &&
                    pendingAction ==
                    AccountPaneAction
                        .DISCONNECT ->
                    "Disconnecting…"

                busy &&
                    pairingCode != null ->
                    "Awaiting approval"

                busy ->
                    "Connecting…"

                !statusKnown ->
                    "Unavailable"

                productionEmail != null ->
                    "Connected"

                else ->
                    "Not connected"
            },
            !busy &&
                statusKnown &&
                productionEmail != null
        )
        // The label and value come from AccountIdentityDisplay rather than the raw email; long
        // values stop at two lines with an ellipsis.
        productionEmail?.let {
            val identity =
                AccountIdentityDisplay
                    .fromEmail(it)
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(
                        AxisColors.backgroundSoft.copy(.72f),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(
                        horizontal = 16.dp,
                        vertical = 12.dp
                    ),
                verticalArrangement =
                    Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    identity.label,
                    fontSize = 11.sp,
                    color = AxisColors.textMuted,
                    fontWeight = FontWeight.Bold,
                    fontFamily =
                        axisBodyFontFamily
                )
                Text(
                    identity.value,
                    fontSize = 18.sp,
                    lineHeight = 22.sp,
                    fontWeight =
                        FontWeight.SemiBold,
                    fontFamily =
                        axisBodyFontFamily,
                    maxLines = 2,
                    overflow =
                        TextOverflow.Ellipsis,
                    color = AxisColors.textPrimary
                )
            }
        }
        message?.let {
            Text(
                it,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = AxisColors.textSecondary,
                fontFamily = axisBodyFontFamily
            )
        }
        // Shown only while a pairing code is live; the image inside is skipped if the bitmap is
        // null.
        pairingCode?.let {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        AxisColors.surface,
                        RoundedCornerShape(16.dp)
                    )
                    .border(
                        1.dp,
                        AxisColors.divider,
                        RoundedCornerShape(16.dp)
                    )
                    .padding(16.dp),
                horizontalArrangement =
                    Arrangement.spacedBy(28.dp),
                verticalAlignment =
                    Alignment.CenterVertically
            ) {
                qrBitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription =
                            "Scan to prefill this TV's activation code",
                        modifier = Modifier.size(
                            if (embedded)
                                132.dp
                            else
                                176.dp
                        )
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement =
                        Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "Scan with your phone",
                        fontSize = 22.sp,
                        color =
                            AxisColors.textPrimary,
                        fontFamily =
                            axisDisplayFontFamily
                    )
                    Text(
                        "https://tv-account.example/activate",
                        fontSize = 19.sp,
                        color =
                            AxisColors.textSecondary,
                        fontFamily =
                            axisBodyFontFamily
                    )
                    // Shows the hyphenated display code for manual entry.
                    Text(
                        it,
                        fontSize =
                            if (embedded)
                                26.sp
                            else
                                32.sp,
                        fontWeight =
                            FontWeight.Bold,
                        color =
                            AxisColors.textPrimary,
                        fontFamily =
                            axisBodyFontFamily
                    )
                    Text(
                        "Or enter this code manually. Approve only your own TV.",
                        fontSize = 14.sp,
                        color =
                            AxisColors.textMuted,
                        fontFamily =
                            axisBodyFontFamily
                    )
                }
            }
        }
        if (accountServicesLoaded) {
            Text(
                "Choose a TV service to manage its shared lineup.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = AxisColors.textSecondary,
                fontFamily = axisBodyFontFamily
            )
            // Counts services per label so repeats can be told apart. For example, labels [Home,
            // Home, Cabin] give Home→2, Cabin→1, so each Home button adds the last eight
            // characters of its id.
            val duplicateLabels =
                lineupServices.groupingBy {
                    it.label
                }.eachCount()
            // key(serviceId) ties each button's composition to its service, so reordering the list
            // does not move state or focus between buttons.
            lineupServices.forEach { service ->
                key(service.serviceId) {
                    // Services sharing a label are told apart by the tail of their id.
                    SettingsPaneButton(
                        "Lineup sync · ${
                            if (
                                duplicateLabels
                                    .getValue(
                                        service.label
                                    ) == 1
                            ) {
                                service.label
                            } else {
                                "${service.label} · ${
                                    service.serviceId.takeLast(
                                        8
                                    )
                                }"
                            }
                        }",
                        {
                            // The click handler checks interaction again because the button can
                            // still receive clicks while focus is only restricted through
                            // canFocus.
                            if (
                                interactionEnabled
                            ) {
                                onOpenLineupSync(
                                    service
                                )
                            }
                        },
                        if (
                            service.serviceId ==
                            activeLineupServiceId
                        ) {
                            // Only the active service's button carries lineupFocus, which is where
                            // the focus effect sends PRODUCTION_ACTION.
                            Modifier
                                .focusRequester(
                                    lineupFocus
                                )
                                .focusProperties {
                                    canFocus =
                                        interactionEnabled
                                }
                        } else {
                            Modifier
                                .focusProperties {
                                    canFocus =
                                        interactionEnabled
                                }
                        }
                    )
                }
            }
        }
        // Hidden while busy, so it cannot be pressed mid-action. AccountPaneAction.available picks
        // the action from whether status is known and whether an email is present.
        if (!busy) {
            val action =
                AccountPaneAction.available(
                    statusKnown,
                    productionEmail != null
                )
            SettingsPaneButton(
                action.label,
                {
                    runAction(action)
                },
                Modifier
                    .focusRequester(
                        primaryFocus
                    )
                    .focusProperties {
                        canFocus =
                            interactionEnabled
                    }
            )
        }
        // Enabled only when interactive and idle; gaining focus passes the current busy flag to
        // the navigation state's openSandbox transition.
        SandboxAccountButton(
            focusRequester =
                sandboxEntryFocus,
            enabled =
                interactionEnabled && !busy,
            onFocused = {
                navigation =
                    navigation.openSandbox(
                        false,
                        busy
                    )
            }
        )
        // Always shown when standalone. When embedded it appears only during an interactive busy
        // period; otherwise the pane is left through the Left/Back key handling above.
        if (
            !embedded ||
            (busy && interactionEnabled)
        ) {
            SettingsPaneButton(
                if (embedded) {
                    "Back to settings"
                } else {
                    "Back"
                },
                onBack,
                Modifier
                    .focusRequester(
                        backFocus
                    )
                    .focusProperties {
                        canFocus =
                            interactionEnabled
                    }
            )
        }
    }
}
