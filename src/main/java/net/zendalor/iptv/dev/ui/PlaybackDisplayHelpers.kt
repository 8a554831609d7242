/*
 * Supplies the playback screen's display helpers: it works out how far the current program has
 * run, shortens category labels, builds a channel monogram, formats a clock label and draws an
 * error card. The helpers are independent of one another. Program progress takes times in seconds,
 * while the clock takes milliseconds.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns 0 when there is no current program, when a timestamp is missing, or when the duration is
 * zero or negative. Otherwise it returns elapsed time over duration, kept within 0 to 1: start
 * 100, stop 200 and now 150 give 0.5.
 */
internal fun currentProgramProgress(snapshot: ChannelEpgSnapshot?, nowSeconds: Long): Float {
    val current = quickGuideCurrentProgram(snapshot, nowSeconds) ?: return 0f
    val start = current.startTimestamp ?: return 0f
    val stop = current.stopTimestamp ?: return 0f
    if (stop <= start) return 0f
    return ((nowSeconds - start).toFloat() / (stop - start).toFloat()).coerceIn(0f, 1f)
}

/**
 * Keeps the text after the first "|", so " US | News " becomes "News". Without a "|", or if
 * nothing follows it, the whole trimmed label is returned.
 */
internal fun compactCategoryLabel(category: String): String =
    category.trim().substringAfter("|", missingDelimiterValue = category.trim()).trim().ifBlank { category.trim() }

/**
 * Drops everything up to the first colon, then takes initials. "UK: BBC One" gives "BO", "News"
 * gives "NE", and a blank name gives "TV".
 */
fun channelMonogram(name: String): String {
    val words = name
        .substringAfter(':', name)
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
    return when {
        words.isEmpty() -> "TV"
        words.size == 1 -> words.first().take(2).uppercase(Locale.ROOT)
        else -> (words[0].take(1) + words[1].take(1)).uppercase(Locale.ROOT)
    }
}

/**
 * Builds a new formatter on every call, using the device locale and the default time zone.
 */
internal fun formatLiveInfoClock(timestampMillis: Long): String =
    SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(Date(timestampMillis))

@Composable
internal fun ErrorCard(modifier: Modifier = Modifier, message: String, diagnostic: String) {
    // The card stacks the message, the diagnostic and a fixed "Back · Guide" hint, centred inside
    // a rounded, bordered panel.
    Column(
        modifier = modifier
            .background(AxisColors.glassStrong, RoundedCornerShape(16.dp))
            .border(1.dp, AxisColors.divider, RoundedCornerShape(16.dp))
            .padding(horizontal = 34.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = AxisColors.textPrimary,
            fontSize = 25.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = diagnostic,
            color = AxisColors.textSecondary,
            fontSize = 15.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Back · Guide",
            color = AxisColors.blueSoft,
            fontSize = 13.sp,
        )
    }
}
