/*
 * Turns the Media3 player's currently selected video and audio tracks into a diagnostics snapshot
 * of display strings, and draws label/value rows in a styled card. readLiveStreamDiagnostics
 * gathers the selected formats through selectedPlaybackFormats and picks one video and one audio
 * format. It then runs each numeric property through the nullable extension formatters, which all
 * fall back to "Not reported". The same resolution, codec and channel strings feed
 * buildCompactStreamSummary, which shortens them into one dot-separated line, or null when nothing
 * is known. The compact helpers match exact label strings, so any change to a formatter's output
 * must be mirrored there.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.AxisChannel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Draws the title, then one row per pair; the label takes weight 1f, so the value keeps its
 * natural width at the row's end and is held to a single line. With an empty list only the title
 * and its spacer appear.
 */
@Composable
internal fun StreamDetailsCard(
    title: String,
    rows: List<Pair<String, String>>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(
                AxisColors.surface.copy(alpha = 0.72f),
                RoundedCornerShape(11.dp)
            )
            .border(1.dp, AxisColors.divider, RoundedCornerShape(11.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = AxisColors.blueSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
        Spacer(modifier = Modifier.height(7.dp))
        rows.forEachIndexed { index, (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    color = AxisColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = value,
                    color = AxisColors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                    maxLines = 1
                )
            }
            // Puts a gap only between rows, so no trailing space follows the last one.
            if (index != rows.lastIndex) {
                Spacer(modifier = Modifier.height(5.dp))
            }
        }
    }
}

internal fun readLiveStreamDiagnostics(
    player: Player,
    channel: AxisChannel
): LiveStreamDiagnosticsSnapshot {
    val videoFormats = selectedPlaybackFormats(player, C.TRACK_TYPE_VIDEO)
    val audioFormats = selectedPlaybackFormats(player, C.TRACK_TYPE_AUDIO)
    val videoSize = player.videoSize
    // Prefer the selected video track whose size matches what the player is rendering.
    val selectedVideoFormat = videoFormats.firstOrNull { format ->
        videoSize.width > 0 &&
            videoSize.height > 0 &&
            format.width == videoSize.width &&
            format.height == videoSize.height
    } ?: videoFormats.firstOrNull()
    val selectedAudioFormat = audioFormats.firstOrNull()

    // Prefers the rendered size and falls back to the chosen format's size; values that aren't
    // positive, such as Format.NO_VALUE, count as unknown, and resolution then reads "Not
    // reported".
    val width = videoSize.width.takeIf { it > 0 } ?: selectedVideoFormat?.width?.takeIf { it > 0 }
    val height = videoSize.height.takeIf { it > 0 } ?: selectedVideoFormat?.height?.takeIf { it > 0 }
    // READY is split by isPlaying, so a player that is paused while ready shows READY rather than
    // PLAYING; any state not listed shows IDLE.
    val playbackStateLabel = when (player.playbackState) {
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> if (player.isPlaying) "PLAYING" else "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "IDLE"
    }
    val resolution = if (width != null && height != null) "$width x $height" else "Not reported"
    val videoCodec = friendlyLiveCodec(selectedVideoFormat, true)
    val audioCodec = friendlyLiveCodec(selectedAudioFormat, false)
    val audioChannels = selectedAudioFormat?.channelCount.formatLiveAudioChannels()
    // The boolean is true in STATE_READY whether or not playback is running.
    return LiveStreamDiagnosticsSnapshot(
        channel.displayName,
        playbackStateLabel,
        player.playbackState == Player.STATE_READY,
        resolution,
        selectedVideoFormat?.frameRate.formatLiveFrameRate(),
        videoCodec,
        selectedVideoFormat?.averageBitrate.formatLiveBitrate(),
        audioCodec,
        audioChannels,
        selectedAudioFormat?.sampleRate.formatLiveSampleRate(),
        selectedAudioFormat?.averageBitrate.formatLiveBitrate(),
        buildCompactStreamSummary(
            width = width,
            height = height,
            videoCodec = videoCodec,
            audioCodec = audioCodec,
            audioChannels = audioChannels
        )
    )
}

/**
 * Keeps every selected track from every group of the requested type, in group order, so several
 * groups can contribute; the list is empty when nothing of that type is selected.
 */
