/*
 * Renders the TV service setup form, a loading splash and a load-error screen, along with the
 * D-pad-driven text field and action button that the setup form is built from. The setup screen
 * keeps the entered values and the single field being edited in local state. Each text field has
 * two modes: in navigation mode the D-pad moves focus between outer boxes, and in editing mode,
 * entered with center or Enter, the inner text field takes focus and the soft keyboard opens. IME
 * actions and Back move the editing marker from field to field or back to navigation mode.
 * Connecting hands trimmed credentials to the caller, while the error screen only passes Retry and
 * Service details to its callbacks.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.R

/**
 * Setup form whose state is local except the connecting flag and error text. The caller owns the
 * connection, drives `connecting` while it runs, and passes any failure back as `errorMessage`.
 * Passing null for `onCancel` or `onRestoreBackup` removes the Back exit or the restore button.
 */
@Composable
fun ProviderSetupScreen(
    connecting: Boolean,
    errorMessage: String?,
    initialServer: String = "",
    initialUsername: String = "",
    hasSavedPassword: Boolean = false,
    onCancel: (() -> Unit)? = null,
    onRestoreBackup: ((Uri, (Boolean, String?) -> Unit) -> Unit)? = null,
    onConnect: (server: String, username: String, password: String) -> Unit
) {
    // Keyed on the initial value, so a new `initialServer` from the caller replaces whatever was
    // typed. An unchanged value keeps the user's edits across recompositions.
    var server by remember(initialServer) { mutableStateOf(initialServer) }
    var username by remember(initialUsername) { mutableStateOf(initialUsername) }
    // The password is never prefilled. When a saved password exists, leaving this blank means the
    // saved one should be reused.
    var password by remember { mutableStateOf("") }
    // Null means navigation mode. Only one field can be in editing mode at a time, because each
    // field's `editing` flag is derived from this single value.
    var editingField by remember { mutableStateOf<ProviderSetupField?>(null) }
    var showRestoreFlow by remember { mutableStateOf(false) }
    val serverFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val connectFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val hasSavedService = initialServer.isNotBlank() && initialUsername.isNotBlank()
    val canReuseSavedPassword = hasSavedService && hasSavedPassword
    val canReenterPassword = hasSavedService && !hasSavedPassword
    val canConnect = !connecting &&
        server.isNotBlank() &&
        username.isNotBlank() &&
        (password.isNotBlank() || hasSavedPassword)
    // Example: initialServer "a", initialUsername "b", hasSavedPassword false gives
    // hasSavedService true, canReuseSavedPassword false and canReenterPassword true. The subtitle,
    // the intro text and the initial focus all branch on these flags.
    val isEditing = editingField != null
    // While connecting, Back is consumed but ignored.
    BackHandler(enabled = isEditing || connecting || onCancel != null) {
        if (connecting) return@BackHandler
        // Each editing branch hides the keyboard, leaves editing mode and returns focus to that
        // field's outer box, so D-pad navigation resumes at the same field. Without the refocus,
        // focus would be left on an inner field that can no longer take it.
        when (editingField) {
            ProviderSetupField.SERVER -> {
                keyboardController?.hide()
                editingField = null
                serverFocus.requestFocus()
            }
            ProviderSetupField.USERNAME -> {
                keyboardController?.hide()
                editingField = null
                usernameFocus.requestFocus()
            }
            ProviderSetupField.PASSWORD -> {
                keyboardController?.hide()
                editingField = null
                passwordFocus.requestFocus()
            }
            // In navigation mode, Back leaves the screen through the caller. Because of the
            // enabled condition, this branch only runs when onCancel is non-null.
            null -> onCancel?.invoke()
        }
    }

    // Re-runs only when the initial values change. Only the "re-enter password" case starts on the
    // password field; both a fresh setup and a retry with a saved password start on the server
    // field.
    LaunchedEffect(initialServer, initialUsername, hasSavedPassword) {
        if (canReuseSavedPassword) {
            serverFocus.requestFocus()
        } else if (canReenterPassword) {
            passwordFocus.requestFocus()
        } else {
            serverFocus.requestFocus()
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF050A13),
                        AxisColors.backgroundSoft,
                        Color(0xFF07182B)
                    )
                )
            )
    ) {
        // Short screens get tighter spacing and smaller text.
        val compact = maxHeight < 760.dp
        val fieldSpacing = 6.dp
        val introSpacing = 9.dp
        val actionSpacing = 10.dp
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The width is capped at 478dp while filling narrower screens. The vertical scroll
            // keeps the lower buttons reachable when the content is taller than a short screen.
            Column(
                modifier = Modifier
                    .widthIn(max = 478.dp)
                    .fillMaxWidth()
                    .tvPanel()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 14.dp)
            ) {
                Text(
                    text = if (hasSavedService) "SAVED TV SERVICE" else "TV SERVICE SETUP",
                    color = AxisColors.blueSoft,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = if (canReuseSavedPassword) {
                        "Update or retry your TV service"
                    } else if (canReenterPassword) {
                        "Reconnect your TV service"
                    } else {
                        "Connect your TV service"
                    },
                    color = AxisColors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily
                )
                Spacer(modifier = Modifier.height(6.dp))
                // An error replaces the explanatory intro text rather than appearing alongside it,
                // and it is the only block here that shrinks its padding and text when compact.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AxisColors.error.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                            .border(1.dp, AxisColors.error.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = if (compact) 7.dp else 9.dp),
                        color = AxisColors.textPrimary,
                        fontSize = if (compact) 13.sp else 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = axisBodyFontFamily,
                        lineHeight = if (compact) 17.sp else 19.sp
                    )
                } else {
                    Text(
                        text = if (canReuseSavedPassword) {
                            "Covia still has the saved password. Change only what you need, or retry as-is without re-entering it."
                        } else if (canReenterPassword) {
                            "Covia kept this account identity. The saved server and username are prefilled; re-enter the password to continue."
                        } else {
                            "Enter the login details provided by your TV service."
                        },
                        color = AxisColors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = axisBodyFontFamily
                    )
                }
                Spacer(modifier = Modifier.height(introSpacing))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                ) {
                    // Done with Next on the keyboard, this sets the editing marker to USERNAME.
                    // The username field's LaunchedEffect then moves focus into its inner text
                    // field and reopens the keyboard, so typing continues without any D-pad steps.
                    AxisTextField(
                        label = "Server address",
                        value = server,
                        onValueChange = { server = it },
                        placeholder = "http://provider.example:8080",
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                        navigationFocusRequester = serverFocus,
                        editing = editingField == ProviderSetupField.SERVER,
                        onStartEditing = { editingField = ProviderSetupField.SERVER },
                        onImeAction = { editingField = ProviderSetupField.USERNAME },
                        compact = true
                    )
                    Spacer(modifier = Modifier.height(fieldSpacing))
                    AxisTextField(
                        label = "Username",
                        value = username,
                        onValueChange = { username = it },
                        imeAction = ImeAction.Next,
                        navigationFocusRequester = usernameFocus,
                        editing = editingField == ProviderSetupField.USERNAME,
                        onStartEditing = { editingField = ProviderSetupField.USERNAME },
                        onImeAction = { editingField = ProviderSetupField.PASSWORD },
                        compact = true
                    )
                    Spacer(modifier = Modifier.height(fieldSpacing))
                    // With a saved password, the label tells the user that a blank value keeps it.
                    // This matches canConnect, which accepts a blank password in that case.
                    AxisTextField(
                        label = if (hasSavedPassword) "Password (leave blank to keep saved)" else "Password",
                        value = password,
                        onValueChange = { password = it },
                        password = true,
                        imeAction = ImeAction.Done,
                        navigationFocusRequester = passwordFocus,
                        editing = editingField == ProviderSetupField.PASSWORD,
                        onStartEditing = { editingField = ProviderSetupField.PASSWORD },
                        onImeAction = {
                            when {
                                server.isBlank() -> editingField = ProviderSetupField.SERVER
                                username.isBlank() -> editingField = ProviderSetupField.USERNAME
                                password.isBlank() && !hasSavedPassword -> {}
                                else -> {
                                    keyboardController?.hide()
                                    editingField = null
                                    // The else branch is reached only when server, username and
                                    // password (or a saved password) are present, the same checks
                                    // as canConnect apart from `connecting`. So the Connect button
                                    // is normally enabled and focusable when this request is made.
                                    connectFocus.requestFocus()
                                }
                            }
                        },
                        compact = true
                    )
                    Spacer(modifier = Modifier.height(actionSpacing))
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // "Connecting…" wins over the other labels. Example: connecting true with
                        // a saved password still shows "Connecting…", and canConnect is false, so
                        // the button is also disabled.
                        AxisActionButton(
                            text = when {
                                connecting -> "Connecting…"
                                hasSavedPassword -> "Save & Retry"
                                else -> "Connect"
                            },
                            enabled = canConnect,
                            focusRequester = connectFocus,
                            modifier = Modifier.height(38.dp),
                            onClick = {
                                onConnect(server.trim(), username.trim(), password)
                            }
                        )
                    }
                    // The restore button only sets a flag. The overlay itself is emitted at the
                    // end of this composable, outside the panel, and receives the caller's
                    // callback unchanged.
                    if (onRestoreBackup != null) {
                        Spacer(modifier = Modifier.height(if (compact) 6.dp else 9.dp))
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            AxisActionButton(
                                text = "Restore Backup",
                                enabled = !connecting,
                                focusRequester = restoreFocus,
                                modifier = Modifier.height(38.dp),
                                onClick = { showRestoreFlow = true }
                            )
                        }
                    }
                    // This is only a hint label. The actual Back behaviour is the BackHandler
                    // above, which calls onCancel when no field is being edited.
                    if (onCancel != null) {
                        Spacer(modifier = Modifier.height(if (compact) 5.dp else 8.dp))
                        Text(
                            text = if (onRestoreBackup != null) "BACK  Return to setup choices" else "BACK  Return to load error",
                            modifier = Modifier.fillMaxWidth(),
                            color = AxisColors.textMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = axisBodyFontFamily,
                            textAlign = TextAlign.End
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "Your login is encrypted on this TV and sent only to your TV service. You choose when to back it up.",
                    color = AxisColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )

                if (errorMessage == null && server.trim().startsWith("http://", ignoreCase = true)) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "This TV service uses HTTP. Covia supports it for compatibility; HTTPS is safer when available.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AxisColors.warning.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                            .border(1.dp, AxisColors.warning.copy(alpha = 0.42f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        color = AxisColors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = axisBodyFontFamily,
                        lineHeight = 19.sp
                    )
                }
            }
        }
    }

    // The overlay's dismiss lambda clears the flag, which removes the overlay on the next
    // composition. The null check also lets the compiler treat onRestoreBackup as non-null.
    if (showRestoreFlow && onRestoreBackup != null) {
        FreshRestoreFlowOverlay({ showRestoreFlow = false }, onRestoreBackup)
    }
}

