/*
 * Builds the player's quick-guide strip from a channel's EPG snapshot: the current and next
 * programme titles, the current time range, a progress bar, a logo tile, and readable codec names
 * from Media3 track formats. quickGuideCurrentProgram is the shared base. The now-title, now-time
 * and next-programme helpers all call it, so they agree on which programme is airing. Timestamps
 * are epoch seconds, compared with a caller-supplied nowSeconds rather than the clock.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Format
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

fun quickGuideNowTitle(
    channel: AxisChannel,
    snapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
): String {
    val current = quickGuideCurrentProgram(snapshot, nowSeconds)
    // The title falls back in order: the current programme's title if non-blank, then the
    // channel's nowTitle, then "Live TV" when that is blank too.
    return current?.title?.takeIf { it.isNotBlank() } ?: channel.nowTitle.ifBlank { "Live TV" }
}

// Maps a track's MIME type to a readable codec name, falling back to the codecs string or the MIME subtype.
internal fun friendlyLiveCodec(
    format: Format?,
    video: Boolean,
): String {
    if (format == null) return "Not reported"
    // The MIME type is lowercased so matching ignores case. A null MIME type matches no branch and
    // falls through to the codecs string.
    when (format.sampleMimeType?.lowercase(Locale.US)) {
        "audio/eac3-joc" -> return "Dolby Digital Plus / Atmos"
        "video/dolby-vision" -> return "Dolby Vision"
        "video/av01" -> return "AV1"
        "video/hevc" -> return "H.265 / HEVC"
        "audio/vorbis" -> return "Vorbis"
        "audio/mp4a-latm" -> return "AAC"
        "audio/ac3" -> return "Dolby Digital"
        "video/avc" -> return "H.264 / AVC"
        "audio/eac3" -> return "Dolby Digital Plus"
        "audio/mpeg" -> return "MP3"
        "audio/opus" -> return "Opus"
        "video/x-vnd.on2.vp9" -> return "VP9"
    }
    format.codecs?.takeIf { it.isNotBlank() }?.let { return it }
    // For example, an unmatched "audio/flac" with no codecs string yields "FLAC".
    format.sampleMimeType?.substringAfter('/')?.uppercase(Locale.US)?.let { return it }
    return if (video) "Video" else "Audio"
}

@Composable
internal fun ChannelIdentityTile(
    channel: AxisChannel,
    allowLogoNetwork: Boolean,
) {
    // The background and the border share one shape so the outline follows the rounded corners.
    val tileShape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .size(54.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(AxisColors.surfaceFocused, AxisColors.surface),
                ),
                shape = tileShape,
            )
            .border(1.dp, AxisColors.blueMuted.copy(alpha = 0.85f), tileShape)
            .padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When no logo is shown, the fallback draws a monogram built from the display name.
        RemoteChannelLogo(
            url = channel.logoUrl,
            contentDescription = "${channel.displayName} logo",
            modifier = Modifier.fillMaxSize(),
            allowNetwork = allowLogoNetwork,
            fallback = {
                Text(
                    text = channelMonogram(channel.displayName),
                    color = AxisColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisDisplayFontFamily,
                    maxLines = 1,
                )
            },
        )
    }
}

@Composable
internal fun ProgramProgress(
    epgSnapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
) {
    val progress = currentProgramProgress(epgSnapshot, nowSeconds)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(AxisColors.divider, RoundedCornerShape(99.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Zero or negative progress draws no fill, leaving only the divider-coloured track.
        if (progress > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .background(AxisColors.electricBlue, RoundedCornerShape(99.dp)),
            )
        }
    }
}

internal fun quickGuideCurrentProgram(
    snapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
): ProviderEpgProgram? {
    val programs = snapshot?.programs.orEmpty()
    // The first pass checks timestamps, with start inclusive and stop exclusive. With now=1000, a
    // programme running 900–1000 does not match, but one running 1000–1100 does.
    return programs.firstOrNull { program ->
        val start = program.startTimestamp
        val stop = program.stopTimestamp
        start != null && stop != null && nowSeconds >= start && nowSeconds < stop
    } ?: programs.firstOrNull { program ->
        val stop = program.stopTimestamp
        // The second pass trusts the provider's nowPlaying flag, but only if stop is missing or
        // still in the future.
        program.nowPlaying && (stop == null || stop > nowSeconds)
    }
}

private fun quickGuideNextProgram(
    snapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
): ProviderEpgProgram? {
    // The next programme must start at or after the current stop. If there is no current programme
    // or no stop time, nowSeconds is used instead. Example: the current programme ends at 1800, so
    // the earliest programme starting at 1800 or later is chosen.
    val currentStop = quickGuideCurrentProgram(snapshot, nowSeconds)?.stopTimestamp ?: nowSeconds
    // Programmes without a start time are filtered out. The result is null when none remain.
    return snapshot?.programs.orEmpty()
        .filter { program -> program.startTimestamp != null && program.startTimestamp >= currentStop }
        .minByOrNull { program -> program.startTimestamp ?: Long.MAX_VALUE }
}

internal fun quickGuideNowTime(
    snapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
): String {
    // "Live" is shown when no programme is airing.
    val current = quickGuideCurrentProgram(snapshot, nowSeconds) ?: return "Live"
    return formatQuickGuideProgramRange(current)
}

internal fun quickGuideNextTitle(
    snapshot: ChannelEpgSnapshot?,
    nowSeconds: Long,
): String {
    val next = quickGuideNextProgram(snapshot, nowSeconds)
    // An em dash is the placeholder when there is no next programme or its title is blank.
    return next?.title?.takeIf { it.isNotBlank() } ?: "\u2014"
}

private fun formatQuickGuideProgramRange(program: ProviderEpgProgram): String {
    val start = program.startTimestamp ?: return "Live"
    val stop = program.stopTimestamp
    // The 12-hour pattern follows the device locale and default time zone. A new formatter is
    // created on each call.
    val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
    // Epoch seconds are multiplied by 1000 because Date takes milliseconds.
    val startText = formatter.format(Date(start * 1000L))
    val stopText = stop?.let { formatter.format(Date(it * 1000L)) }
    // The result is a "start – stop" range with an en dash, or only the start time when stop is
    // unknown.
    return if (stopText != null) "$startText \u2013 $stopText" else startText
}
