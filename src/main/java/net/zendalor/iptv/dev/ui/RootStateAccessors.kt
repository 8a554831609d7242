/*
 * Wraps single reads and writes of Compose state holders in small top-level functions, grouped
 * for the reminder prompt overlay, the root screen, guide personalization and the ready
 * shell. Each helper does exactly one read or one assignment on the holder it is given. Callers
 * own every state object, and no helper keeps state of its own. One helper ties a lifecycle
 * observer to a disposable effect, and one composable draws a reminder choice chip.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.tv.material3.Text
import kotlin.Pair
import kotlin.Triple
import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.transfer.FreshSetupPage

/**
 * Returns intValue of whatever holder is passed in. countA and countB have identical bodies, so
 * which counter is read depends only on the argument.
 */
internal fun AxisReminderPromptOverlay_countA(state: MutableIntState): Int = state.intValue

internal fun AxisReminderPromptOverlay_countB(state: MutableIntState): Int = state.intValue

/**
 * Plain assignment to the given holder. setPromptListFocused and setPromptButtonsFocused behave
 * the same, so each one's role comes only from the holder the caller passes.
 */
internal fun setPromptListFocused(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readPromptListFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readPromptButtonsFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun setPromptButtonsFocused(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Clears both prompt flags when the lifecycle owner stops.
private fun clearPromptFocusOnStop(
    owner1: LifecycleOwner,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The observer receives every lifecycle event but acts only on ON_STOP, writing false to state
    // and then to state1. Other events leave both flags unchanged.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            setPromptListFocused(state, false)
            setPromptButtonsFocused(state1, false)
        }
    }
    // Registration happens each time the disposable effect runs. A new run after a key change
    // therefore adds a fresh observer, and the onDispose of the previous run removes the old one.
    owner1.lifecycle.addObserver(observer)
    // Removing the observer on dispose matters because owner1's lifecycle can outlive this
    // composition. Without it, a leftover observer would keep clearing the flags on later stops
    // and would stay referenced by the lifecycle.
    return scope.onDispose {
        owner1.lifecycle.removeObserver(observer)
    }
}

/**
 * The primary flag only affects a selected chip. An unselected chip looks the same either way,
 * and the border width depends on selected alone.
 */
@Composable
internal fun ReminderChoiceButton(label: String, selected: Boolean, primary: Boolean) {
    Text(
        text = label,
        modifier = Modifier
            .background(
                when {
                    // For example, selected with primary gives an electricBlue fill at 0.2
                    // alpha and a solid electricBlue 2.dp border. Selected without primary
                    // gives surfaceFocused with a blueSoft 2.dp border. Unselected gives surface
                    // at 0.56 alpha with a 1.dp divider border at 0.68 alpha.
                    selected && primary -> AxisColors.electricBlue.copy(alpha = 0.2f)
                    selected -> AxisColors.surfaceFocused
                    else -> AxisColors.surface.copy(alpha = 0.56f)
                },
                RoundedCornerShape(7.dp),
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = when {
                    selected && primary -> AxisColors.electricBlue
                    selected -> AxisColors.blueSoft
                    else -> AxisColors.divider.copy(alpha = 0.68f)
                },
                shape = RoundedCornerShape(7.dp),
            )
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = if (selected) AxisColors.textPrimary else AxisColors.textSecondary,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = axisBodyFontFamily,
    )
}

/**
 * Passing null clears the held record. The same holds for the other nullable setters in this
 * group.
 */
internal fun setActiveTvService(state: MutableState<TvServiceRecord?>, record: TvServiceRecord?) {
    state.value = record
}

internal fun setLoadedCredentials(state: MutableState<ProviderCredentials?>, credentials: ProviderCredentials?) {
    state.value = credentials
}

internal fun setTvServiceRecords(state: MutableState<List<TvServiceRecord>>, list: List<TvServiceRecord>) {
    state.value = list
}

