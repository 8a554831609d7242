/*
 * Shows a plain spinner view first, and only after the first window frame and focus allow it
 * builds the player controller and the Compose interface with setContent. A PlaybackStopBoundary
 * runs through the lifecycle: onStart starts a session and resumes players, onStop stops it and
 * pauses them, and onDestroy closes it and releases everything. Compose callbacks get the current
 * playback session along with every tune, retry, volume or audio-owner action. The multi-view
 * player pool is Compose state. It is created lazily from a UI callback and torn down only through
 * releaseMultiViewPlayers. Exiting pauses both kinds of player and then hands over to the home
 * launcher.
 */
package net.zendalor.iptv.dev

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.player.AppExitController
import net.zendalor.iptv.dev.player.AxisMultiViewPlayerPool
import net.zendalor.iptv.dev.player.AxisPlayerController
import net.zendalor.iptv.dev.player.PlaybackStopBoundary
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore
import net.zendalor.iptv.dev.ui.AxisIptvRoot
import net.zendalor.iptv.dev.ui.HoldBackHost
import net.zendalor.iptv.dev.ui.bindWindow
import net.zendalor.iptv.dev.ui.createPlayerViewBindings
import net.zendalor.iptv.dev.ui.LocalPlayerViewBindings
import net.zendalor.iptv.dev.update.CoviaUpdater
import net.zendalor.iptv.dev.update.UpdateHost

class MainActivity : ComponentActivity() {
    private var playerController: AxisPlayerController? = null
    /**
     * Shared by the startup view's draw hook and startContentIfReady, and together they decide
     * when content may be built.
     */
    internal val firstWindowFrame = FirstWindowFrame()
    private val playbackBoundary = PlaybackStopBoundary()
    private val playerViewBindings = createPlayerViewBindings()
    /**
     * Held in mutableStateOf so the setContent block recomposes when a pool is created or cleared;
     * null means no multi-view players exist.
     */
    private var multiViewPlayerPool by mutableStateOf<AxisMultiViewPlayerPool?>(null)
    /**
     * stopPlayback reaches both players through nullable references, so exiting works before
     * content has started as well as after.
     */
    private val appExit =
        AppExitController(
            boundary = playbackBoundary,
            stopPlayers = {
                playerController?.pause()
                multiViewPlayerPool?.pause()
            },
            leave = ::leaveForLauncher,
        )