/**
 * Cold-start splash with a centered emblem and a highlight that sweeps back and forth along a thin
 * track. It takes no input and holds no state other than the animation.
 */
@Composable
fun ProviderLoadingScreen() {
    val scannerTransition = rememberInfiniteTransition(label = "axisColdStartScanner")
    // Progress runs linearly from 0 to 1 over 950 ms and then reverses, so a full sweep out and
    // back takes 1900 ms and repeats forever.
    val scannerProgress by scannerTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 950, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "axisColdStartScannerProgress"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF07101B),
                        AxisColors.background,
                        Color(0xFF06172B)
                    )
                )
            )
    ) {
        Image(
            painter = painterResource(id = R.drawable.covia_emblem),
            contentDescription = "Covia",
            modifier = Modifier
                .align(Alignment.Center)
                .size(300.dp)
        )
        // The caption and track take 38% of the screen width and sit 58dp above the bottom edge,
        // below the emblem.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(0.38f)
                .padding(bottom = 58.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Getting your television ready…",
                color = AxisColors.textMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily
            )
            Spacer(modifier = Modifier.height(12.dp))
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                val scannerWidth = 104.dp
                // Example: on a 400dp track the highlight can travel 296dp, so at progress 0.5 its
                // offset is 148dp. The lower bound of 0 stops the offset going negative on a track
                // narrower than the 104dp highlight.
                val travel = (maxWidth - scannerWidth).coerceAtLeast(0.dp)
                // The 3dp track and the 5dp highlight are both centered vertically in the 8dp box
                // by CenterStart alignment. The highlight is drawn second, so it sits on top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(
                            AxisColors.blueMuted.copy(alpha = 0.65f),
                            RoundedCornerShape(99.dp)
                        )
                )
                Box(
                    modifier = Modifier
                        .offset(x = travel * scannerProgress)
                        .width(scannerWidth)
                        .height(5.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    AxisColors.electricBlue.copy(alpha = 0.55f),
                                    Color.White,
                                    AxisColors.electricBlue,
                                    Color.Transparent
                                )
                            ),
                            RoundedCornerShape(99.dp)
                        )
                )
            }
        }
    }
}