private fun selectedPlaybackFormats(player: Player, trackType: Int): List<Format> {
    return buildList {
        player.currentTracks.groups.forEach { group ->
            if (group.type != trackType) return@forEach
            for (trackIndex in 0 until group.length) {
                if (group.isTrackSelected(trackIndex)) {
                    add(group.getTrackFormat(trackIndex))
                }
            }
        }
    }
}

private fun buildCompactStreamSummary(
    width: Int?,
    height: Int?,
    videoCodec: String,
    audioCodec: String,
    audioChannels: String
): String? {
    // If resolution, video and audio all yield null, the whole summary is null rather than an
    // empty string.
    val parts = buildList {
        compactResolutionLabel(width, height)?.let { add(it) }
        compactVideoCodecLabel(videoCodec)?.let { add(it) }
        compactAudioLabel(audioCodec, audioChannels)?.let { add(it) }
    }.takeIf { it.isNotEmpty() } ?: return null
    return parts.joinToString("  •  ")
}

private fun compactResolutionLabel(width: Int?, height: Int?): String? {
    if (width == null || height == null) return null
    return when {
        // 4K needs both dimensions: 3840×2160 gives "4K UHD", but 3840×1600 falls through to "1080
        // HD". 1280×720 gives "720 HD", and 640×360 gives "640×360".
        width >= 3800 && height >= 2100 -> "4K UHD"
        height >= 1080 -> "1080 HD"
        height >= 720 -> "720 HD"
        else -> "${width}×${height}"
    }
}

/**
 * The placeholder labels map to null so the summary leaves the video codec out.
 */
private fun compactVideoCodecLabel(codec: String): String? = when (codec) {
    "H.264 / AVC" -> "AVC"
    "H.265 / HEVC" -> "HEVC"
    "Not reported", "Video" -> null
    else -> codec
}

private fun compactAudioLabel(codec: String, channels: String): String? {
    val codecLabel = when (codec) {
        "Dolby Digital Plus / Atmos" -> "Atmos"
        "Dolby Digital Plus" -> "DD+"
        "Dolby Digital" -> "DD"
        "Not reported", "Audio" -> null
        else -> codec
    } ?: return null

    // Atmos carries no channel suffix. Otherwise "Dolby Digital" with "5.1 (6 ch)" gives "DD 5.1",
    // and Mono or "3 ch" leave the codec label alone.
    if (codecLabel == "Atmos") return codecLabel
    val channelCode = when {
        channels.startsWith("5.1") -> "5.1"
        channels.startsWith("7.1") -> "7.1"
        channels == "Stereo" -> "2.0"
        else -> null
    }
    return if (channelCode == null) codecLabel else "$codecLabel $channelCode"
}

private fun Float?.formatLiveFrameRate(): String {
    // The negated comparison also rejects NaN, which fails every comparison.
    if (this == null || !(this > 0f)) return "Not reported"
    val rounded = round(this)
    // Rates within 0.01 of a whole number print as integers: 25.004 gives "25 fps", while 29.97
    // gives "29.97 fps". Locale.US keeps the decimal point whatever the device locale.
    return if (abs(this - rounded) < 0.01f) {
        "${rounded.toInt()} fps"
    } else {
        String.format(Locale.US, "%.2f fps", this)
    }
}

private fun Int?.formatLiveBitrate(): String {
    if (this == null || this <= 0) return "Not reported"
    // 4_500_000 gives "4.5 Mbps". Lower rates use integer division, so 128_999 gives "128 kbps".
    return if (this >= 1_000_000) {
        String.format(Locale.US, "%.1f Mbps", this / 1_000_000.0)
    } else {
        "${this / 1_000} kbps"
    }
}

private fun Int?.formatLiveAudioChannels(): String {
    if (this == null || this == Format.NO_VALUE || this == 0) return "Not reported"
    return when (this) {
        1 -> "Mono"
        2 -> "Stereo"
        // Six and eight channels are labelled as 5.1 and 7.1, the prefixes compactAudioLabel looks
        // for.
        6 -> "5.1 (6 ch)"
        8 -> "7.1 (8 ch)"
        else -> "$this ch"
    }
}

private fun Int?.formatLiveSampleRate(): String {
    if (this == null || this <= 0) return "Not reported"
    // Whole kilohertz print without decimals: 48_000 gives "48 kHz", while 44_100 gives "44.1
    // kHz".
    return if (this % 1_000 == 0) {
        "${this / 1_000} kHz"
    } else {
        String.format(Locale.US, "%.1f kHz", this / 1_000.0)
    }
}
