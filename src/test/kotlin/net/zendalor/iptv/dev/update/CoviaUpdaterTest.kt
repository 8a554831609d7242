/*
 * Tests CoviaUpdater's check, download and install steps against a local HTTPS update host. The
 * companion object makes the host's key pair and a signed release APK once with keytool, aapt and
 * jarsigner, and caches them under target/update-host. It also builds a TLS context that trusts
 * only that host's certificate. Before each test, that context becomes the default for
 * HttpsURLConnection and the updater's single instance is reset by reflection; after each test,
 * the host is closed and the old factory is put back. serve swaps in a host offering a given
 * release, and await runs an updater call and waits until its state is no longer busy.
 */
package net.zendalor.iptv.dev.update

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import net.zendalor.iptv.dev.ui.HoldBackHost
import standin.updates.UpdateHostStandIn
import standin.updates.serverSslContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Runs CoviaUpdater against the update host stand-in on 127.0.0.3:443, which the test JVM's hosts
 * file names updates.example. The host's certificate and a release APK signed with a throwaway
 * key (not the pinned signer) are made under target/update-host.
 */
@RunWith(RobolectricTestRunner::class)
class CoviaUpdaterTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var defaultFactory: SSLSocketFactory
    private var host: UpdateHostStandIn? = null

    @Before
    fun trustHost() {
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The updater's HTTPS calls use the default factory, so this makes them accept the host's
        // generated certificate. The old factory is kept so it can be restored afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        // One updater per process: each test starts from a fresh one on its own application.
        CoviaUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopHost() {
        host?.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    /**
     * Closing the previous host first frees it for the next one. The updater itself is kept, so a
     * later check sees what an earlier one stored.
     */
    private fun serve(version: String, code: Long, notes: String? = null) {
        host?.close()
        host = UpdateHostStandIn(releaseApk, version, code, serverSslContext(hostKeys, PASSWORD), releaseNotes = notes)
    }

    /**
     * The action only starts the work, so the loop idles the main looper to run the updater's
     * posted callbacks. It sleeps 5 ms between rounds and fails with "updater still busy" after 30
     * seconds.
     */
    private fun CoviaUpdater.await(action: CoviaUpdater.() -> Unit): UpdateState {
        action()
        val end = System.currentTimeMillis() + 30_000
        while (state.value.busy) {
            check(System.currentTimeMillis() < end) { "updater still busy" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return state.value
    }

    @Test
    fun newerReleaseBringsTheBanner() {
        serve("2.0", 2)
        // The banner is composed before the check and must appear only once the check has found
        // release 2.
        compose.setContent { HoldBackHost { UpdateHost {} } }
        compose.onNodeWithText("Update available").assertDoesNotExist()
        val state = CoviaUpdater.get(context).await { check() }
        assertEquals(2L, state.release?.code)
        assertEquals("Covia 2.0 is available.", state.message)
        compose.onNodeWithText("Update available").assertIsDisplayed()
        compose.onNodeWithText("Covia 2.0").assertIsDisplayed()
    }

    @Test
    fun sameVersionShowsNoBanner() {
        serve("1.0.0", 1)
        val updater = CoviaUpdater.get(context)
        val state = updater.await { check() }
        assertEquals(1L, state.release?.code)
        assertEquals("You are running the latest version.", state.message)
        // The release is still recorded, but availableNow reports nothing to offer for version
        // 1.0.0.
        assertFalse(availableNow(updater))
    }

    @Test
    fun malformedOrOversizedManifestIsRefusedAndKeepsTheLastRelease() {
        // A negative version makes the manifest invalid, so no release is recorded; the valid one
        // served next is recorded.
        serve("-2.0", 2)
        val updater = CoviaUpdater.get(context)
        assertNull(updater.await { check() }.release)
        serve("2.0", 2)
        assertEquals(2L, updater.await { check() }.release?.code)
        // 8,000 characters of notes are allowed, but written as \u20ac escapes the manifest
        // passes 32 KiB.
        serve("3.0", 3, "\u20ac".repeat(8000))
        // The oversized manifest fails the check, but release 2 from the previous check is kept
        // and the general failure message is shown.
        val state = updater.await { check() }
        assertEquals(2L, state.release?.code)
        assertEquals("Update check failed. Check your connection and try again.", state.message)
    }

    @Test
    fun downloadIsHashedAgainstTheManifest() {
        serve("2.0", 2)
        val release = CoviaUpdater.get(context).await { check() }.release!!
        val bytes = ByteArrayOutputStream()
        // copyVerified returns the number of bytes copied, which must equal the APK's length, and
        // the copy must match the file byte for byte.
        val total = URL(release.url).openStream().use { copyVerified(it, bytes, release.hash, -1, {}, {}) }
        assertEquals(releaseApk.length(), total)
        assertTrue(bytes.toByteArray().contentEquals(releaseApk.readBytes()))
        // Reversing the hex text gives a different hash for the same bytes, so the copy must end
        // in IllegalArgumentException with the mismatch message.
        val wrong = release.hash.reversed()
        val error = assertThrows(IllegalArgumentException::class.java) {
            URL(release.url).openStream().use { copyVerified(it, null, wrong, -1, {}, {}) }
        }
        assertEquals("Update hash mismatch. Nothing was installed.", error.message)
    }

    @Test
    fun releaseFromAnotherSignerIsNeverHandedToTheInstaller() {
        serve("2.0", 2)
        // The platform parser reads this APK's package and version here but not its v1 signature
        // (Robolectric cannot open java.io.FileDescriptor without --add-opens), so the signer the
        // JDK verifies is attached to the parsed info for the path download() checks. The installed
        // app carries the same signer: only the pinned digest tells them apart.
        val signer = JarFile(releaseApk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            // JarFile checks an entry's signature only after its stream has been read to the end;
            // until then codeSigners is null.
            jar.getInputStream(entry).use { it.readBytes() }
            // The signature is the encoded first certificate in the first signer's certificate
            // path.
            Signature(entry.codeSigners!![0].signerCertPath.certificates[0].encoded)
        }
        val signing = SigningInfo(1, null, null, listOf(signer))
        val packages = shadowOf(context.packageManager)
        val archived = context.packageManager.getPackageArchiveInfo(releaseApk.path, 0)!!.apply { signingInfo = signing }
        // The path given here must match the partial file that download() parses, so that its
        // signer check sees this signer.
        packages.setPackageArchiveInfo(File(context.cacheDir, "covia-updates/update.part").path, archived)
        packages.getInternalMutablePackageInfo(UPDATE_PACKAGE).signingInfo = signing
        val updater = CoviaUpdater.get(context)
        updater.await { check() }
        val state = updater.await { download() }
        // Because the signer does not match the pinned digest, the download is not marked ready
        // and no finished update.apk is left in the cache.
        assertFalse(state.ready)
        assertEquals("Update verification failed. Nothing was installed. Try checking again.", state.message)
        val apk = File(context.cacheDir, "covia-updates/update.apk")
        assertFalse(apk.exists())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no verified APK, install starts no activity.
        updater.install(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The FileProvider authority is expected to expose covia-updates/update.apk under the
        // updates path.
        assertEquals("content://tv.covia.player.updates/updates/update.apk",
            FileProvider.getUriForFile(context, "tv.covia.player.updates", apk).toString())
    }

    companion object {
        internal val PASSWORD = "stand-in".toCharArray()
        /**
         * Files here persist between runs, so each generation step below first checks whether its
         * output already exists.
         */
        private val folder = File("target/update-host").apply { mkdirs() }
        internal val hostKeys = File(folder, "host.p12")
        internal val releaseApk = File(folder, "player-2.0-2.apk")

        /**
         * Standard error is merged into the output, so a failing tool's message becomes part of
         * the check failure.
         */
        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).directory(folder).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }

        /**
         * Keys are made once and are valid for two days; a store kept from an earlier run is
         * reused as it is.
         */
        private fun keyPair(file: File, alias: String, vararg options: String) {
            if (!file.exists()) run("keytool", "-genkeypair", "-keystore", file.name, "-storetype", "PKCS12",
                "-storepass", String(PASSWORD), "-keypass", String(PASSWORD), "-alias", alias, "-validity", "2", *options)
        }

        init {
            // The common name and the DNS subject alternative name both match the update host's
            // name, so hostname checks on the TLS connection pass.
            keyPair(hostKeys, "host", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example")
            // The APK's package, version code 2 and version name 2.0 match what the tests serve as
            // the newer release.
            if (!releaseApk.exists()) {
                keyPair(File(folder, "signer.p12"), "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Not the release signer")
                File(folder, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                    package="tv.covia.player" android:versionCode="2" android:versionName="2.0">
                    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="34" /><application /></manifest>""")
                // aapt packages only the manifest, compiled against the platform framework
                // resources.
                run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", "unsigned.apk")
                // jarsigner gives the APK the v1 JAR signature that the signer test reads back.
                run("jarsigner", "-keystore", "signer.p12", "-storepass", String(PASSWORD), "-signedjar", releaseApk.name,
                    "unsigned.apk", "signer")
            }
        }

        /**
         * This is declared after the init block, so the host key store exists when it is read. The
         * trust store holds only the host certificate, and no client keys are given.
         */
        private val clientContext: SSLContext = run {
            val keys = KeyStore.getInstance("PKCS12").apply { hostKeys.inputStream().use { load(it, PASSWORD) } }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("host", keys.getCertificate("host")) }
            val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }
        }
    }
}
