/*
 * Turns a Media3 player's current state and selected tracks into a diagnostics snapshot of display
 * strings, and holds helpers for the settings screen. readPlaybackDiagnostics collects the
 * selected video and audio formats through selectedFormats. It then passes each value through a
 * formatter that returns "Not reported" for a missing or non-positive input. The other helpers
 * format a provider expiry timestamp, keep a focused settings row scrolled into view, and merge
 * reordered visible categories back into the full category order.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.zendalor.iptv.dev.model.AxisChannel

internal fun readPlaybackDiagnostics(
    player: Player,
    channel: AxisChannel,
    axisLocalStreams: Int
): PlaybackDiagnosticsSnapshot {
    val selectedVideoFormats = selectedFormats(player, C.TRACK_TYPE_VIDEO)
    val selectedAudioFormats = selectedFormats(player, C.TRACK_TYPE_AUDIO)
    val videoSize = player.videoSize
    // When more than one video format is selected, prefer the one whose dimensions equal the
    // rendered size. If the size is unknown (0 x 0) or nothing matches, fall back to the first
    // selected format.
    val video = selectedVideoFormats.firstOrNull { format ->
        videoSize.width > 0 &&
            videoSize.height > 0 &&
            format.width == videoSize.width &&
            format.height == videoSize.height
    } ?: selectedVideoFormats.firstOrNull()
    val audio = selectedAudioFormats.firstOrNull()
    // The player's reported size wins, and the format's dimensions are used only when the player
    // reports zero.
    val width = videoSize.width.takeIf { it > 0 } ?: video?.width?.takeIf { it > 0 }
    val height = videoSize.height.takeIf { it > 0 } ?: video?.height?.takeIf { it > 0 }
    val playbackState = when (player.playbackState) {
        Player.STATE_BUFFERING -> "BUFFERING"
        // Splitting READY by isPlaying lets a paused but ready player show "READY" instead of
        // "PLAYING".
        Player.STATE_READY -> if (player.isPlaying) "PLAYING" else "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "IDLE"
    }

    return PlaybackDiagnosticsSnapshot(
        channelName = channel.displayName,
        playbackState = playbackState,
        playbackHealthy = player.playbackState == Player.STATE_READY,
        axisLocalStreams = axisLocalStreams,
        resolution = if (width != null && height != null) "$width x $height" else "Not reported",
        frameRate = formatFrameRate(video?.frameRate),
        videoCodec = friendlyCodec(video, video = true),
        videoBitrate = formatBitrate(video?.averageBitrate),
        audioCodec = friendlyCodec(audio, video = false),
        audioChannels = formatAudioChannels(audio?.channelCount),
        audioSampleRate = formatSampleRate(audio?.sampleRate),
        audioBitrate = formatBitrate(audio?.averageBitrate)
    )
}

private fun selectedFormats(player: Player, trackType: Int): List<Format> {
    val formats = mutableListOf<Format>()
    player.currentTracks.groups.forEach { group ->
        if (group.type != trackType) return@forEach
        // Only selected tracks are kept, taken from every group of the requested type, so the list
        // follows group order.
        for (index in 0 until group.length) {
            if (group.isTrackSelected(index)) {
                formats += group.getTrackFormat(index)
            }
        }
    }
    return formats
}

private fun formatFrameRate(frameRate: Float?): String {
    val fps = frameRate?.takeIf { it > 0f } ?: return "Not reported"
    val rounded = kotlin.math.round(fps)
    // Values within 0.01 of a whole number print as integers: 25.004 gives "25 fps", while 29.97
    // is 0.03 from 30 and gives "29.97 fps".
    return if (kotlin.math.abs(fps - rounded) < 0.01f) {
        "${rounded.toInt()} fps"
    } else {
        String.format(Locale.US, "%.2f fps", fps)
    }
}

private fun formatBitrate(bitrate: Int?): String {
    val bitsPerSecond = bitrate?.takeIf { it > 0 } ?: return "Not reported"
    // For example, 4_500_000 gives "4.5 Mbps" and 128_000 gives "128 kbps". Integer division
    // truncates, so 999_999 gives "999 kbps".
    return if (bitsPerSecond >= 1_000_000) {
        String.format(Locale.US, "%.1f Mbps", bitsPerSecond / 1_000_000.0)
    } else {
        "${bitsPerSecond / 1_000} kbps"
    }
}

private fun formatAudioChannels(channelCount: Int?): String {
    return when (channelCount) {
        // -1 is Media3's Format.NO_VALUE, so it is treated the same as null and 0.
        null, 0, -1 -> "Not reported"
        1 -> "Mono"
        2 -> "Stereo"
        6 -> "5.1 (6 ch)"
        8 -> "7.1 (8 ch)"
        else -> "$channelCount ch"
    }
}

private fun formatSampleRate(sampleRate: Int?): String {
    val hz = sampleRate?.takeIf { it > 0 } ?: return "Not reported"
    // Whole kilohertz print without a decimal: 48000 gives "48 kHz", while 44100 gives "44.1 kHz".
    return if (hz % 1_000 == 0) "${hz / 1_000} kHz" else String.format(Locale.US, "%.1f kHz", hz / 1_000.0)
}

private fun friendlyCodec(format: Format?, video: Boolean): String {
    if (format == null) return "Not reported"
    // The MIME type is lowercased so a mixed-case value still matches. Unknown types fall back to
    // the codecs string, then to the uppercased MIME subtype ("video/mp4v-es" gives "MP4V-ES"),
    // and then to a generic label.
    return when (format.sampleMimeType?.lowercase(Locale.US)) {
        "video/avc" -> "H.264 / AVC"
        MimeTypes.VIDEO_H265 -> "H.265 / HEVC"
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_AC3 -> "Dolby Digital"
        MimeTypes.AUDIO_E_AC3 -> "Dolby Digital Plus"
        MimeTypes.AUDIO_E_AC3_JOC -> "Dolby Digital Plus / Atmos"
        MimeTypes.AUDIO_VORBIS -> "Vorbis"
        MimeTypes.AUDIO_OPUS -> "Opus"
        else -> format.codecs?.takeIf { it.isNotBlank() }
            ?: format.sampleMimeType?.substringAfter('/')?.uppercase(Locale.US)
            ?: if (video) "Video" else "Audio"
    }
}

internal fun formatProviderExpiration(expDateEpochSeconds: Long?): String? {
    // Null or non-positive input returns null so the caller can omit the line. Seconds are scaled
    // to milliseconds for Date, and runCatching turns any formatting failure into null as well.
    if (expDateEpochSeconds == null || expDateEpochSeconds <= 0L) return null
    return runCatching {
        val formatter = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        formatter.format(Date(expDateEpochSeconds * 1000L))
    }.getOrNull()
}

@Composable
internal fun Modifier.keepSettingsRowVisible(focused: Boolean): Modifier {
    // The requester is remembered so the same instance is attached by the modifier and used by the
    // effect. The effect restarts whenever focused changes and scrolls only when the row gains
    // focus.
    val bringRowIntoView = remember { BringIntoViewRequester() }
    LaunchedEffect(focused) {
        if (focused) bringRowIntoView.bringIntoView()
    }
    return bringIntoViewRequester(bringRowIntoView)
}

/** Merges the reordered visible categories back into the full order, keeping hidden categories in their slots. */
internal fun mergeVisibleCategoryOrder(
    fullOrder: List<String>,
    hiddenCategories: Set<String>,
    reorderedVisible: List<String>
): List<String> {
    // Each non-hidden slot in fullOrder takes the next reordered id, while hidden ids stay in
    // place. For example, full [A,B,C] with hidden {B} and reordered [C,A] gives [C,B,A]. If the
    // reordered list runs out, the remaining visible slots keep their original ids.
    val visibleIter = reorderedVisible.iterator()
    return fullOrder.map { id -> if (id !in hiddenCategories && visibleIter.hasNext()) visibleIter.next() else id }
}