internal fun setDefaultTvServiceIdState(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setConnectedTvServiceIds(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

internal fun setTvServiceCredentialRevision(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setRootLoadState(state: MutableState<LiveTvServiceSession.LoadState?>, state1: LiveTvServiceSession.LoadState?) {
    state.value = state1
}

internal fun setLoadError(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setPreloadedEpgCache(state: MutableState<PreloadedEpgCache?>, cache: PreloadedEpgCache?) {
    state.value = cache
}

private fun setFreshSetupPage(state: MutableState<FreshSetupPage?>, page: FreshSetupPage?) {
    state.value = page
}

/**
 * A read through a State inside composition subscribes the caller. These personalization getters
 * therefore recompose their reader when the value changes.
 */
private fun rememberGuidePersonalization_savedLineup(state: State<SavedFavoriteLineup?>): SavedFavoriteLineup? = state.value

private fun rememberGuidePersonalization_reminders(state: State<List<AxisProgramReminder>>): List<AxisProgramReminder> = state.value

private fun rememberGuidePersonalization_personalization(state: State<CategoryPersonalization?>): CategoryPersonalization? = state.value

private fun readShellOptionalString(state: State<String?>): String? = state.value

private fun setShellHighlightedChannel(state: MutableState<AxisChannel?>, channel: AxisChannel?) {
    state.value = channel
}

private fun ReadyTvShell_setIntA(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setShellOptionalScreen(state: MutableState<AxisScreen?>, screen: AxisScreen?) {
    state.value = screen
}

private fun ReadyTvShell_setIntB(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * readShellLineupEntry and readShellLineupMenuEntry have the same body. Which notice is returned
 * depends only on the holder passed in.
 */
private fun readShellLineupEntry(state: State<LineupNoticeEntry?>): LineupNoticeEntry? = state.value

private fun readShellLineupMenuEntry(state: State<LineupNoticeEntry?>): LineupNoticeEntry? = state.value

private fun ReadyTvShell_setIntC(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun ReadyTvShell_setIntD(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setShellChannelList(state: MutableState<List<AxisChannel>>, list: List<AxisChannel>) {
    state.value = list
}

private fun ReadyTvShell_setIntE(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun ReadyTvShell_setIntF(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setShellReminderClockMillis(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun setShellReminderPrompt(state: MutableState<AxisReminderPrompt?>, prompt: AxisReminderPrompt?) {
    state.value = prompt
}

private fun setShellReminderOverlayOpenedAt(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

/**
 * The whole triple may be null, which is separate from the nullable prompt inside it. A caller has
 * to check both.
 */
internal fun readReminderPlaybackRequest(state: State<Triple<LiveTvGuideContext, String, AxisReminderPrompt?>?>): Triple<LiveTvGuideContext, String, AxisReminderPrompt?>? = state.value

private fun setShellRemindedStartsMs(state: MutableState<Set<Long>>, set: Set<Long>) {
    state.value = set
}

/**
 * The set is replaced as a whole. Passing back the same set object after changing it in place is
 * equal to the held value, so a state holder that compares by equality would see no change.
 */
private fun setShellHiddenPromptKeys(state: MutableState<Set<Pair<AxisReminderPromptKind, Long>>>, set: Set<Pair<AxisReminderPromptKind, Long>>) {
    state.value = set
}

/**
 * Internal, unlike the other ready-shell setters, so code elsewhere in the module can write this
 * key-and-int pair directly.
 */
internal fun setShellDispatchedPrimaryTune(state: MutableState<Pair<ServiceChannelKey, Int>?>, pair: Pair<ServiceChannelKey, Int>?) {
    state.value = pair
}

/**
 * Returns the stored lambda itself, not its result. The caller must invoke it to get the Boolean.
 */
private fun readShellCanReturnToLive(state: State<() -> Boolean>): () -> Boolean = state.value

/**
 * Write counterparts to countA and countB. Again, the only difference between the two is the
 * holder the caller passes.
 */
internal fun AxisReminderPromptOverlay_setCountA(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun AxisReminderPromptOverlay_setCountB(state: MutableIntState, i: Int) {
    state.intValue = i
}
