package net.zendalor.iptv.dev.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

internal fun epgNowTitle(channel: AxisChannel, snapshot: ChannelEpgSnapshot?): String? =
    snapshot?.current?.title?.takeIf { it.isNotBlank() } ?: channel.nowTitle

internal fun epgNextTitle(channel: AxisChannel, snapshot: ChannelEpgSnapshot?): String? =
    snapshot?.next?.title?.takeIf { it.isNotBlank() } ?: channel.nextTitle

/**
 * The snapshot's text wins whenever it is non-blank; otherwise the channel's own field is used. A
 * current program without a start yields "Live", which is never blank, so that case never falls
 * back to nowTime.
 */
internal fun epgNowTime(channel: AxisChannel, snapshot: ChannelEpgSnapshot?): String? =
    snapshot?.current
        ?.formatProgramRange()
        ?.takeIf { it.isNotBlank() }
        ?: channel.nowTime

/**
 * Timestamps are multiplied by 1,000 for Date's milliseconds and printed as 12-hour time in the
 * default locale. A missing stop yields only the start, such as "9:00 PM".
 */
internal fun ProviderEpgProgram.formatProgramRange(): String {
    val start = startTimestamp ?: return "Live"
    val stop = stopTimestamp
    val pattern = SimpleDateFormat("h:mm a", Locale.getDefault())
    val startText = pattern.format(Date(start * 1_000))
    val stopText = stop?.let { pattern.format(Date(it * 1_000)) }
    return stopText?.let { "$startText – $it" } ?: startText
}
