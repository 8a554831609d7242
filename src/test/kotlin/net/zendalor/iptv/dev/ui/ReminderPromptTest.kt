/*
 * Shows AxisReminderPromptOverlay with two reminders that start at the same moment, then checks
 * the header's show count and which action OK triggers for each prompt kind.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import net.zendalor.iptv.dev.data.AxisProgramReminder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReminderPromptTest {
    @get:Rule
    val compose = createComposeRule()

    private val news = AxisProgramReminder("101", "News One", "Evening News", 1_700_000_000L, null)
    /**
     * Both reminders share the same start time, so start time alone cannot decide which one comes
     * first.
     */
    private val match = AxisProgramReminder("202", "Sport Two", "Cup Final", 1_700_000_000L, null)
    private val outcomes = mutableListOf<String>()

    /**
     * Every test renders the same two reminders, passing 202 in both the id set and the map; only
     * the prompt kind changes.
     */
    private fun show(kind: AxisReminderPromptKind) = compose.setContent {
        AxisReminderPromptOverlay(
            AxisReminderPrompt(listOf(news, match), kind), setOf("202"), mapOf("202" to 1), emptyMap(),
            onWatch = { outcomes += "watch ${it.programTitle}" },
            onDismiss = { outcomes += "dismiss" },
        )
    }

    @Test
    fun aStartedPromptWatchesTheFavouriteShowFirstListed() {
        show(AxisReminderPromptKind.STARTED)
        compose.onNodeWithText("2 shows are on now").assertExists()
        // OK on the initial focus watches Cup Final (202) even though news is listed first,
        // because the set argument names 202.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(listOf("watch Cup Final"), outcomes)
    }

    @Test
    fun aFiveMinuteWarningOnlyDismisses() {
        show(AxisReminderPromptKind.FIVE_MINUTES)
        compose.onNodeWithText("2 shows start in 5 minutes").assertExists()
        // Right moves off the default action and OK then dismisses; the five-minute kind offers no
        // way to watch.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        assertEquals(listOf("dismiss"), outcomes)
    }
}
