/*
 * Draws the category-management overlay purely from the state passed in: the selected position,
 * the move and batch-hide flags, the batch selection, the counts and a notice. It holds no state
 * and handles no keys, so the caller must move selectedIndex and toggle the modes. Position 0 is
 * the provider-order action, 1 is the A–Z action and 2 is the reset action. Category rows start at
 * position 3. A window of at most nine positions is cut out around the selection, and the mode
 * flags choose the title, the hints and the warning colours.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.data.CategorySortMode

// Full-screen overlay for organizing provider categories: header, sort options,
// a scrolling window of category rows and the key hints at the bottom.
@Composable
internal fun ManageCategoriesOverlay(
    serviceName: String,
    categories: List<String>,
    totalCategoryCount: Int,
    visibleCategoryCount: Int,
    hiddenCategoryCount: Int,
    hiddenCategories: Set<String>,
    sortMode: CategorySortMode,
    selectedIndex: Int,
    moveMode: Boolean,
    batchHideMode: Boolean,
    batchSelection: Set<String>,
    notice: String?,
    modifier: Modifier = Modifier,
) {
    // Three action rows come before the categories; show at most 9 rows around the selection.
    val itemCount = categories.size + CATEGORY_MANAGER_ACTION_COUNT
    // Keeps an out-of-range selectedIndex inside the list, so a stale index still highlights a
    // real row instead of none.
    val clampedIndex = selectedIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
    // maxStart is the last start that still fills nine rows. With 20 categories, itemCount is 23
    // and maxStart is 14.
    val maxStart = (itemCount - CATEGORY_MANAGER_VISIBLE_ROWS).coerceAtLeast(0)
    // Tries to put the selection fifth in the window. With 23 items, selection 10 gives start 6.
    // Selection 1 gives start 0. Selection 22 would give 18, which is clamped to 14 so the window
    // never runs short at the bottom.
    val start = (clampedIndex - 4).coerceIn(0, maxStart)
    // end is exclusive, so with fewer than nine items the whole list shows. With 23 items and
    // start 14, end is 23.
    val end = (start + CATEGORY_MANAGER_VISIBLE_ROWS).coerceAtMost(itemCount)

    // The 0.98 alpha background almost fully covers whatever is drawn behind the overlay.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.98f)),
    ) {
        // The card border switches to the warning colour whenever either mode is on, so an
        // unfinished move or multi-select stands out.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.82f)
                .fillMaxHeight(0.88f)
                .background(AxisColors.glassStrong, RoundedCornerShape(18.dp))
                .border(
                    1.dp,
                    if (moveMode || batchHideMode) AxisColors.warning.copy(alpha = 0.75f) else AxisColors.blueMuted,
                    RoundedCornerShape(18.dp),
                )
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // moveMode is tested before batchHideMode, so if both flags were true the move
                    // title would win. The hint and footer texts below use the same priority.
                    Text(
                        text = when {
                            moveMode -> "MOVE CATEGORY"
                            batchHideMode -> "SELECT CATEGORIES TO HIDE"
                            else -> "MANAGE CATEGORIES"
                        },
                        color = if (moveMode || batchHideMode) AxisColors.warning else AxisColors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisDisplayFontFamily,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The selection count appears only in batch-hide mode and is appended to the
                    // end of the stats line.
                    val selectedText = if (batchHideMode) "  •  ${batchSelection.size} selected" else ""
                    Text(
                        text = "$serviceName  •  $totalCategoryCount total  •  $visibleCategoryCount visible  •  $hiddenCategoryCount hidden$selectedText",
                        color = AxisColors.textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisBodyFontFamily,
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    // The key hints change with the mode so they match the keys the caller acts on
                    // in that mode.
                    Text(
                        text = when {
                            moveMode -> "UP / DOWN  Move   •   OK  Save   •   BACK  Cancel"
                            batchHideMode -> "OK  Select / Deselect   •   RIGHT  Review hide   •   BACK  Cancel"
                            else -> "OK  Hide / Show   •   HOLD OK  Multi-select   •   RIGHT  Move"
                        },
                        color = if (moveMode || batchHideMode) AxisColors.warning else AxisColors.blueSoft,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisBodyFontFamily,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The current sort mode is shown as text here and also as the ACTIVE badge on
                    // the matching action row.
                    Text(
                        text = categorySortLabel(sortMode),
                        color = if (moveMode || batchHideMode) AxisColors.warning else AxisColors.blueSoft,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = axisBodyFontFamily,
                    )
                    // The notice line is left out when notice is null, empty or only whitespace.
                    // The check also lets notice be used as a non-null String below.
                    if (!notice.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = notice,
                            color = if (notice.contains("HIDDEN") || notice.contains("CANCELED")) {
                                AxisColors.warning
                            } else {
                                AxisColors.success
                            },
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = axisBodyFontFamily,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(17.dp))
            if (totalCategoryCount == 0) {
                QuietCard(
                    title = "NO PROVIDER CATEGORIES",
                    body = "This TV Service has not supplied any categories to organize.",
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the positions in the window are composed. The single row equal to
                    // clampedIndex is drawn focused.
                    for (position in start until end) {
                        val isFocused = position == clampedIndex
                        when (position) {
                            // The ACTIVE badge marks whichever of the two sort rows matches
                            // sortMode. The reset row always shows RESET and is styled as
                            // destructive.
                            CATEGORY_MANAGER_PROVIDER_ORDER -> CategoryManagerActionRow(
                                title = "USE PROVIDER ORDER",
                                subtitle = "Keep categories in the order supplied by your TV Service",
                                status = if (sortMode == CategorySortMode.PROVIDER) "ACTIVE" else null,
                                selected = isFocused,
                            )
                            CATEGORY_MANAGER_ALPHA_ORDER -> CategoryManagerActionRow(
                                title = "SORT A–Z",
                                subtitle = "Alphabetize provider categories by name",
                                status = if (sortMode == CategorySortMode.ALPHABETICAL) "ACTIVE" else null,
                                selected = isFocused,
                            )
                            CATEGORY_MANAGER_RESTORE_DEFAULTS -> CategoryManagerActionRow(
                                title = "RESTORE DEFAULTS",
                                subtitle = "Show every category and clear custom organization",
                                status = "RESET",
                                selected = isFocused,
                                destructive = true,
                            )
                            else -> {
                                // This undoes the three-row offset. Position 5 maps to
                                // categories[2] and is labelled 3, because the displayed position
                                // is 1-based.
                                val categoryIndex = position - CATEGORY_MANAGER_ACTION_COUNT
                                // getOrNull with continue skips a position that has no category
                                // rather than throwing.
                                val category = categories.getOrNull(categoryIndex) ?: continue
                                CategoryManagerCategoryRow(
                                    category = category,
                                    position = categoryIndex + 1,
                                    hidden = category in hiddenCategories,
                                    selected = isFocused,
                                    moving = moveMode && isFocused,
                                    batchMode = batchHideMode,
                                    batchSelected = category in batchSelection,
                                )
                            }
                        }
                    }
                }
            }

            // The weighted spacer takes up the leftover height, so the footer hints stay pinned to
            // the bottom of the card.
            Spacer(modifier = Modifier.weight(1f))
            // The footer adds the hold-key shortcuts, and BACK's meaning depends on the mode: it
            // cancels in move mode and returns to Settings otherwise.
            Text(
                text = when {
                    moveMode -> "UP / DOWN  Move   •   OK  Save order   •   BACK  Cancel   •   HOLD BACK  Live TV"
                    batchHideMode -> "HOLD ↑ / ↓  Fast scroll   •   RIGHT  Review hide   •   HOLD BACK  Live TV"
                    else -> "HOLD ↑ / ↓  Fast scroll   •   BACK  Settings   •   HOLD BACK  Live TV"
                },
                color = AxisColors.textSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
            )
        }
    }
}