/**
 * Shown when Live TV fails to load. Its two actions go straight to the caller's callbacks, and it
 * keeps no state apart from the focus requesters.
 */
@Composable
fun ProviderErrorScreen(
    message: String,
    onRetry: () -> Unit,
    onServiceDetails: () -> Unit
) {
    // Back opens the service details instead of leaving the screen.
    BackHandler {
        onServiceDetails()
    }

    val retryFocus = remember { FocusRequester() }
    val detailsFocus = remember { FocusRequester() }
    // Runs once each time the screen enters composition and puts initial focus on Retry, so a
    // single center press retries.
    LaunchedEffect(Unit) {
        retryFocus.requestFocus()
    }

    TvSetupPanel("Couldn’t load Live TV") {
        TvSetupNote(message)
        // Equal weights give the two actions equal halves of the row, with 12dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TvSetupAction(
                "Retry",
                onRetry,
                Modifier
                    .weight(1f)
                    .focusRequester(retryFocus)
            )
            TvSetupAction(
                "Service details",
                onServiceDetails,
                Modifier
                    .weight(1f)
                    .focusRequester(detailsFocus)
            )
        }
    }
}

/**
 * Text field built for D-pad use. The outer box is the navigation target and receives
 * `navigationFocusRequester`. The inner BasicTextField can only take focus while `editing` is
 * true. The caller owns `editing`: this composable asks to enter it through onStartEditing, but it
 * never leaves editing mode by itself.
 */
