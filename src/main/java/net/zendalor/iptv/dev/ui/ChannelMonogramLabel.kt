/*
 * Draws a channel's monogram as bold 11sp text in the primary text color. It is a composable
 * lambda object bound to one channel.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.AxisChannel

private class ChannelMonogramLabel(
    private val channel: AxisChannel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label text comes from channelMonogram applied to displayName, so it follows that
        // helper for every name.
        Text(
            channelMonogram(channel.displayName),
            color = AxisColors.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisDisplayFontFamily
        )
    }
}
