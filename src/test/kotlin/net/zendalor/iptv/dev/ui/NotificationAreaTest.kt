/*
 * Posts three notices of different sources into one CoviaNotificationArea and checks which of them
 * render.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.tv.material3.Text
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationAreaTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theHostShowsTheUpdateNoticeAndTheFirstOtherSourceOnly() {
        compose.setContent {
            // Reminder is posted before Lineup yet only Lineup is shown, so which non-update
            // notice wins is not simply the posting order.
            CoviaNotificationArea {
                PostNotice(NoticeSource.REMINDER) { Text("Reminder notice") }
                PostNotice(NoticeSource.LINEUP) { Text("Lineup notice") }
                PostNotice(NoticeSource.UPDATE) { Text("Update notice") }
            }
        }
        // The update notice is shown alongside the other one that wins; it does not take that
        // notice's place.
        compose.onNodeWithText("Update notice").assertExists()
        compose.onNodeWithText("Lineup notice").assertExists()
        compose.onNodeWithText("Reminder notice").assertDoesNotExist()
    }
}
