/*
 * Holds the edit-service form, written from its caller in SettingsScreen in the form of
 * AddTvServiceOverlay: the saved name, server address and username come prefilled, the password
 * starts blank, and a blank password keeps the saved one when there is one. Back leaves the field
 * being edited, or dismisses the overlay, through the same back-key gate. Save calls onSubmit with
 * trimmed values only when the save state allows it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Overlay for editing a saved TV service: its private name, the server address and the provider
 * login.
 */
@Composable
fun EditTvServiceOverlay(
    serviceId: String,
    displayName: String,
    server: String,
    username: String,
    hasSavedPassword: Boolean,
    submitting: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (name: String, baseUrl: String, username: String, password: String) -> Unit,
) {
    // Keyed on serviceId, so these fields reset to the passed values only when a different service
    // is shown; a new displayName for the same serviceId does not overwrite what the user typed.
    var name by remember(serviceId) { mutableStateOf(displayName) }
    var serviceAddress by remember(serviceId) { mutableStateOf(server) }
    var user by remember(serviceId) { mutableStateOf(username) }
    // The saved password is never put into the form; this field starts empty for each service.
    var password by remember(serviceId) { mutableStateOf("") }
    // Null means no field has its keyboard open, and only one field can be edited at a time; this
    // state has no key, so it is not reset when serviceId changes.
    var editingField by remember { mutableStateOf<EditTvServiceField?>(null) }
    // There is one FocusRequester for each EditTvServiceField entry, built once, so every getValue
    // lookup below finds its key.
    val focusRequesters = remember { EditTvServiceField.entries.associateWith { FocusRequester() } }
    val saveFocusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Each text field must hold something other than whitespace, and the password may be blank
    // only when a saved one exists; for example, hasSavedPassword false with an empty password
    // leaves fieldsValid false.
    val fieldsValid = name.isNotBlank() && serviceAddress.isNotBlank() && user.isNotBlank() &&
        (hasSavedPassword || password.isNotBlank())
    // This is recomputed on each recomposition from validity and the submitting flag; the Save
    // button reads its focusable and canSubmit flags.
    val saveState = tvServiceEditorSaveState(fieldsValid, submitting)
    // Remembered without a key, so the same gate keeps its state across recompositions for as long
    // as this overlay is composed.
    val backKeyGate = remember { TvServiceEditorBackKeyGate() }

    // Ends typing and puts focus back on the field that was open.
    fun leaveField() {
        // With no field open this returns at once, so calling it again has no effect.
        val field = editingField ?: return
        softwareKeyboardController?.hide()
        editingField = null
        // Focus returns through the field's navigation requester, so D-pad focus stays on the
        // field that was just typed in.
        focusRequesters.getValue(field).requestFocus()
    }

    // onHidden is wired to leaveField, so a keyboard hide reported here also clears editingField.
    TvServiceEditorIme(editing = editingField != null, onHidden = { leaveField() })
    // Keyed on Unit, so the name field takes focus only once, when the overlay first enters
    // composition.
    LaunchedEffect(Unit) { focusRequesters.getValue(EditTvServiceField.NAME).requestFocus() }
    // This reruns whenever submitting or errorMessage changes; once a failed save ends, focus
    // moves to Save for another try, unless a field is being typed in.
    LaunchedEffect(submitting, errorMessage) {
        if (!submitting && errorMessage != null && editingField == null) saveFocusRequester.requestFocus()
    }

    TvServiceEditorSurface(
        title = "EDIT TV SERVICE",
        subtitle = "Change this service's private name or its provider login.",
        modifier = Modifier.onPreviewKeyEvent { event ->
            val nativeEvent = event.nativeKeyEvent
            // Any key other than back returns false and passes on to the focused child.
            if (nativeEvent.keyCode != android.view.KeyEvent.KEYCODE_BACK) return@onPreviewKeyEvent false
            if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                // Only the press passes repeatCount; the action itself is chosen on release.
                backKeyGate.onDown(nativeEvent.repeatCount, submitting, editingField != null, nativeEvent.downTime)
            }
            if (nativeEvent.action == android.view.KeyEvent.ACTION_UP) {
                // The gate's answer on release picks the step: NONE ignores it, LEAVE_FIELD closes
                // the open field, and DISMISS closes the overlay.
                when (backKeyGate.onUp(submitting, editingField != null, nativeEvent.downTime)) {
                    TvServiceEditorBackAction.NONE -> Unit
                    TvServiceEditorBackAction.LEAVE_FIELD -> leaveField()
                    TvServiceEditorBackAction.DISMISS -> onDismiss()
                }
            }
            // Every back event, press or release, is consumed here, so no outer handler sees it.
            true
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Each field's Next action opens the following one, in the order name, server,
            // username, password.
            AxisTextField(
                label = "Service name",
                value = name,
                onValueChange = { name = it.take(40) },
                modifier = Modifier.weight(1f),
                imeAction = ImeAction.Next,
                navigationFocusRequester = focusRequesters.getValue(EditTvServiceField.NAME),
                editing = editingField == EditTvServiceField.NAME,
                onStartEditing = { editingField = EditTvServiceField.NAME },
                onImeAction = { editingField = EditTvServiceField.SERVER },
            )
            // The Uri keyboard type only shapes the keyboard; the address is checked here only for
            // being non-blank.
            AxisTextField(
                label = "Server address",
                value = serviceAddress,
                onValueChange = { serviceAddress = it },
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next,
                navigationFocusRequester = focusRequesters.getValue(EditTvServiceField.SERVER),
                editing = editingField == EditTvServiceField.SERVER,
                onStartEditing = { editingField = EditTvServiceField.SERVER },
                onImeAction = { editingField = EditTvServiceField.USERNAME },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            AxisTextField(
                label = "Username",
                value = user,
                onValueChange = { user = it },
                modifier = Modifier.weight(1f),
                imeAction = ImeAction.Next,
                navigationFocusRequester = focusRequesters.getValue(EditTvServiceField.USERNAME),
                editing = editingField == EditTvServiceField.USERNAME,
                onStartEditing = { editingField = EditTvServiceField.USERNAME },
                onImeAction = { editingField = EditTvServiceField.PASSWORD },
            )
            AxisTextField(
                label = if (hasSavedPassword) "Password (leave blank to keep saved)" else "Password",
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.weight(1f),
                password = true,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                navigationFocusRequester = focusRequesters.getValue(EditTvServiceField.PASSWORD),
                editing = editingField == EditTvServiceField.PASSWORD,
                onStartEditing = { editingField = EditTvServiceField.PASSWORD },
                onImeAction = {
                    if (fieldsValid) {
                        // Done leaves the password field and moves focus to Save only when the
                        // form is valid; otherwise the field stays open for editing.
                        softwareKeyboardController?.hide()
                        editingField = null
                        saveFocusRequester.requestFocus()
                    }
                },
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "BACK  Cancel", color = AxisColors.textMuted, fontSize = 10.sp)
            // Disabled unless saveState is focusable, and onClick checks canSubmit again; name,
            // address and user are trimmed, but the password is sent exactly as typed, spaces
            // included.
            AxisActionButton(
                text = if (submitting) "Saving…" else "Save changes",
                enabled = saveState.focusable,
                focusRequester = saveFocusRequester,
                modifier = Modifier.height(38.dp),
                onClick = {
                    if (saveState.canSubmit) onSubmit(name.trim(), serviceAddress.trim(), user.trim(), password)
                },
            )
        }
        if (serviceAddress.trim().startsWith("http://", ignoreCase = true)) {
            TvServiceEditorNotice(message = "This service uses HTTP. Use HTTPS when your provider supports it.", error = false)
        }
        // This follows the HTTP notice, so both can appear together.
        if (errorMessage != null) {
            TvServiceEditorNotice(message = errorMessage, error = true)
        }
    }
}