@Composable
fun AxisTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction,
    navigationFocusRequester: FocusRequester,
    editing: Boolean,
    onStartEditing: () -> Unit,
    onImeAction: () -> Unit,
    compact: Boolean = false
) {
    // This tracks the outer box only. While editing, focus sits on the inner text field, so the
    // box's isFocused is false. That is why the styling below checks `focused || editing`.
    var focused by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val editFocus = remember { FocusRequester() }
    // When `editing` turns true, focus moves into the inner field, which canFocus now allows, and
    // the keyboard opens. When it turns false nothing happens here, because the caller hides the
    // keyboard and refocuses the outer box.
    LaunchedEffect(editing) {
        if (editing) {
            editFocus.requestFocus()
            keyboardController?.show()
        }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = if (focused || editing) AxisColors.blueSoft else AxisColors.textSecondary,
            fontSize = (if (compact) 11 else 13).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
        Spacer(modifier = Modifier.height(4.dp))
        val fieldShape = RoundedCornerShape(10.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((if (compact) 40 else 48).dp)
                .background(
                    when {
                        editing -> AxisColors.surfaceFocused.copy(alpha = 0.72f)
                        focused -> AxisColors.surfaceFocused.copy(alpha = 0.72f)
                        else -> AxisColors.surfaceRaised.copy(alpha = 0.88f)
                    },
                    fieldShape
                )
                .border(
                    width = if (focused || editing) 2.dp else 1.dp,
                    color = if (focused || editing) AxisColors.electricBlue else AxisColors.divider.copy(alpha = 0.9f),
                    shape = fieldShape
                )
                .focusRequester(navigationFocusRequester)
                .onFocusChanged { focused = it.isFocused }
                // D-pad center or Enter (on key-up) switches the field into editing mode.
                .onKeyEvent { event ->
                    val native = event.nativeKeyEvent
                    // Acting on key-up lets the key-down pass through untouched. Returning true
                    // consumes the release so nothing else handles it. In editing mode the key is
                    // left alone, so Enter reaches the text field.
                    if (!editing &&
                        native.action == AndroidKeyEvent.ACTION_UP &&
                        (native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || native.keyCode == AndroidKeyEvent.KEYCODE_ENTER)
                    ) {
                        onStartEditing()
                        true
                    } else {
                        false
                    }
                }
                .focusable()
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder is drawn beneath the text field in the same Box and disappears as
            // soon as the value is non-empty. A blank placeholder, the default, shows nothing.
            if (value.isEmpty() && placeholder.isNotBlank()) {
                Text(
                    text = placeholder,
                    color = AxisColors.textMuted,
                    fontSize = if (compact) 14.sp else 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = axisBodyFontFamily
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                keyboardActions = if (imeAction == ImeAction.Next) {
                    KeyboardActions(onNext = { onImeAction() })
                } else {
                    KeyboardActions(onDone = { onImeAction() })
                },
                textStyle = TextStyle(
                    color = AxisColors.textPrimary,
                    fontSize = (if (compact) 15 else 17).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = axisBodyFontFamily
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(editFocus)
                    // The inner text field only takes focus while editing.
                    .focusProperties { canFocus = editing },
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(AxisColors.electricBlue)
            )
        }
    }
}

/**
 * Focusable button whose styling and key handling depend on `enabled`. The caller's modifier comes
 * first, so a height it sets wins over the 52dp default. The setup screen's 38dp therefore holds,
 * because the later height is clamped to the incoming constraint.
 */
@Composable
fun AxisActionButton(
    text: String,
    enabled: Boolean,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Set by onFocusChanged on this button's own focus target and used only for styling.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(52.dp)
            .background(
                when {
                    // The disabled look is checked first, so it wins over focus. The border
                    // follows the same rule by requiring both focused and enabled.
                    !enabled -> AxisColors.surfaceRaised.copy(alpha = 0.72f)
                    focused -> AxisColors.electricBlue.copy(alpha = 0.72f)
                    else -> AxisColors.electricBlue.copy(alpha = 0.18f)
                },
                RoundedCornerShape(12.dp)
            )
            .border(
                width = if (focused && enabled) 2.dp else 1.dp,
                color = if (focused && enabled) AxisColors.blueSoft else if (enabled) AxisColors.electricBlue.copy(alpha = 0.78f) else AxisColors.divider.copy(alpha = 0.9f),
                shape = RoundedCornerShape(12.dp)
            )
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            // D-pad center or Enter (on key-up) triggers the click.
            .onKeyEvent { event ->
                val native = event.nativeKeyEvent
                // Like the text field, the button clicks on key-up and consumes that event. A
                // disabled button ignores the key and lets it pass on.
                if (enabled &&
                    native.action == AndroidKeyEvent.ACTION_UP &&
                    (native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || native.keyCode == AndroidKeyEvent.KEYCODE_ENTER)
                ) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .focusable(enabled)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = if (enabled) AxisColors.textPrimary else AxisColors.textMuted,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
    }
}