    /**
     * Sends a HOME intent in a new task, then always finishes and removes this task.
     */
    internal fun leaveForLauncher() {
        try {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            // No launcher to hand over to; the task is still finished below.
        } finally {
            // Finish the task whether or not the launcher intent resolved.
            finishAndRemoveTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After each draw, if recordDraw returns true, a startup attempt is posted so it runs
        // after the current draw pass rather than inside it.
        val startupView =
            object : FrameLayout(this) {
                override fun dispatchDraw(canvas: Canvas) {
                    super.dispatchDraw(canvas)
                    if (firstWindowFrame.recordDraw()) {
                        post { startContentIfReady() }
                    }
                }
            }
        startupView.apply {
            // Lets the window give focus to the startup view before any Compose content exists.
            isFocusableInTouchMode = true
            setBackgroundColor(getColor(R.color.axis_background))
            addView(
                ProgressBar(context),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
        }
        setContentView(startupView)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Try to start content once focus arrives if it hasn't been started yet.
        if (hasFocus && playerController == null) {
            // The null check stops these retries once a controller exists. Posting defers the
            // attempt until the focus callback has returned.
            window.decorView.post { startContentIfReady() }
        }
    }

    /**
     * Reached from both the first-draw hook and focus changes. It builds content only when
     * takeIfReady accepts two inputs: the activity is alive with a current session, and the window
     * has focus.
     */
    internal fun startContentIfReady() {
        if (
            !firstWindowFrame.takeIfReady(
                !isFinishing &&
                    !isDestroyed &&
                    playbackBoundary.sessions.value.isCurrent(),
                hasWindowFocus(),
            )
        ) {
            return
        }
        val controller = AxisPlayerController(this)
        // Assigned before setContent so the focus callback stops retrying and onStart, onStop and
        // onDestroy can reach the controller.
        playerController = controller

        val settingsRepository = SettingsRepository(applicationContext)
        val credentialStore = SecureCredentialStore(applicationContext)
        val provider = XtreamLiveTvProvider()
        setContent {
            // Collected as state, so callbacks rebuilt on recomposition always carry the latest
            // session.
            val playbackSession by playbackBoundary.sessions.collectAsState()
            // This snapshot is captured by the release, tune and audio callbacks. It lets
            // releaseMultiViewPlayers ignore a pool that has already been replaced or cleared.
            val multiViewPool = multiViewPlayerPool
            CompositionLocalProvider(LocalPlayerViewBindings provides playerViewBindings) {
                HoldBackHost(
                    onAccess = {
                        it.bindWindow(
                            window = window,
                            windowToken = it.mainWindowKey,
                        )
                    },
                    content = {
                        UpdateHost {
                            AxisIptvRoot(
                                player = controller.player,
                                playbackSession = playbackSession,
                                settingsRepository = settingsRepository,
                                credentialStore = credentialStore,
                                provider = provider,
                                onTunePlayer = { streamId, httpsOnly ->
                                    controller.tune(streamId, httpsOnly, playbackSession)
                                },
                                onRetryPlayer = { controller.retry(playbackSession) },
                                multiViewPlayers = multiViewPool?.players.orEmpty(),
                                onOpenMultiViewPlayers = {
                                    playbackSession.run {
                                        // Creates the pool only when none exists, so repeated
                                        // calls while a pool is installed do nothing.
                                        if (multiViewPlayerPool == null) {
                                            multiViewPlayerPool = AxisMultiViewPlayerPool(this@MainActivity)
                                        }
                                    }
                                },
                                onDisposeMultiViewPlayers = {
                                    releaseMultiViewPlayers(multiViewPool)
                                },
                                onTuneMultiViewPlayer = { playerIndex, streamId, httpsOnly ->
                                    multiViewPool?.tune(playerIndex, streamId, httpsOnly, playbackSession)
                                },
                                onStopMultiViewPlayers = {
                                    playbackSession.run { releaseMultiViewPlayers(multiViewPool) }
                                },
                                onSetPrimaryPlayerVolume = { volume ->
                                    playbackSession.run { controller.setVolume(volume) }
                                },
                                onSetMultiViewAudioOwner = { playerIndex ->
                                    playbackSession.run { multiViewPool?.setAudioOwner(playerIndex) }
                                },
                                onRestartAfterRestore = ::recreate,
                                onExit = appExit::exit,
                            )
                        }
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // start returns a session. The updater and both players resume only if that session is
        // still current.
        val currentSession = playbackBoundary.start()
        if (currentSession.isCurrent()) {
            CoviaUpdater.get(this).startForeground()
            playerController?.resume()
            multiViewPlayerPool?.resume(currentSession)
        }
    }

    override fun onResume() {
        super.onResume()
        CoviaUpdater.get(this).onActivityResumed()
    }

    override fun onStop() {
        // The boundary is stopped before the players pause and before super.onStop runs.
        playbackBoundary.stop()
        CoviaUpdater.get(this).stopForeground()
        // Only a display that is no longer interactive counts as turned off.
        val displayTurnedOff = getSystemService(PowerManager::class.java)?.isInteractive == false
        playerController?.pause(displayTurnedOff)
        multiViewPlayerPool?.pause(displayTurnedOff)
        super.onStop()
    }

    /**
     * Returns early for null or for a pool other than the installed one, so a second release of
     * the same pool does nothing. The state is cleared first, so recomposition drops those
     * players. The finally block releases the pool even if stopping or unbinding throws.
     */
    private fun releaseMultiViewPlayers(pool: AxisMultiViewPlayerPool?) {
        if (pool == null || multiViewPlayerPool !== pool) return
        multiViewPlayerPool = null
        try {
            pool.stopAll()
            pool.players.forEach(playerViewBindings::releasePlayer)
        } finally {
            pool.release()
        }
    }

    override fun onDestroy() {
        // The boundary is closed first. The nested finally means the pool, the controller and
        // super.onDestroy are still released even if closing the bindings throws.
        playbackBoundary.close()
        try {
            playerViewBindings.close()
        } finally {
            releaseMultiViewPlayers(multiViewPlayerPool)
            playerController?.release()
            super.onDestroy()
        }
    }
}
