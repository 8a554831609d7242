/*
 * Drives BackupRestoreOverlay with remote key events and checks that its create and restore
 * choices reach their callbacks. The created and restored lists record the URIs that each callback
 * receives. The create callback reports a failed verification, so the overlay must show that
 * message. The restore test first makes a shadowed external Downloads folder with one backup file
 * and grants all-files access, so the picker can list the file.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The backup overlay's create and restore choices, driven by remote keys, reach their actions. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreOverlayTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val created = mutableListOf<Uri>()
    private val restored = mutableListOf<Uri>()

    private fun show() {
        rule.setContent {
            BackupRestoreOverlay(
                onDismiss = {},
                onCreateBackup = { uri, done -> created += uri; done(false, "Backup could not be verified.") },
                onRestoreBackup = { uri, _ -> restored += uri },
            )
        }
        rule.waitForIdle()
    }

    private fun key(code: Int) {
        // Sends both key down and key up on the UI thread, then waits for Compose to settle.
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    @Test
    fun createBackupWritesToANewDownloadsEntryAndShowsTheOutcome() {
        show()
        // The centre key on the initial focus starts a backup and hands over one new URI.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, created.size)
        rule.onNodeWithText("Backup could not be verified.").assertExists()
    }

    @Test
    fun restoreAsksFirstThenRestoresTheBackupPickedFromDownloads() {
        // All-files access, which the restore picker asks for before it lists Downloads.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file's contents do not matter here; the restore callback only records the URI.
        val backup = File(downloads.apply { mkdirs() }, "living-room.axisbackup").apply { writeText("backup") }
        show()
        // Down and centre choose restore; right and centre then answer the question it asks first.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The picker scans Downloads off the main thread.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("living-room.axisbackup", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Centre on the listed file hands its file URI to the restore callback.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(Uri.fromFile(backup)), restored)
        // The callback never calls its done function, so the validating status stays on screen.
        rule.onNodeWithText("VALIDATING & RESTORING…").assertExists()
    }
}
