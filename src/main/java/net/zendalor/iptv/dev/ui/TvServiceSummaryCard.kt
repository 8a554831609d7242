/*
 * Renders one TV service entry as a bordered card row. The left column shows the name, an optional
 * default badge, the sign-in state and a refresh control. The right column sums up connection
 * limits and account expiry. Every value arrives as a parameter, and the card keeps no state and
 * handles no key or click events. Focus and refreshing are decided by the caller and only
 * reflected here through colours, border widths and labels.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.data.TvServiceRecord

// The TV service summary card lays out the service name, its default and connection
// state, the refresh control, and the provider limits and expiry. The helpers it uses
// are declared elsewhere in the file:
//   private fun formatProviderExpiration(epochSeconds: Long?): String?
//   @Composable private fun Modifier.keepSettingsRowVisible(visible: Boolean): Modifier
@Composable
internal fun TvServiceSummaryCard(
    record: TvServiceRecord,
    isDefault: Boolean,
    connected: Boolean,
    focused: Boolean,
    refreshFocused: Boolean,
    refreshing: Boolean,
    refreshEnabled: Boolean,
    axisLocalStreams: Int,
) {
    // One shape is shared by the background and the border so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(13.dp)
    // The row is kept visible when either the card or its refresh control has focus, since both
    // sit inside it. Card focus alone brightens the gradient's first stop and turns the border
    // into a 2 dp electric blue line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .keepSettingsRowVisible(focused || refreshFocused)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        if (focused) AxisColors.surfaceFocused else AxisColors.surfaceRaised,
                        AxisColors.surface,
                    ),
                ),
                shape,
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) AxisColors.electricBlue else AxisColors.blueMuted.copy(alpha = 0.74f),
                shape = shape,
            )
            .padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column all the width left after the right column is measured. Long
        // content therefore shrinks here instead of pushing the limits column off the card.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining width of the inner row, so the badge after it stays
                // visible and a long name is cut to one line with an ellipsis.
                Text(
                    text = record.displayName,
                    modifier = Modifier.weight(1f),
                    color = AxisColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isDefault) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Default",
                        modifier = Modifier
                            .background(AxisColors.success.copy(alpha = 0.16f), RoundedCornerShape(8.dp))
                            .border(1.dp, AxisColors.success.copy(alpha = 0.58f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = AxisColors.success,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = axisBodyFontFamily,
                    )
                }
            }
            Spacer(Modifier.height(5.dp))
            Text(
                text = if (connected) "Connected" else "Signed out",
                color = if (connected) AxisColors.success else AxisColors.textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
            Spacer(Modifier.height(10.dp))
            // The refresh control is a styled Text, not a button. Its label reads "Refreshing…"
            // whenever refreshing is true, whatever refreshEnabled says.
            Text(
                text = if (refreshing) "Refreshing…" else "Refresh playlist",
                modifier = Modifier
                    .background(if (refreshFocused) AxisColors.blueSoft else AxisColors.surfaceRaised, RoundedCornerShape(8.dp))
                    .border(
                        width = if (refreshFocused) 2.dp else 1.dp,
                        color = if (refreshFocused) AxisColors.blueSoft else AxisColors.divider,
                        shape = RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = when {
                    // Order matters here. Focus wins, so a focused control always uses the
                    // background colour on its blueSoft fill. Muted text appears only when refresh
                    // is disabled and no refresh is running, so a running refresh keeps primary
                    // text even with refreshEnabled false.
                    refreshFocused -> AxisColors.background
                    !refreshEnabled && !refreshing -> AxisColors.textMuted
                    else -> AxisColors.textPrimary
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
            // The reconnect hint depends only on the connected flag, not on refreshEnabled.
            if (!connected) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "Reconnect to refresh",
                    color = AxisColors.textSecondary,
                    fontSize = 10.sp,
                    fontFamily = axisBodyFontFamily,
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top,
        ) {
            val providerMaxConnections = record.providerMaxConnections
            val providerActiveConnections = record.providerActiveConnections
            // The provider-reported maximum takes precedence over the record's own limit. For
            // example, providerMaxConnections null with connectionLimit 3 gives 3, while provider
            // 2 with limit 3 gives 2.
            val displayMax = providerMaxConnections ?: record.connectionLimit
            val expirationLabel = formatProviderExpiration(record.providerExpirationEpochSeconds)
            // Any one of the three provider fields is enough to count as limits. A non-blank
            // account status also switches the card to the provider layout, even though the status
            // text itself is not shown in this card.
            val hasProviderLimits = providerMaxConnections != null || providerActiveConnections != null || expirationLabel != null
            val hasProviderMetadata = hasProviderLimits || !record.providerAccountStatus.isNullOrBlank()
            Text(
                text = if (hasProviderMetadata) "Provider account · all devices" else "Connection limit",
                color = AxisColors.textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
            )
            Spacer(Modifier.height(4.dp))
            if (hasProviderMetadata) {
                // Missing counts are shown as an em dash. Active null with a maximum of 5 reads "—
                // active of 5 allowed".
                val activeLabel = providerActiveConnections?.toString() ?: "—"
                val maxLabel = displayMax?.toString() ?: "—"
                Text(
                    text = "$activeLabel active of $maxLabel allowed",
                    color = AxisColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily,
                )
                Spacer(Modifier.height(3.dp))
                // Only exactly 1 takes the singular form. A count of 0 reads "0 streams on this
                // TV".
                Text(
                    text = if (axisLocalStreams == 1) "1 stream on this TV" else "$axisLocalStreams streams on this TV",
                    color = AxisColors.success,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily,
                )
                Spacer(Modifier.height(2.dp))
                // A null result from formatProviderExpiration, including a null epoch value passed
                // in, falls back to "Expiration unavailable" in muted colour.
                Text(
                    text = expirationLabel?.let { "Expires $it" } ?: "Expiration unavailable",
                    color = if (expirationLabel != null) AxisColors.blueSoft else AxisColors.textMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily,
                )
            } else {
                // Without provider metadata only the bare limit is shown in larger type. This is
                // the record's connectionLimit here, since the provider maximum must be null, or
                // "Not set" in secondary colour when that is null too.
                Text(
                    text = displayMax?.toString() ?: "Not set",
                    color = if (displayMax != null) AxisColors.textPrimary else AxisColors.textSecondary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily,
                )
            }
        }
    }
}
