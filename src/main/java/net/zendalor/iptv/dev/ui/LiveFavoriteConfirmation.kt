/*
 * Draws a dimmed, centred prompt asking whether to add a channel to My Channels or remove it from
 * them, plus a private wrapper that fades content in when it appears. The dialog holds no state of
 * its own: the caller passes the channel name, whether this is a removal, the optional snap slot
 * and which of the two buttons is selected, and redraws it as focus moves.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Because the early return comes before remember, hiding the overlay drops the remembered
 * transition state, so each later reappearance builds a fresh one and fades in again; hiding is
 * immediate, with no exit animation.
 */
@Composable
internal fun LiveMenuOverlay(
    visible: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    if (!visible) return

    // Starts hidden and targets visible so the overlay fades in on first composition.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = fadeIn(),
    ) {
        content()
    }
}

/**
 * selectedIndex 0 marks Cancel and 1 marks the Add or Remove button; any other value leaves
 * neither selected.
 */
@Composable
fun LiveFavoriteConfirmation(
    channelName: String,
    removing: Boolean,
    slot: Int?,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
) {
    // The translucent backdrop fills the whole area so that contentAlignment places the card
    // anywhere within it while the screen behind stays dimmed.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.48f))
            .padding(horizontal = 12.dp),
        contentAlignment = contentAlignment,
    ) {
        // The card is held between 230 and 320 dp wide, so long names wrap onto two lines and then
        // end in an ellipsis instead of widening the card.
        Column(
            modifier = Modifier
                .widthIn(min = 230.dp, max = 320.dp)
                .tvPanel(RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = channelName.ifBlank { "This channel" },
                color = AxisColors.textPrimary,
                fontSize = 18.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = when {
                    // The slot is named only when removing; for example, removing with slot 3
                    // reads "Remove from My Channels and free Snap 3?", while adding ignores any
                    // slot.
                    removing && slot != null -> "Remove from My Channels and free Snap $slot?"
                    removing -> "Remove from My Channels?"
                    else -> "Add to My Channels?"
                },
                color = AxisColors.textSecondary,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontFamily = axisBodyFontFamily,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LiveConfirmChoiceButton(
                    text = "Cancel",
                    selected = selectedIndex == 0,
                    destructive = false,
                )
                // Only a removal highlights the confirm button, which marks it apart from the add
                // case.
                LiveConfirmChoiceButton(
                    text = if (removing) "Remove" else "Add",
                    selected = selectedIndex == 1,
                    destructive = removing,
                )
            }
        }
    }
}
