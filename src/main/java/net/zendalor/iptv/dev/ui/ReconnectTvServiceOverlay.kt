/*
 * Shows a TV overlay that asks for the password of a saved service and passes it to onSubmit. Back
 * presses arrive three ways: the activity BackHandler, the IME callback while editing, and raw key
 * events on the surface, where a gate pairs each down with its up. All three go through
 * handleBack. Three effects move focus between the password field and the connect button: when
 * editing ends, when the service changes, and after a failed submit.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

@Composable
fun ReconnectTvServiceOverlay(
    serviceName: String,
    connectionLimit: Int?,
    server: String,
    username: String,
    submitting: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // Keyed on serviceName, server and username, so switching to another service clears the typed
    // password and leaves edit mode.
    var password by remember(serviceName, server, username) { mutableStateOf("") }
    var editing by remember(serviceName, server, username) { mutableStateOf(false) }
    // Not keyed on the service; the focus effect below resets it to false every time editing is
    // off.
    var restorePasswordFocus by remember { mutableStateOf(false) }
    var focusConnectAfterEditing by remember { mutableStateOf(false) }
    val passwordFocus = remember { FocusRequester() }
    val connectFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Submit needs all three values non-blank. For example, a blank username blocks submission
    // even when a password is typed.
    val saveState = tvServiceEditorSaveState(
        fieldsValid = server.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
        submitting = submitting
    )

    // The gate is rebuilt for each service identity, so a half-finished back press from one
    // service is not carried over to the next.
    remember(serviceName, server, username) {
        TvServiceEditorBackKeyGate()
    }.let { backKeyGate ->
        BackHandler(
            onBack = {
                handleBack(
                    action = tvServiceEditorBackAction(submitting, editing),
                    editing = editing,
                    keyboard = keyboard,
                    onDismiss = onDismiss,
                    onEditingChange = { editing = it },
                    onRestorePasswordFocus = { restorePasswordFocus = it }
                )
            }
        )

        // While the keyboard is up, its back callback always asks to leave the field and never
        // dismisses, even during a submit.
        TvServiceEditorIme(editing = editing) {
            handleBack(
                action = TvServiceEditorBackAction.LEAVE_FIELD,
                editing = editing,
                keyboard = keyboard,
                onDismiss = onDismiss,
                onEditingChange = { editing = it },
                onRestorePasswordFocus = { restorePasswordFocus = it }
            )
        }

        // A pending connect-button focus wins over restoring password focus. restorePasswordFocus
        // is cleared in both cases so an old request cannot fire after a later edit.
        LaunchedEffect(editing, restorePasswordFocus, focusConnectAfterEditing) {
            if (!editing) {
                if (focusConnectAfterEditing) {
                    connectFocus.requestFocus()
                    focusConnectAfterEditing = false
                } else if (restorePasswordFocus) {
                    passwordFocus.requestFocus()
                }
                restorePasswordFocus = false
            }
        }

        // Puts focus on the password field when the overlay first appears and again whenever the
        // service identity changes.
        LaunchedEffect(serviceName, server, username) {
            passwordFocus.requestFocus()
        }

        // When a submit ends with an error and the field is not being edited, focus moves to the
        // button so the user can retry at once.
        LaunchedEffect(submitting, errorMessage) {
            if (!submitting && errorMessage != null && !editing) {
                connectFocus.requestFocus()
            }
        }

        TvServiceEditorSurface(
            title = "RECONNECT ${serviceName.uppercase(Locale.ROOT)}",
            subtitle = "Enter the password for this saved service. Its channels and preferences stay unchanged.",
            modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                val nativeEvent = keyEvent.nativeKeyEvent
                // Keys other than back are returned unhandled and keep moving through the tree.
                if (nativeEvent.keyCode != AndroidKeyEvent.KEYCODE_BACK) {
                    false
                } else {
                    // The down event only records state in the gate. The action is chosen on the
                    // up event, and downTime is passed both times so the two can be matched.
                    if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
                        backKeyGate.onDown(
                            nativeEvent.repeatCount,
                            submitting,
                            editing,
                            nativeEvent.downTime
                        )
                    }
                    if (nativeEvent.action == AndroidKeyEvent.ACTION_UP) {
                        handleBack(
                            action = backKeyGate.onUp(submitting, editing, nativeEvent.downTime),
                            editing = editing,
                            keyboard = keyboard,
                            onDismiss = onDismiss,
                            onEditingChange = { editing = it },
                            onRestorePasswordFocus = { restorePasswordFocus = it }
                        )
                    }
                    // Both halves of a back press are consumed here, so they are not passed on to
                    // other key handlers.
                    true
                }
            }
        ) {
            Text(
                server,
                color = AxisColors.textSecondary,
                fontSize = 13.sp,
                fontFamily = axisBodyFontFamily
            )
            // The count is pluralised except for one. A limit of 1 shows "1 connection", 3 shows
            // "3 connections", and null shows the fallback text.
            Text(
                "$username  ·  ${connectionLimit?.let { "$it connection${if (it == 1) "" else "s"}" } ?: "Connection allowance not set"}",
                color = AxisColors.textMuted,
                fontSize = 11.sp,
                fontFamily = axisBodyFontFamily
            )
            Spacer(Modifier.height(10.dp))
            AxisTextField(
                label = "Password",
                value = password,
                onValueChange = { password = it },
                password = true,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                navigationFocusRequester = passwordFocus,
                editing = editing,
                onStartEditing = { editing = true },
                onImeAction = {
                    if (password.isNotBlank()) {
                        // Done only closes the keyboard when the password is non-blank; a blank
                        // field stays in edit mode.
                        keyboard?.hide()
                        editing = false
                        // The focus effect reads this flag once editing is false and moves focus
                        // to the connect button.
                        focusConnectAfterEditing = true
                    }
                }
            )
            Spacer(Modifier.height(10.dp))
            // The click is ignored unless canSubmit holds, so a blank field never reaches
            // onSubmit.
            AxisActionButton(
                text = if (submitting) "Reconnecting…" else "Reconnect service",
                onClick = {
                    if (saveState.canSubmit) onSubmit(password)
                },
                enabled = saveState.focusable,
                focusRequester = connectFocus,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "BACK  Cancel",
                color = AxisColors.textMuted,
                fontSize = 9.sp,
                fontFamily = axisBodyFontFamily
            )
            // The error notice is drawn only while a message is present.
            errorMessage?.let { TvServiceEditorNotice(it, error = true) }
        }
    }
}

/**
 * Turns a back action into its side effects. LEAVE_FIELD does nothing unless editing, so repeated
 * leave requests are harmless. DISMISS calls onDismiss without touching the keyboard.
 */
internal fun handleBack(
    action: TvServiceEditorBackAction,
    editing: Boolean,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    onEditingChange: (Boolean) -> Unit,
    onRestorePasswordFocus: (Boolean) -> Unit
) {
    when (action) {
        TvServiceEditorBackAction.NONE -> Unit
        TvServiceEditorBackAction.LEAVE_FIELD -> {
            if (editing) {
                keyboard?.hide()
                onEditingChange(false)
                // The flag makes the focus effect return focus to the password field once editing
                // has turned false.
                onRestorePasswordFocus(true)
            }
        }

        TvServiceEditorBackAction.DISMISS -> onDismiss()
    }
}
