/*
 * Starts the app the way a user does, under Robolectric: the launcher's activity from its launcher
 * intent, with the provider, account sign-in and update host stand-ins running, then the steps of a
 * file (keys, TYPE <text>, WAIT <ms>), printing the screen's text and writing target/start/step-NN.png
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
    private val output = File("target/start")
    private lateinit var activity: Activity
    private val frame by lazy { Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) }

    @Test
    fun start() {
        val steps = File(System.getProperty("start.steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val provider = XtreamStandInServer(port = System.getProperty("start.port", "8080").toInt()).start()
        println("Provider stand-in at ${provider.baseUrl} (user demo, password stand-in-pass)")
        AndroidKeyStoreProvider.install()
        val account = standIn("account sign-in") { AccountTestHost.start() }
        val updates = standIn("update host") {
            UpdateHostStandIn(CoviaUpdaterTest.releaseApk, "2.0", 2, serverSslContext(CoviaUpdaterTest.hostKeys, CoviaUpdaterTest.PASSWORD),
                InetSocketAddress(InetAddress.getByName("updates.example"), 443))
        }
        trustStandIns()
        PlaybackHost.registerPassThroughDecoders()
        output.deleteRecursively()
        output.mkdirs()

        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
        val launched = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        val intent = Intent(launcher).setPackage(null).setClassName(launched.packageName, launched.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        println("Launching ${launched.name}")
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(launched.name) as Class<Activity>, intent).setup()
        this.activity = controller.get()
        controller.windowFocusChanged(true)
        pass(300)
        show(0, "launch")
        steps.forEachIndexed { index, step ->
            val word = step.substringBefore(' ')
            when {
                word == "WAIT" -> pass(step.substringAfter(' ').trim().toLong())
                word == "TYPE" -> type(step.substringAfter(' '))
                word.startsWith("HOLD_") -> KEYS[word.removePrefix("HOLD_")]?.let { hold(it) } ?: println("Unknown step: $step")
                else -> KEYS[word]?.let { press(it) } ?: println("Unknown step: $step")
            }
            pass(100)
            show(index + 1, step)
        }
        controller.pause().stop().destroy()
        updates?.close()
        account?.close()
        provider.stop()
    }

    private fun <T> standIn(name: String, start: () -> T): T? =
        runCatching(start).onFailure { println("The $name stand-in did not start: $it") }.getOrNull()

    /** HttpsURLConnection trusts both the sign-in stand-in's and the update host's certificates. */
    private fun trustStandIns() {
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val account = AccountEnvironment.PRODUCTION.projectReference
        KeyStore.getInstance("PKCS12").apply {
            AppStart::class.java.getResourceAsStream("/$account.p12").use { load(it, "standin".toCharArray()) }
            trusted.setCertificateEntry(account, getCertificate(account))
        }
        KeyStore.getInstance("PKCS12").apply {
            CoviaUpdaterTest.hostKeys.inputStream().use { load(it, CoviaUpdaterTest.PASSWORD) }
            trusted.setCertificateEntry("updates", getCertificate("host"))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory,
        )
    }

    /**
     * Lets [ms] pass on the main looper's clock in 10 ms steps, and as much real time for the stand-ins.
     * Each step draws the windows, as a display's frames would (Robolectric draws none itself), into a
     * one-pixel canvas: Compose lays out changed content when it draws.
     */
    private fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { it.draw(frame) }
            Thread.sleep(10)
        }
    }

    private fun send(code: Int, action: Int, downTime: Long, repeat: Int = 0, flags: Int = 0) {
        val event = KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            flags or KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD)
        InstrumentationRegistry.getInstrumentation().uiAutomation.injectInputEvent(event, true)
    }

    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        send(code, KeyEvent.ACTION_DOWN, down)
        pass(50)
        send(code, KeyEvent.ACTION_UP, down)
    }

    /** A remote's long press: repeats after the repeat timeout, flagged long at the long-press timeout, released after a second. */
    private fun hold(code: Int) {
        val down = SystemClock.uptimeMillis()
        send(code, KeyEvent.ACTION_DOWN, down)
        pass(ViewConfiguration.getKeyRepeatTimeout().toLong())
        var repeat = 0
        var flagged = false
        while (SystemClock.uptimeMillis() - down < 1000) {
            val long = !flagged && SystemClock.uptimeMillis() - down >= ViewConfiguration.getLongPressTimeout()
            flagged = flagged || long
            send(code, KeyEvent.ACTION_DOWN, down, ++repeat, if (long) KeyEvent.FLAG_LONG_PRESS else 0)
            pass(ViewConfiguration.getKeyRepeatDelay().toLong())
        }
        send(code, KeyEvent.ACTION_UP, down)
    }

    /** Text into the focused field, as the keyboard commits it. */
    private fun type(text: String) {
        val field = composeRoots().flatMap { nodes(it) }.firstOrNull {
            it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.InsertTextAtCursor) != null
        }
        if (field == null) println("TYPE: no focused text field") else field.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(text))
    }

    private fun composeRoots(): List<ViewRootForTest> {
        fun find(view: View): List<ViewRootForTest> = when {
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup && view.isShown -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return WindowManagerGlobal.getInstance().windowViews.flatMap(::find)
    }

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /** Prints the text of the visible nodes in tree order (">" marks the focused one) and writes the screen's PNG. */
    private fun show(number: Int, step: String) {
        println("--- ${"%02d".format(number)} $step")
        composeRoots().forEach { root ->
            fun print(node: SemanticsNode, focused: Boolean) {
                val bounds = node.boundsInRoot
                if (bounds.width <= 0f || bounds.height <= 0f) return
                val mark = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
                texts.filter { it.isNotBlank() }.forEach { println((if (mark) "> " else "  ") + it) }
                node.children.forEach { print(it, mark) }
            }
            print(root.semanticsOwner.unmergedRootSemanticsNode, false)
        }
        val file = File(output, "step-%02d.png".format(number))
        runCatching {
            // The screenshot of every window needs Java 21 in this Robolectric; the activity's own window is drawn otherwise.
            val bitmap = runCatching { InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot() }.getOrNull() ?: decorBitmap()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("No PNG for this step: $it") }
    }

    private fun decorBitmap(): Bitmap {
        val decor = activity.window.decorView
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "MENU" to KeyEvent.KEYCODE_MENU,
            "CHANNEL_UP" to KeyEvent.KEYCODE_CHANNEL_UP,
            "CHANNEL_DOWN" to KeyEvent.KEYCODE_CHANNEL_DOWN,
        )
    }
}

/** args: <steps file> [provider stand-in port, 8080]. Runs [AppStart] through JUnitCore. */
fun main(args: Array<String>) {
    System.setProperty("start.steps", args.getOrElse(0) { "src/test/resources/start/login-and-play.steps" })
    args.getOrNull(1)?.let { System.setProperty("start.port", it) }
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
