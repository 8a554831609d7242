/*
 * The host side of playback under Robolectric: pass-through decoders registered as a device
 * would provide them, a loopback HTTP server that records requests and serves the provider stand-in's
 * short stream, and a loop that lets the main looper and the player's clock run until a condition holds.
 */
package net.zendalor.iptv.dev.player

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

object PlaybackHost {
    /** Registers an H.264 decoder that hands each input buffer on unchanged. */
    fun registerPassThroughDecoders() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val profile = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel62
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.decoder")
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(arrayOf(profile))
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(
            "host.avc.decoder",
            ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) },
        )
    }

    /**
     * True once each player has reported the ready state after this call. A listener is used
     * because a one-second stream may already have ended when a later check looks.
     */
    fun becameReady(vararg players: Player): () -> Boolean {
        val ready = players.map { player ->
            val seen = java.util.concurrent.atomic.AtomicBoolean()
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) seen.set(true)
                }
            })
            seen
        }
        return { ready.all { it.get() } }
    }

    /** Idles the main looper in 10 ms steps of the shadow clock until [condition] holds. */
    fun runUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "condition not reached" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(1)
        }
    }
}

/** Serves the test stream at any path under /live/ while [available]; answers 404 otherwise. */
class StreamServer : AutoCloseable {
    private val stream = java.io.File(XtreamStandInServer.DEFAULT_MEDIA).readBytes()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile var available = true
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            if (available && path.startsWith("/live/")) {
                exchange.responseHeaders.add("Content-Type", "video/mp2t")
                exchange.sendResponseHeaders(200, stream.size.toLong())
                exchange.responseBody.use { it.write(stream) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
