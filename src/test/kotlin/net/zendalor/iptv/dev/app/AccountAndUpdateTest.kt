/*
 * The account link and the sideload updater, reached from the start as a person reaches them: the launcher's
 * activity (AppDriver), a sign-in to the provider stand-in, then the remote's keys. The account sign-in stand-in
 * and the update host run as the start command runs them (port 443 of their hosts-file addresses); the update
 * host serves 2.0, so the banner is up from the first screen.
 */
package net.zendalor.iptv.dev.app

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import net.zendalor.iptv.dev.account.AccountTestHost
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.host.trustStandIns
import net.zendalor.iptv.dev.hoststubs.AndroidKeyStoreProvider
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import net.zendalor.iptv.dev.update.CoviaUpdater
import net.zendalor.iptv.dev.update.CoviaUpdaterTest
import net.zendalor.iptv.dev.update.UPDATE_PACKAGE
import net.zendalor.iptv.dev.update.UPDATE_SIGNER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AccountSignInServer
import standin.updates.UpdateHostStandIn
import standin.updates.serverSslContext
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** A 1080p television at xhdpi (960x540 dp), as the start command runs the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AccountAndUpdateTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var provider: XtreamStandInServer
    private lateinit var account: AccountSignInServer
    private lateinit var updates: UpdateHostStandIn
    private lateinit var app: AppDriver
    private lateinit var defaultFactory: SSLSocketFactory

    @Before
    fun startStandIns() {
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // One updater per process: each test's app starts from a fresh one, as a new process would.
        CoviaUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        provider = XtreamStandInServer().start()
        AndroidKeyStoreProvider.install()
        account = bound { AccountTestHost.start() }
        updates = bound {
            UpdateHostStandIn(CoviaUpdaterTest.releaseApk, "2.0", 2, serverSslContext(CoviaUpdaterTest.hostKeys, CoviaUpdaterTest.PASSWORD),
                InetSocketAddress(InetAddress.getByName("updates.example"), 443), releaseNotes = NOTES)
        }
        trustStandIns()
        PlaybackHost.registerPassThroughDecoders()
    }

    @After
    fun stopStandIns() {
        if (::app.isInitialized) runCatching { app.close() }
        if (::updates.isInitialized) updates.close()
        if (::account.isInitialized) account.close()
        provider.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    /** Settings > Account: pair with the code on the screen, see the account, disconnect. */
    @Test
    fun accountLinksByPairingShowsTheAccountAndDisconnects() {
        app = AppDriver().launch()
        logIn()
        key("BACK")
        check(app.waitFor("MY CHANNELS")) { screen("the guide") }
        openSettings()
        key("DOWN")
        check(app.waitFor("Covia Account") && app.waitFor("Not connected")) { screen("Account, not connected") }

        // Connect: the pane shows a code, which the person sends on the activation page.
        key("RIGHT")
        assertEquals("Connect account", focused())
        key("OK")
        check(app.waitFor("Awaiting approval")) { screen("the pairing code") }
        assertTrue(app.lines().any { it.removePrefix("> ").trim() == "https://tv-account.example/activate" })
        val code = app.lines().map { it.removePrefix("> ").trim() }.single { CODE.matches(it) }
        // A code the TV did not show is refused, and the TV keeps waiting through its next poll.
        assertEquals(404, AccountTestHost.site("/activate", "code=0000-0000").first)
        app.pass(6000)
        assertTrue(shown("Awaiting approval") && shown(code))
        assertEquals(200, AccountTestHost.site("/activate", "code=" + code.replace("-", "")).first)
        // The pane polls every five seconds, then claims the session.
        check(app.waitFor("viewer@example.com", 20_000)) { screen("the connected account") }
        assertTrue(shown("Connected"))
        assertTrue(shown("SIGNED IN AS"))
        assertFalse(app.lines().any { CODE.matches(it.removePrefix("> ").trim()) })

        // Show: back to the sections and into Account again, which checks the stored session with the account.
        key("LEFT")
        key("DOWN")
        check(app.waitFor("Backup & restore")) { screen("Backup & Restore") }
        key("UP")
        check(app.waitFor("Covia Account") && app.waitFor("viewer@example.com")) { screen("the account shown again") }
        assertTrue(shown("Connected"))

        // Disconnect.
        key("RIGHT")
        repeat(3) { if (focused() != "Disconnect account") key("DOWN") }
        assertEquals("Disconnect account", focused())
        key("OK")
        check(app.waitFor("Your TV services and settings are still saved on this TV.")) { screen("disconnected") }
        assertTrue(shown("Not connected"))
        assertFalse(app.lines().any { "viewer@example.com" in it })
        assertEquals("Connect account", focused())
        // And so it stays when the pane checks again.
        key("LEFT")
        key("DOWN")
        check(app.waitFor("Backup & restore")) { screen("Backup & Restore") }
        key("UP")
        check(app.waitFor("Covia Account") && app.waitFor("Not connected")) { screen("Account after the disconnect") }
        assertFalse(app.lines().any { "viewer@example.com" in it })
    }

    /**
     * The banner offers 2.0 from the first screen; over playback Up opens its options: the release notes, then
     * Later, which hides it. Settings > About still offers 2.0; its download is verified and refused by the
     * signer pin, so nothing reaches the installer.
     */
    @Test
    fun updateBannerNotesLaterAboutAndTheSignerPinRefusesTheDownload() {
        val releaseSigner = signReleaseAsTheDeviceWould()
        // The release is signed alike on both sides, by a key that is not the pinned signer.
        assertNotEquals(UPDATE_SIGNER, releaseSigner)
        app = AppDriver().launch()
        check(app.waitFor("Covia 2.0")) { screen("the update banner") }
        assertTrue(shown("Update available"))
        assertTrue(shown("Install · Later · Release notes"))
        assertTrue(shown("↑ Options"))

        logIn()
        // Over playback, with nothing else open, Up opens the banner's options.
        check(app.waitFor("↑ Options")) { screen("the banner over playback") }
        key("UP")
        check(app.waitFor("Later")) { screen("the banner's options") }
        assertEquals("Release notes", focused())
        assertTrue(shown("Install"))

        // Release notes, then Back to the options.
        key("OK")
        check(app.waitFor(NOTES)) { screen("the release notes") }
        assertTrue(shown("↑↓ Scroll · Back to options"))
        key("BACK")
        check(waitGone(NOTES)) { screen("the options after the notes") }
        assertEquals("Release notes", focused())

        // Later hides the banner.
        key("LEFT")
        assertEquals("Later", focused())
        key("OK")
        check(waitGone("Covia 2.0")) { screen("playback after Later") }
        assertFalse(app.lines().any { "Update available" in it })

        // About, in Settings, still offers 2.0; the banner's own section is gone with it.
        key("BACK")
        check(app.waitFor("MY CHANNELS")) { screen("the guide") }
        openSettings()
        assertFalse(app.lines().any { "Download, info & dismiss" in it })
        repeat(6) { if (app.lines().none { "About Covia" in it }) key("DOWN") }
        check(app.waitFor("About Covia")) { screen("About") }
        assertTrue(shown("2.0 · build 2"))
        assertTrue(shown(NOTES))
        key("RIGHT")
        assertEquals("Check for updates", focused())
        key("DOWN")
        assertEquals("Download update", focused())

        // Download: fetched, hashed against the manifest, then refused at the signer pin.
        key("OK")
        check(app.waitFor("Update verification failed. Nothing was installed. Try checking again.", 30_000)) {
            screen("the refused download")
        }
        assertEquals("Download update", focused())
        assertFalse(app.lines().any { "Install update" in it })
        assertFalse(File(context.cacheDir, "covia-updates/update.apk").exists())
        val started = generateSequence { shadowOf(app.activity).nextStartedActivity }.toList()
        assertTrue(started.none { it.action == Intent.ACTION_VIEW || it.type == "application/vnd.android.package-archive" })
    }

    /**
     * The device's package parser reads an APK's signer; Robolectric's reads its package and version but not its
     * v1 signature. As CoviaUpdaterTest does, the signer the JDK verifies in the release APK is attached to what the
     * parser gives for the file the updater checks, and the installed app carries the same signer: only the pinned
     * digest tells them from a real release. Returns that signer's SHA-256.
     */
    private fun signReleaseAsTheDeviceWould(): String {
        val release = CoviaUpdaterTest.releaseApk
        val signer = JarFile(release).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            Signature(entry.codeSigners!![0].signerCertPath.certificates[0].encoded)
        }
        val signing = SigningInfo(1, null, null, listOf(signer))
        val packages = shadowOf(context.packageManager)
        val archived = context.packageManager.getPackageArchiveInfo(release.path, 0)!!.apply { signingInfo = signing }
        packages.setPackageArchiveInfo(File(context.cacheDir, "covia-updates/update.part").path, archived)
        packages.getInternalMutablePackageInfo(UPDATE_PACKAGE).signingInfo = signing
        return MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The setup screen: server, username and password, then Connect; the first channel plays full screen. */
    private fun logIn() {
        app.pass(2000)
        for (text in listOf(provider.baseUrl, "demo", "stand-in-pass")) {
            key("DOWN")
            key("OK")
            app.type(text)
            app.pass(100)
            key("BACK")
        }
        key("DOWN")
        assertEquals("Connect", focused())
        key("OK")
        // The channel's lower third shows while it tunes and hides once the stream plays.
        check(app.waitFor("Quick actions", 20_000)) { screen("playback") }
        check(waitGone("Quick actions", 20_000)) { screen("playback without its lower third") }
    }

    /** From the guide: Left twice opens the rail; Settings is the entry under its top one (Search). */
    private fun openSettings() {
        key("LEFT")
        key("LEFT")
        repeat(4) { key("UP") }
        key("DOWN")
        key("OK")
        check(app.waitFor("Accounts & connections")) { screen("Settings") }
    }

    /** One remote key, then the moment a person takes before the next. */
    private fun key(name: String) {
        app.press(name)
        app.pass(150)
    }

    /** A line of the screen reads [text], focused or not. */
    private fun shown(text: String): Boolean = app.lines().any { it.removePrefix("> ").trim() == text }

    /** The focused line's text, when exactly one line is focused. */
    private fun focused(): String? = app.lines().filter { it.startsWith("> ") }.singleOrNull()?.removePrefix("> ")

    private fun waitGone(text: String, ms: Long = 5_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (app.lines().any { text in it }) {
            if (System.currentTimeMillis() > end) return false
            app.pass(50)
        }
        return true
    }

    private fun screen(title: String): String =
        "$title not reached; the screen:\n" + app.lines().joinToString("\n") + "\nupdater: " + CoviaUpdater.get(context).state.value

    /** A stand-in on port 443 of its own loopback address: another test JVM on this machine may hold it for a while. */
    private fun <T> bound(start: () -> T): T {
        val end = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                return start()
            } catch (error: BindException) {
                if (System.currentTimeMillis() > end) throw error
                Thread.sleep(500)
            }
        }
    }

    private companion object {
        /** The pairing code as the account pane shows it. */
        val CODE = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")
        const val NOTES = "Faster channel changes and a clearer guide."
    }
}
