/*
 * Starts the app the way a user does, under Robolectric: the launcher's activity from its launcher
 * intent, with the provider, account sign-in and update host stand-ins running, then the steps of a
 * file (keys, TYPE <text>, WAIT <ms>, the person's ALLOW / DENY and SAY <words>), printing the screen's text and writing target/start/step-NN.png
 * after each. It is the host's part, not a test: it asserts nothing, and surefire does not pick it up.
 *
 * Run: mvn -B -o -q test-compile exec:exec@start [-Dstart.steps=<file>] [-Dstart.port=<provider port>]
 */
package net.zendalor.iptv.dev.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountTestHost
import net.zendalor.iptv.dev.hoststubs.AndroidKeyStoreProvider
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import net.zendalor.iptv.dev.update.CoviaUpdaterTest
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.updates.UpdateHostStandIn
import standin.updates.serverSslContext
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.system.exitProcess

/** A 1080p television at xhdpi (960x540 dp). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStart {
    /**
     * Screenshots land here; the folder is deleted and made again at each run, so no image from an
     * earlier run is left beside the new ones.
     */
    private val output = File("target/start")

    /**
     * Being a JUnit test lets main run it through JUnitCore under RobolectricTestRunner, with the
     * class's qualifiers and native graphics.
     */
    @Test
    fun start() {
        // start.steps must name a readable file; main sets it. Each line is trimmed, then blank
        // lines and lines starting with # are dropped. So "  # note" is skipped, while "UP # note"
        // stays a step with that whole text.
        val steps = File(System.getProperty("start.steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // start.port defaults to 8080; a value that is not a whole number makes toInt throw before
        // anything else has started.
        val provider = XtreamStandInServer(port = System.getProperty("start.port", "8080").toInt()).start()
        println("Provider stand-in at ${provider.baseUrl} (user demo, password stand-in-pass)")
        AndroidKeyStoreProvider.install()
        // standIn turns a failed start into null, so the run goes on without that host; the
        // null-safe close calls at the end allow for it.
        val account = standIn("account sign-in") { AccountTestHost.start() }
        val updates = standIn("update host") {
            UpdateHostStandIn(CoviaUpdaterTest.releaseApk, "2.0", 2, serverSslContext(CoviaUpdaterTest.hostKeys, CoviaUpdaterTest.PASSWORD),
                InetSocketAddress(InetAddress.getByName("updates.example"), 443))
        }
        // Must come before launch, so the app's HttpsURLConnection calls already use the replaced
        // default socket factory.
        trustStandIns()
        PlaybackHost.registerPassThroughDecoders()
        output.deleteRecursively()
        output.mkdirs()

        // Unlike the output folder, this storage folder is not cleared here.
        val app = AppDriver().launch(File("target/tv-storage").absoluteFile)
        println("Launched ${app.activity.javaClass.name}")
        // The launch screen is step 00, so the file's first step becomes step-01, matching index +
        // 1 below.
        app.show("00 launch", File(output, "step-00.png"))
        // The first word picks the action; a step with no space is all first word, as in
        // "DPAD_DOWN".
        steps.forEachIndexed { index, step ->
            val word = step.substringBefore(' ')
            when {
                // "WAIT 500" passes 500 to app.pass.
                word == "WAIT" -> app.pass(step.substringAfter(' ').trim().toLong())
                // The text after the first space is typed as it stands: "TYPE hello world" types
                // "hello world". Trailing spaces were already trimmed from the line.
                word == "TYPE" -> app.type(step.substringAfter(' '))
                word == "ALLOW" || word == "DENY" -> app.answerPrompt(allow = word == "ALLOW")
                // "SAY  turn it up" passes "turn it up", trimmed.
                word == "SAY" -> app.say(step.removePrefix("SAY").trim())
                // "HOLD_X" looks X up in AppDriver.KEYS. A name not in KEYS is printed, and the
                // run goes on, still taking a screenshot for that step.
                word.startsWith("HOLD_") -> AppDriver.KEYS[word.removePrefix("HOLD_")]?.let { app.hold(it) } ?: println("Unknown step: $step")
                else -> AppDriver.KEYS[word]?.let { app.press(it) } ?: println("Unknown step: $step")
            }
            // Index 0 with step "DPAD_DOWN" gives the title "01 DPAD_DOWN" and step-01.png; from
            // the hundredth step on, the number has three digits.
            app.show("%02d %s".format(index + 1, step), File(output, "step-%02d.png".format(index + 1)))
        }
        // Everything is closed in the reverse of the order it was started.
        app.close()
        updates?.close()
        account?.close()
        provider.stop()
    }

    /**
     * runCatching catches any Throwable from start, prints it with the host's name and yields
     * null.
     */
    private fun <T> standIn(name: String, start: () -> T): T? =
        runCatching(start).onFailure { println("The $name stand-in did not start: $it") }.getOrNull()
}

/** HttpsURLConnection trusts both the sign-in stand-in's and the update host's certificates. */
internal fun trustStandIns() {
    // An empty PKCS12 store; load(null, null) must run before entries can be added.
    val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    // The account host's certificate is read from the test resource named after the production
    // project reference, with the store password "standin", and kept under that same alias.
    val account = AccountEnvironment.PRODUCTION.projectReference
    KeyStore.getInstance("PKCS12").apply {
        AppDriver::class.java.getResourceAsStream("/$account.p12").use { load(it, "standin".toCharArray()) }
        // Only the certificate goes into the trust store; the private key from the p12 is not
        // copied.
        trusted.setCertificateEntry(account, getCertificate(account))
    }
    KeyStore.getInstance("PKCS12").apply {
        // The update host's key file holds its certificate under the alias "host", copied here as
        // "updates".
        CoviaUpdaterTest.hostKeys.inputStream().use { load(it, CoviaUpdaterTest.PASSWORD) }
        trusted.setCertificateEntry("updates", getCertificate("host"))
    }
    // The trust manager is built from this store alone, so the default socket factory set next
    // trusts these two certificates and no others.
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
    // The change is process-wide and applies to HttpsURLConnection objects made after this call;
    // the hostname verifier is not touched.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory,
    )
}

/** args: <steps file> [provider stand-in port, 8080]. Runs [AppStart] through JUnitCore. */
fun main(args: Array<String>) {
    // Without arguments, the login-and-play steps file under test resources is used.
    System.setProperty("start.steps", args.getOrElse(0) { "src/test/resources/start/login-and-play.steps" })
    // The port is set only when a second argument is given; otherwise start.port keeps any value
    // it already has, or AppStart uses 8080.
    args.getOrNull(1)?.let { System.setProperty("start.port", it) }
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    // System.exit ends the JVM even while server threads are still running, with status 1 when any
    // failure was reported.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
