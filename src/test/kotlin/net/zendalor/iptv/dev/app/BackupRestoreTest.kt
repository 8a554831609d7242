/*
 * Local backup and restore as a person reaches them from the launcher, on a TV with external storage: a backup
 * made in Settings lands in Downloads and restores over a later change, and a first start restores a backup
 * copied into Downloads instead of signing in. The TV's all-files-access page (host/TvDevice) switches access
 * on when the app opens it.
 */
package net.zendalor.iptv.dev.app

import android.net.Uri
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.backup.AxisLocalBackupManager
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

/** A 1080p television at xhdpi (960x540 dp), as the start command runs the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class BackupRestoreTest {
    private val context = DataHost.start()
    private val provider = XtreamStandInServer().start()
    private val storage = Files.createTempDirectory("tv-storage").toFile()
    private val app = AppDriver()

    @After
    fun stop() {
        app.close()
        provider.stop()
    }

    private fun press(vararg keys: String) = keys.forEach { app.press(it) }

    private fun expect(text: String) = check(app.waitFor(text)) { app.lines().joinToString("\n", "Not on screen: $text\n") }

    /** The provider stand-in's demo login by remote keys; the first channel plays, then Back shows the guide. */
    private fun signInAndOpenGuide() {
        app.enterLogin(provider.baseUrl, "demo", "stand-in-pass")
        expect("Watching  ·  News")
        repeat(3) { if (!app.waitFor("MY CHANNELS", 3_000)) press("BACK") }
        expect("MY CHANNELS")
    }

    @Test
    fun aSettingsBackupRestoresOverALaterChange() {
        PlaybackHost.registerPassThroughDecoders()
        app.launch(storage)
        signInAndOpenGuide()
        // The rail's Settings, then Backup & Restore: create a backup of an empty My Channels.
        press("LEFT", "LEFT", "UP", "UP", "UP", "DOWN", "OK")
        expect("Sign-in and account details")
        press("DOWN", "DOWN", "RIGHT")
        expect("CREATE BACKUP")
        press("OK")
        expect("Backup created and verified • 1 TV Services")
        val backup = File(storage, "Download").listFiles()!!.single()
        // Back to the rail; the News category's first channel goes into My Channels.
        press("BACK", "BACK", "RIGHT", "DOWN", "OK")
        expect("Morning Report")
        app.hold(android.view.KeyEvent.KEYCODE_DPAD_CENTER)
        expect("Added News One to My Channels")
        // Restore backup: confirm, switch on file access on the TV's page, pick the backup.
        press("LEFT", "LEFT", "UP", "UP", "UP", "DOWN", "OK")
        expect("Sign-in and account details")
        press("DOWN", "DOWN", "RIGHT", "DOWN", "OK")
        expect("REPLACE THIS DEVICE'S SETUP?")
        press("RIGHT", "OK")
        expect("ALLOW BACKUP ACCESS")
        press("OK")
        expect(backup.name)
        press("OK")
        expect("Backup restored • 1 TV Services")
        // The app starts again with the backup's setup: the service plays, and My Channels is empty again.
        expect("Watching  ·  News")
        repeat(3) { if (!app.waitFor("MY CHANNELS", 3_000)) press("BACK") }
        expect("TV SERVICE 1  ·  MY CHANNELS")
        expect("Your personal lineup is empty.")
    }

    /** What another TV's Settings backup of the demo login holds, copied into this TV's Downloads. */
    private fun copyBackupIntoDownloads(): Unit = runBlocking {
        val registry = TvServiceRegistry(context)
        val store = SecureCredentialStore(context)
        val service = registry.createService("Living room", 2)
        store.save(service.serviceId, ProviderCredentials("demo", "stand-in-pass", provider.baseUrl))
        val file = File(storage, "Download/living-room.axisbackup").apply { parentFile!!.mkdirs() }
        assertTrue(AxisLocalBackupManager(context, registry, SettingsRepository(context), store).createBackup(Uri.fromFile(file)).isSuccess)
        // This TV has never been set up.
        registry.replaceFromBackup(registry.exportBackupState().copy(services = emptyList(), defaultServiceId = null))
        store.clear(service.serviceId)
        // A newer file in Downloads that is not a backup.
        File(storage, "Download/notes.axisbackup").apply { writeText("shopping list") }.setLastModified(file.lastModified() + 60_000)
    }

    /** Down past the empty fields (Connect is skipped while they are empty) to Restore Backup, and OK. */
    private fun openRestoreBackup() {
        repeat(5) { if ("> Restore Backup" !in app.lines()) press("DOWN") }
        press("OK")
    }

    @Test
    fun aFirstStartRestoresTheBackupInDownloads() {
        PlaybackHost.registerPassThroughDecoders()
        copyBackupIntoDownloads()
        app.launch(storage)
        expect("Connect your TV service")
        app.pass(3_000)
        openRestoreBackup()
        expect("ALLOW BACKUP ACCESS")
        press("OK")
        expect("living-room.axisbackup")
        // The newest file is first: it is no backup, and the restore refuses it.
        expect("notes.axisbackup")
        press("OK")
        expect("That backup couldn't be restored.")
        // Back leaves the message (the first Back after it only takes focus back to the form).
        repeat(3) { if (app.waitFor("That backup couldn't be restored.", 500)) press("BACK") }
        check(!app.waitFor("That backup couldn't be restored.", 0))
        openRestoreBackup()
        expect("living-room.axisbackup")
        press("DOWN", "OK")
        // The restored service plays without the setup form.
        expect("Watching  ·  News")
        assertTrue(app.lines().none { "Connect your TV service" in it })
        repeat(3) { if (!app.waitFor("MY CHANNELS", 3_000)) press("BACK") }
        expect("LIVING ROOM  ·  MY CHANNELS")
    }
}
