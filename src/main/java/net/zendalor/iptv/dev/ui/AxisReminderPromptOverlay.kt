/*
 * Draws a full-screen modal prompt for program reminders that have started or start soon, and lets
 * the user pick one show and either watch it or dismiss the prompt. The reminders arrive in an
 * AxisReminderPrompt and are reordered so channels with favorite slots come first. They are then
 * shown either as one large entry or as a scrollable, numbered list. All input goes through one
 * focusable Box that takes focus when the prompt appears and reads key events before its children,
 * so the selection and the highlighted button live in remembered integers rather than in per-item
 * focus. OK on WATCH calls onWatch; OK on any other button, or Back, calls onDismiss.
 */
package net.zendalor.iptv.dev.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.data.AxisProgramReminder

// The reminder prompt overlay: shows the reminders that are on now or start soon,
// and handles focus, keys and scrolling.
@Composable
internal fun AxisReminderPromptOverlay(
    prompt: AxisReminderPrompt,
    favoriteChannelIds: Set<String>,
    favoriteSlotByChannelId: Map<String, Int>,
    snappedFavoriteSlots: Map<String, Int>,
    onWatch: (AxisProgramReminder) -> Unit,
    onDismiss: () -> Unit,
) {
    // Lets the effect below pull focus onto the outer Box, so the key handler receives D-pad
    // events as soon as the prompt appears.
    val focusRequester = remember { FocusRequester() }
    // STARTED prompts get a WATCH and a DISMISS button; any other kind gets only GOT IT, and OK
    // then always dismisses.
    val isStarted = prompt.kind == AxisReminderPromptKind.STARTED
    // More than one reminder switches the layout to the scrollable list and enables up/down
    // selection; with one or none, up/down are still consumed but change nothing.
    val openedWithMultiple = prompt.reminders.size > 1
    // Stable sort: reminders on a channel with a favorite slot come first by slot number, and the
    // rest follow in their incoming order because they sort as Int.MAX_VALUE. For example, A (no
    // slot), B (slot 7) and C (slot 2) become C, B, A. The order is recomputed only when the
    // reminder list or the slot map changes.
    val orderedReminders = remember(prompt.reminders, favoriteSlotByChannelId) {
        prompt.reminders
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<AxisProgramReminder>> { indexedReminder ->
                    favoriteSlotByChannelId[indexedReminder.value.channelId] ?: Int.MAX_VALUE
                }.thenBy { indexedReminder -> indexedReminder.index },
            )
            .map { indexedReminder -> indexedReminder.value }
    }
    // Which button is highlighted: 0 is WATCH or GOT IT, and 1 is DISMISS. It resets to 0 when a
    // new prompt arrives or its kind changes.
    val buttonIndex = remember(prompt.startTimestamp, prompt.kind) { mutableIntStateOf(0) }
    // Indexes orderedReminders, not prompt.reminders, and also resets to 0 when the reminder count
    // changes.
    val selectedIndex = remember(prompt.startTimestamp, prompt.kind, prompt.reminders.size) {
        mutableIntStateOf(0)
    }
    // This flag and the next one record whether the keys last drove the list or the buttons; both
    // are cleared when the Box loses focus or the screen pauses.
    val listFocused = remember(prompt.startTimestamp, prompt.kind, prompt.reminders) {
        mutableStateOf(false)
    }
    val buttonsFocused = remember(prompt.startTimestamp, prompt.kind, prompt.reminders) {
        mutableStateOf(false)
    }
    // Kept across recompositions so the scroll effect below can inspect what the list has laid
    // out.
    val listState = rememberLazyListState()

    // Re-runs on every selection change, so the selected row is brought back on screen after each
    // move.
    LaunchedEffect(openedWithMultiple, selectedIndex.intValue, orderedReminders) {
        if (!openedWithMultiple) return@LaunchedEffect
        // Suspends until the list has laid out at least one item, because before the first layout
        // there are no visible items to compare against.
        val visibleItems = snapshotFlow { listState.layoutInfo.visibleItemsInfo }.first { items ->
            items.isNotEmpty()
        }
        // A selected row that is already visible, even partly, is left alone so the list does not
        // jump.
        if (visibleItems.any { item -> item.index == selectedIndex.intValue }) return@LaunchedEffect
        // Jumps without animation so the selected row becomes the first visible item, as far as
        // the list can scroll. For example, moving down to row 5 while rows 0 to 4 are visible
        // brings row 5 to the top.
        listState.scrollToItem(selectedIndex.intValue)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Clears both focus flags when the host lifecycle pauses; the observer is registered again if
    // the owner or the reminder list changes.
    DisposableEffect(lifecycleOwner, prompt.reminders) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                listFocused.value = false
                buttonsFocused.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops later lifecycle events from writing into the
        // state of a prompt that has left the composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs once for each new prompt, keyed like the selection state, so it sees the selection
    // after any reset.
    LaunchedEffect(prompt.startTimestamp, prompt.kind, prompt.reminders.size) {
        // Clamps a carried-over selection into range. With three reminders lastIndex is 2, so a
        // stale 5 becomes 2. With an empty list lastIndex is -1, which is raised to 0 so coerceIn
        // still gets a valid range.
        selectedIndex.intValue = selectedIndex.intValue.coerceIn(0, orderedReminders.lastIndex.coerceAtLeast(0))
        // Focus must land on the Box itself, because keys are read only through its
        // onPreviewKeyEvent.
        focusRequester.requestFocus()
    }

    // Back closes the prompt the same way as choosing DISMISS or GOT IT.
    BackHandler(enabled = true) { onDismiss() }

    // Up/down move the show selection, left/right the buttons; OK watches or dismisses.
    val keyHandler = remember(
        isStarted,
        openedWithMultiple,
        orderedReminders,
        onWatch,
        onDismiss,
        buttonIndex,
        selectedIndex,
        listFocused,
        buttonsFocused,
    ) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                // Only key-down is handled; key releases are returned unconsumed so they pass on.
                false
            } else {
                when (event.key) {
                    Key.DirectionUp -> {
                        if (openedWithMultiple) {
                            // The selection is clamped, not wrapped: at index 0 up stays at 0, and
                            // with four rows down stops at 3.
                            selectedIndex.intValue = (selectedIndex.intValue - 1)
                                .coerceIn(0, orderedReminders.lastIndex.coerceAtLeast(0))
                            listFocused.value = true
                            buttonsFocused.value = false
                        }
                        // Consumed even when there is a single reminder, so up/down never move
                        // focus out of the overlay.
                        true
                    }
                    Key.DirectionDown -> {
                        if (openedWithMultiple) {
                            selectedIndex.intValue = (selectedIndex.intValue + 1)
                                .coerceIn(0, orderedReminders.lastIndex.coerceAtLeast(0))
                            listFocused.value = true
                            buttonsFocused.value = false
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        // Left always selects the first button, WATCH or GOT IT.
                        buttonIndex.intValue = 0
                        buttonsFocused.value = true
                        listFocused.value = false
                        true
                    }
                    Key.DirectionRight -> {
                        // DISMISS exists only on started prompts, so on other prompts right leaves
                        // the index at 0 and GOT IT stays selected.
                        if (isStarted) {
                            buttonIndex.intValue = 1
                        }
                        buttonsFocused.value = true
                        listFocused.value = false
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // getOrNull covers an empty list: with no reminder to watch, OK falls
                        // through to dismiss.
                        val reminder = orderedReminders.getOrNull(selectedIndex.intValue)
                        // Watching needs all three conditions: a started prompt, the first button
                        // and a reminder. For example, a started prompt with buttonIndex 1
                        // dismisses, and a prompt that has not started always dismisses, because
                        // its only button is GOT IT.
                        if (isStarted && buttonIndex.intValue == 0 && reminder != null) {
                            onWatch(reminder)
                        } else {
                            onDismiss()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // The dimmed full-screen backdrop is the only focus target. It owns the requester, sees key
    // events first through onPreviewKeyEvent, and is made focusable so it can hold focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.40f))
            .focusRequester(focusRequester)
            .onFocusChanged {
                // hasFocus also counts focused children; the flags are cleared only when focus
                // leaves the Box and everything inside it.
                if (!it.hasFocus) {
                    listFocused.value = false
                    buttonsFocused.value = false
                }
            }
            .onPreviewKeyEvent(keyHandler)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // The popup widens for lists, and a little more at five or more rows: 2 reminders give
        // 420.dp, 6 give 440.dp and a single one gives 390.dp.
        val popupWidth = when {
            openedWithMultiple && orderedReminders.size >= 5 -> 440.dp
            openedWithMultiple -> 420.dp
            else -> 390.dp
        }
        Column(
            modifier = Modifier
                .width(popupWidth)
                .background(AxisColors.surfaceRaised, RoundedCornerShape(12.dp))
                .border(1.dp, AxisColors.blueMuted.copy(alpha = 0.72f), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "REMINDER",
                color = AxisColors.blueSoft,
                fontSize = 7.sp,
                fontFamily = axisBodyFontFamily,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(1.dp))
            // The headline depends on both count and kind; the count shown is the full reminder
            // count, equal to the size of the ordered list.
            Text(
                text = when {
                    openedWithMultiple && isStarted -> "${prompt.reminders.size} shows are on now"
                    openedWithMultiple -> "${prompt.reminders.size} shows start in 5 minutes"
                    isStarted -> "Your show is on now"
                    else -> "Your show starts in 5 minutes"
                },
                color = AxisColors.textPrimary,
                fontSize = 15.sp,
                fontFamily = axisDisplayFontFamily,
                fontWeight = FontWeight.SemiBold,
            )
            // Tighter spacing in list mode leaves more height for the rows.
            Spacer(modifier = Modifier.height(if (openedWithMultiple) 5.dp else 7.dp))

            if (openedWithMultiple) {
                // Capped at 196.dp so long lists scroll inside the popup; listState links this
                // list to the scroll effect above.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 196.dp),
                ) {
                    // The position prefix keeps keys unique even if two reminders share an id, and
                    // rows are numbered from 1 in sorted order.
                    itemsIndexed(orderedReminders, key = { index, reminder -> "$index:${reminder.id}" }) { index, reminder ->
                        val favorite = reminder.channelId in favoriteChannelIds
                        // Only the presence of the channel in snappedFavoriteSlots matters here,
                        // not the mapped value; a snapped channel is painted gold instead of blue.
                        val snapped = reminder.channelId in snappedFavoriteSlots
                        // A slot is shown only for favorite channels, but any slot in the map
                        // still moves the reminder up in the sort order above.
                        val slot = favoriteSlotByChannelId[reminder.channelId]
                        // The highlight comes only from selectedIndex, not from real focus,
                        // because the rows are never focusable.
                        val selected = index == selectedIndex.intValue
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 1.5.dp)
                                .background(
                                    color = if (selected) AxisColors.electricBlue.copy(alpha = 0.24f) else Color.Transparent,
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .border(
                                    width = if (selected) 1.5.dp else 0.dp,
                                    color = AxisColors.electricBlue.copy(alpha = 0.86f),
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 4.5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "${index + 1}.",
                                color = if (selected) AxisColors.textPrimary else AxisColors.textMuted,
                                fontSize = 8.sp,
                                fontFamily = axisBodyFontFamily,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                Text(
                                    text = reminder.programTitle,
                                    color = AxisColors.textPrimary,
                                    fontSize = 10.sp,
                                    fontFamily = axisBodyFontFamily,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Favorite marker: a thin pill-shaped bar, gold when the
                                    // channel is snapped and blue otherwise.
                                    if (favorite) {
                                        Box(
                                            modifier = Modifier
                                                .width(3.dp)
                                                .height(14.dp)
                                                .background(
                                                    if (snapped) AxisColors.snapGold else AxisColors.electricBlue,
                                                    RoundedCornerShape(99.dp),
                                                ),
                                        )
                                        Spacer(modifier = Modifier.width(6.dp))
                                    }
                                    // Both conditions are needed: a favorite without a slot shows
                                    // only the bar, and a slot without favorite status shows
                                    // nothing.
                                    if (favorite && slot != null) {
                                        Text(
                                            text = slot.toString(),
                                            color = if (snapped) AxisColors.snapGold else AxisColors.electricBlue,
                                            fontSize = 10.sp,
                                            fontFamily = axisBodyFontFamily,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                        )
                                        Spacer(modifier = Modifier.width(5.dp))
                                    }
                                    Text(
                                        text = reminder.channelName,
                                        color = AxisColors.textSecondary,
                                        fontSize = 10.sp,
                                        fontFamily = axisBodyFontFamily,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
                // The up/down hint appears only for started prompts; on other prompts the arrows
                // still move the highlight, but OK dismisses whichever row is chosen.
                if (isStarted) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = "↑ ↓  CHOOSE SHOW",
                        color = AxisColors.textMuted,
                        fontSize = 8.sp,
                        fontFamily = axisBodyFontFamily,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // With one reminder, its title is shown large, followed by the same favorite
                // marker, slot and channel line that the list rows use.
                val singleReminder = orderedReminders.first()
                val singleReminderFavorite = singleReminder.channelId in favoriteChannelIds
                val singleReminderSnapped = singleReminder.channelId in snappedFavoriteSlots
                val singleReminderFavoriteSlot = favoriteSlotByChannelId[singleReminder.channelId]
                Text(
                    text = singleReminder.programTitle,
                    color = AxisColors.textPrimary,
                    fontSize = 17.sp,
                    fontFamily = axisDisplayFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (singleReminderFavorite) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(14.dp)
                                .background(
                                    if (singleReminderSnapped) AxisColors.snapGold else AxisColors.electricBlue,
                                    RoundedCornerShape(99.dp),
                                ),
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    if (singleReminderFavorite && singleReminderFavoriteSlot != null) {
                        Text(
                            text = singleReminderFavoriteSlot.toString(),
                            color = if (singleReminderSnapped) AxisColors.snapGold else AxisColors.electricBlue,
                            fontSize = 10.sp,
                            fontFamily = axisBodyFontFamily,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                    }
                    Text(
                        text = singleReminder.channelName,
                        color = AxisColors.textSecondary,
                        fontSize = 10.sp,
                        fontFamily = axisBodyFontFamily,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }

            Spacer(modifier = Modifier.height(if (openedWithMultiple) 6.dp else 8.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The buttons are only drawn and take no clicks or focus; pressing them happens in
                // the key handler through buttonIndex.
                ReminderChoiceButton(
                    label = if (isStarted) "WATCH" else "GOT IT",
                    selected = buttonIndex.intValue == 0,
                    primary = isStarted,
                )
                // The second button is drawn only on started prompts, the only case where the key
                // handler can set buttonIndex to 1.
                if (isStarted) {
                    Spacer(modifier = Modifier.width(8.dp))
                    ReminderChoiceButton(
                        label = "DISMISS",
                        selected = buttonIndex.intValue == 1,
                        primary = false,
                    )
                }
            }
        }
    }
}
