/*
 * Draws one reminder row of the prompt overlay's lazy list. The row has an accent bar coloured by
 * favourite status, the program title, and a second line with an optional favourite slot number
 * and the channel name. The lazy list calls invoke with each index. The row looks up its reminder
 * in items and reads the shared selectedProgramIndexDelegate during composition, so the highlight
 * moves when that state changes. The channelId keys every favourite lookup in three separate
 * collections. A thin divider follows each row except the last.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import net.zendalor.iptv.dev.data.AxisProgramReminder

/**
 * Renders one row of the reminder prompt overlay list, followed by a divider unless it is the last reminder.
 */
class AxisReminderPromptItem(
    private val items: List<AxisProgramReminder>,
    private val actionable: Boolean,
    private val favoriteChannelIds: Set<String>,
    private val snappedFavoriteSlots: Map<String, Int>,
    private val favoriteSlotByChannelId: Map<String, Int>,
    private val orderedReminders: List<AxisProgramReminder>,
    private val selectedProgramIndexDelegate: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val reminder = items[index]
        // Both conditions must hold: with a selected index of 2, only row 2 is highlighted, and
        // only while actionable is true. When actionable is false, no row is highlighted.
        val isSelected = actionable && index == selectedProgramIndexDelegate.intValue
        val isFavoriteChannel = favoriteChannelIds.contains(reminder.channelId)
        val isSnappedFavorite = snappedFavoriteSlots.containsKey(reminder.channelId)
        val favoriteRank = favoriteSlotByChannelId[reminder.channelId]
        // Snapped status is checked first, so a channel that is both snapped and a favourite gets
        // gold. Other channels get a fully transparent colour, so the 3 dp bar still takes its
        // space and the titles line up in every row.
        val accentBarColor = when {
            isSnappedFavorite -> AxisColors.snapGold
            isFavoriteChannel -> AxisColors.electricBlue
            else -> AxisColors.divider.copy(alpha = 0f)
        }
        // Unselected rows get a fully transparent fill here and a transparent 0 dp border below,
        // so only the selected row shows a visible box.
        val rowBackground = if (isSelected) {
            AxisColors.electricBlue.copy(alpha = 0.1f)
        } else {
            AxisColors.surfaceRaised.copy(alpha = 0f)
        }
        val rowBorder = if (isSelected) {
            AxisColors.electricBlue.copy(alpha = 0.82f)
        } else {
            AxisColors.divider.copy(alpha = 0f)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowBackground, RoundedCornerShape(6.dp))
                .border(
                    width = if (isSelected) 1.dp else 0.dp,
                    color = rowBorder,
                    shape = RoundedCornerShape(6.dp),
                )
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(23.dp)
                    .background(
                        color = accentBarColor,
                        shape = RoundedCornerShape(99.dp),
                    ),
            )
            Spacer(modifier = Modifier.width(6.dp))
            // weight(1f) gives this column all the width left after the bar and spacer. With
            // maxLines = 1, long titles and channel names are cut off instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = reminder.programTitle,
                    color = AxisColors.textPrimary,
                    fontSize = 12.sp,
                    fontFamily = axisDisplayFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(1.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The slot number needs both a favourite channel and a slot entry for it. It
                    // is gold for snapped favourites, matching the accent bar.
                    if (isFavoriteChannel && favoriteRank != null) {
                        Text(
                            text = favoriteRank.toString(),
                            color = if (isSnappedFavorite) AxisColors.snapGold else AxisColors.electricBlue,
                            fontSize = 8.sp,
                            fontFamily = axisBodyFontFamily,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                    }
                    Text(
                        text = reminder.channelName,
                        color = if (isSelected) AxisColors.blueSoft else AxisColors.textSecondary,
                        fontSize = 8.sp,
                        fontFamily = axisBodyFontFamily,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
        // The divider compares against the last index of orderedReminders. With three reminders,
        // rows 0 and 1 get a divider and row 2 does not.
        if (index != orderedReminders.lastIndex) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .height(1.dp)
                    .background(AxisColors.divider.copy(alpha = 0.22f)),
            )
        }
    }
}
