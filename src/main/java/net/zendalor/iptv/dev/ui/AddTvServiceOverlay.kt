/*
 * Holds the add-service form: four remembered text values, a nullable editingField that marks the
 * one field open for typing, and focus requesters for each field and the Save button. Back presses
 * arrive two ways: through the surface's key preview, which feeds the back-key gate and then
 * leaveFieldOrDismiss, and through the editor IME's back request, which only ever leaves the
 * field. Leaving a field, or finishing the last one, only changes state. A LaunchedEffect keyed on
 * that state moves focus once editingField is null. Save calls onSubmit with trimmed values only
 * when the save state allows it.
 */
package net.zendalor.iptv.dev.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Overlay for adding a TV service: a name, the server address and the
 * provider login. Back leaves the field being edited, or dismisses the overlay.
 */
@Composable
fun AddTvServiceOverlay(
    submitting: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (name: String, baseUrl: String, username: String, password: String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var serviceAddress by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null means no field is open for typing. Each field's editing flag and the IME's visibility
    // are both derived from this one value, so at most one field edits at a time.
    var editingField by remember { mutableStateOf<AddTvServiceField?>(null) }
    // Set just before editingField is cleared, so the focus effect knows which field to return
    // focus to. It is reset to null once that effect has used it.
    var fieldToRefocus by remember { mutableStateOf<AddTvServiceField?>(null) }
    // Set when Done on the password field finds every field filled. It tells the focus effect to
    // aim at Save instead of a remembered field.
    var focusSaveAfterEditing by remember { mutableStateOf(false) }
    val nameFocusRequester = remember { FocusRequester() }
    val serviceAddressFocusRequester = remember { FocusRequester() }
    val usernameFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // isNotBlank treats whitespace-only input as empty, so a username of "   " keeps this false.
    val allFieldsFilled = name.isNotBlank() &&
        serviceAddress.isNotBlank() &&
        username.isNotBlank() &&
        password.isNotBlank()
    // Derived from both flags on every recomposition. Its focusable value enables the Save button,
    // and its canSubmit value guards the onClick.
    val saveState = tvServiceEditorSaveState(allFieldsFilled, submitting)
    val backKeyGate = remember { TvServiceEditorBackKeyGate() }

    BackHandler(enabled = false) {
        leaveFieldOrDismiss(
            softwareKeyboardController = softwareKeyboardController,
            onDismiss = onDismiss,
            editingField = { editingField },
            setEditingField = { editingField = it },
            fieldToRefocus = { fieldToRefocus },
            setFieldToRefocus = { fieldToRefocus = it },
            action = tvServiceEditorBackAction(
                submitting = submitting,
                editingField = editingField != null,
            ),
        )
    }
    // Shown only while a field is being edited. Its back request always uses LEAVE_FIELD and never
    // dismisses, whatever the submitting state.
    TvServiceEditorIme(
        editing = editingField != null,
        onHidden = {
            leaveFieldOrDismiss(
                softwareKeyboardController = softwareKeyboardController,
                onDismiss = onDismiss,
                editingField = { editingField },
                setEditingField = { editingField = it },
                fieldToRefocus = { fieldToRefocus },
                setFieldToRefocus = { fieldToRefocus = it },
                action = TvServiceEditorBackAction.LEAVE_FIELD,
            )
        },
    )

    // Restarts whenever any of the three keys changes, and does nothing while a field is still
    // being edited. Resetting focusSaveAfterEditing and fieldToRefocus inside it restarts it once
    // more, and that later run finds nothing to do.
    LaunchedEffect(editingField, fieldToRefocus, focusSaveAfterEditing) {
        if (editingField == null) {
            if (focusSaveAfterEditing) {
                // If the form is not complete enough for Save to be focusable, focus falls back to
                // the password field.
                if (saveState.focusable) saveFocusRequester.requestFocus()
                else passwordFocusRequester.requestFocus()
                focusSaveAfterEditing = false
            } else when (fieldToRefocus) {
                AddTvServiceField.NAME -> nameFocusRequester.requestFocus()
                AddTvServiceField.SERVER -> serviceAddressFocusRequester.requestFocus()
                AddTvServiceField.USERNAME -> usernameFocusRequester.requestFocus()
                AddTvServiceField.PASSWORD -> passwordFocusRequester.requestFocus()
                null -> Unit
            }
            fieldToRefocus = null
        }
    }
    // Runs once, on first composition, so the overlay opens with focus on the name field.
    LaunchedEffect(Unit) { nameFocusRequester.requestFocus() }
    // Runs again each time submitting or errorMessage changes. After a submission ends with an
    // error and no field is open, focus moves to Save.
    LaunchedEffect(Unit, submitting, errorMessage) {
        if (!submitting && errorMessage != null && editingField == null) {
            saveFocusRequester.requestFocus()
        }
    }

    TvServiceEditorSurface(
        title = "ADD TV SERVICE",
        subtitle = "Name this service and enter its provider login.",
        modifier = Modifier.onPreviewKeyEvent { event ->
            val nativeEvent = event.nativeKeyEvent
            // Every back event is consumed by returning true, whatever its action, so it never
            // reaches the focused child. Any other key returns false and passes on.
            if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                    // A down event only informs the gate; nothing is dismissed or left here. Both
                    // this call and onUp get the same downTime for the press.
                    backKeyGate.onDown(
                        repeatCount = nativeEvent.repeatCount,
                        submitting = submitting,
                        editingField = editingField != null,
                        downTime = nativeEvent.downTime,
                    )
                }
                if (nativeEvent.action == android.view.KeyEvent.ACTION_UP) {
                    // The action is decided by the gate on key up. It may be NONE, in which case
                    // the helper does nothing.
                    leaveFieldOrDismiss(
                        softwareKeyboardController = softwareKeyboardController,
                        onDismiss = onDismiss,
                        editingField = { editingField },
                        setEditingField = { editingField = it },
                        fieldToRefocus = { fieldToRefocus },
                        setFieldToRefocus = { fieldToRefocus = it },
                        action = backKeyGate.onUp(
                            submitting = submitting,
                            editingField = editingField != null,
                            downTime = nativeEvent.downTime,
                        ),
                    )
                }
                true
            } else {
                false
            }
        },
    ) {
        // Name and server address share the first row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AxisTextField(
                label = "Service name",
                value = name,
                onValueChange = { name = it.take(40) },
                modifier = Modifier.weight(1f),
                placeholder = "Main TV, Sports, Backup…",
                password = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
                navigationFocusRequester = nameFocusRequester,
                editing = editingField == AddTvServiceField.NAME,
                onStartEditing = { editingField = AddTvServiceField.NAME },
                onImeAction = { editingField = AddTvServiceField.SERVER },
            )
            AxisTextField(
                label = "Server address",
                value = serviceAddress,
                onValueChange = { serviceAddress = it },
                modifier = Modifier.weight(1f),
                placeholder = "https://provider.example",
                password = false,
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next,
                navigationFocusRequester = serviceAddressFocusRequester,
                editing = editingField == AddTvServiceField.SERVER,
                onStartEditing = { editingField = AddTvServiceField.SERVER },
                onImeAction = { editingField = AddTvServiceField.USERNAME },
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AxisTextField(
                label = "Username",
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.weight(1f),
                placeholder = "",
                password = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
                navigationFocusRequester = usernameFocusRequester,
                editing = editingField == AddTvServiceField.USERNAME,
                onStartEditing = { editingField = AddTvServiceField.USERNAME },
                onImeAction = { editingField = AddTvServiceField.PASSWORD },
            )
            AxisTextField(
                label = "Password",
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.weight(1f),
                placeholder = "",
                password = true,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                navigationFocusRequester = passwordFocusRequester,
                editing = editingField == AddTvServiceField.PASSWORD,
                onStartEditing = { editingField = AddTvServiceField.PASSWORD },
                onImeAction = {
                    when {
                        name.isBlank() -> editingField = AddTvServiceField.NAME
                        serviceAddress.isBlank() -> editingField = AddTvServiceField.SERVER
                        username.isBlank() -> editingField = AddTvServiceField.USERNAME
                        // With only the password blank, Done does nothing, and the field stays
                        // open with the keyboard shown.
                        password.isBlank() -> Unit
                        else -> {
                            // The keyboard is hidden and editing ends before the flag is set. The
                            // focus effect then sees editingField as null and can move focus to
                            // Save.
                            softwareKeyboardController?.hide()
                            editingField = null
                            focusSaveAfterEditing = true
                        }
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
            Text(
                text = "BACK  Cancel",
                color = AxisColors.textMuted,
                fontSize = 10.sp,
            )
            // The label switches while a submission is in flight. Whether the button can be
            // pressed depends on saveState alone.
            AxisActionButton(
                text = if (submitting) "Checking service…" else "Connect & Save",
                enabled = saveState.focusable,
                focusRequester = saveFocusRequester,
                modifier = Modifier.height(38.dp),
                onClick = {
                    if (saveState.canSubmit) onSubmit(
                        name.trim(),
                        serviceAddress.trim(),
                        username.trim(),
                        password,
                    )
                },
            )
        }

        if (serviceAddress.trim().startsWith("http://", ignoreCase = true)) {
            TvServiceEditorNotice(
                message = "This service uses HTTP. Use HTTPS when your provider supports it.",
                error = false,
            )
        }

        // The caller's error is shown below the form whenever it is non-null, including while a
        // new submission is running.
        if (errorMessage != null) {
            TvServiceEditorNotice(message = errorMessage, error = true)
        }
    }
}

/**
 * The form state lives in local delegated vars, so the helper reads and writes it through getter
 * and setter lambdas. Each read therefore sees the current value at call time. The action itself
 * is chosen by the caller.
 */
private fun leaveFieldOrDismiss(
    softwareKeyboardController: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    editingField: () -> AddTvServiceField?,
    setEditingField: (AddTvServiceField?) -> Unit,
    fieldToRefocus: () -> AddTvServiceField?,
    setFieldToRefocus: (AddTvServiceField?) -> Unit,
    action: TvServiceEditorBackAction,
) {
    when (action) {
        // NONE leaves every piece of state untouched and does not hide the keyboard.
        TvServiceEditorBackAction.NONE -> Unit
        TvServiceEditorBackAction.LEAVE_FIELD -> {
            // Remember the field so focus returns to it once editing ends.
            if (editingField() != null) {
                // The field is stored before editingField is cleared. When the focus effect reruns
                // with editingField null, it then finds the field to refocus.
                setFieldToRefocus(editingField())
                softwareKeyboardController?.hide()
                setEditingField(null)
            }
        }

        // DISMISS calls onDismiss without touching any field state or the keyboard.
        TvServiceEditorBackAction.DISMISS -> onDismiss()
    }
}
