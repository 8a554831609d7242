/*
 * Renders the guide's category column as a composable: a header, the label of the focused entry
 * with a category count, scroll hints above and below a lazy list of category buttons, and a
 * closing divider. The caller's selectedIndex is clamped and then drives both the label row and
 * the list's scroll position, which is held in a LazyListState remembered per item list.
 * activeCategory, kept apart from the index, decides which button is drawn selected and taller.
 * Both scroll hints read that same list state, so they change as the list moves.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/*
 * Category column of the guide: header, selected category, scroll hints
 * and the list of category entries.
 */
@Composable
internal fun GuideNavigationDrawer(
    items: List<String>,
    labels: Map<String, String>,
    ownerLabel: String,
    selectedIndex: Int,
    activeCategory: String,
    modifier: Modifier = Modifier
) {
    // Clamps the index into the list's range. For an empty list the upper bound is coerced up to
    // 0, so the range stays valid and the result is 0. For example, 7 with five items gives 4.
    val safeIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // Counts only entries that are neither "My Channels" nor keys of labels. This number feeds the
    // count badge, not the list size.
    val providerCategoryCount = items.count { it != "My Channels" && !labels.containsKey(it) }
    // This index goes at the top of the list so that two entries show above the focused one. For
    // safeIndex 5 it is 3, and for 0 or 1 it is 0.
    val startFocusKeepingIndex = (safeIndex - 2).coerceAtLeast(0)
    // Keying on items means a new list gets a fresh state that already starts at
    // startFocusKeepingIndex. This is why the effect's first run needs no scroll.
    val drawerListState = remember(items) { LazyListState(firstVisibleItemIndex = startFocusKeepingIndex) }
    // Remembered without a key, so once set to true it stays true even when items changes.
    var drawerPositionInitialized by remember { mutableStateOf(false) }

    // The first run only marks the drawer as placed; later index changes scroll
    // so that two entries stay visible above the focused one.
    LaunchedEffect(safeIndex) {
        if (!drawerPositionInitialized) {
            drawerPositionInitialized = true
        } else if (items.isNotEmpty()) {
            // Jumps without animation. The emptiness check avoids scrolling a list that has no
            // entries.
            drawerListState.scrollToItem(startFocusKeepingIndex)
        }
    }

    val displayFontFamily = axisDisplayFontFamily
    val bodyFontFamily = axisBodyFontFamily
    Column(
        modifier = modifier
            .guideDrawerSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "CATEGORIES",
            color = AxisColors.textPrimary,
            fontSize = 15.sp,
            fontFamily = displayFontFamily,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(1.dp))
        Text(
            text = "← Live TV  ·  $ownerLabel",
            color = AxisColors.textMuted,
            fontSize = 10.sp,
            fontFamily = bodyFontFamily,
            maxLines = 1
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The focused entry, or activeCategory when the index has no entry, is looked up in
            // labels and falls back to the raw key. For example, an empty list with activeCategory
            // "News" and no label shows "News".
            Text(
                text = labels[items.getOrNull(safeIndex) ?: activeCategory] ?: items.getOrNull(safeIndex) ?: activeCategory,
                modifier = Modifier.weight(1f),
                color = AxisColors.blueSoft,
                fontSize = 14.sp,
                fontFamily = bodyFontFamily,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Only exactly 1 takes the singular form, so zero reads "0 CATEGORIES".
            Text(
                text = if (providerCategoryCount == 1) "1 CATEGORY" else "$providerCategoryCount CATEGORIES",
                color = AxisColors.textMuted,
                fontSize = 8.sp,
                fontFamily = bodyFontFamily,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The fixed 10.dp height keeps the row's space when the hint text is empty. The list
        // therefore does not shift as hints appear and disappear.
        Row(
            modifier = Modifier.fillMaxWidth().height(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = if (drawerListState.canScrollBackward) "▲  MORE CATEGORIES" else "",
                color = AxisColors.blueSoft,
                fontSize = 8.sp,
                fontFamily = bodyFontFamily,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        // weight(1f) gives the list whatever height is left after the header, hint rows and
        // divider.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = drawerListState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Selection and height compare each entry to activeCategory, not to safeIndex. The
            // focused entry and the selected one can therefore differ.
            items(items.size) { index ->
                val item = items[index]
                AxisProviderCategoryButton(
                    label = labels[item] ?: item,
                    icon = categoryIcon(item),
                    selected = item == activeCategory,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (item == activeCategory) 26.dp else 24.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // canScrollForward is read from the same state as the top hint, so each hint shows
            // only while entries lie beyond that edge.
            Text(
                text = if (drawerListState.canScrollForward) "▼  MORE CATEGORIES  ·  HOLD ↓ TO SCROLL" else "",
                color = AxisColors.blueSoft,
                fontSize = 8.sp,
                fontFamily = bodyFontFamily,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(3.dp))
        // A 1.dp rule at 70% of the divider colour's alpha closes the column below the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AxisColors.divider.copy(alpha = 0.7f))
        )
        Spacer(modifier = Modifier.height(4.dp))
    }
}

// Mark shown before a category's name: a star for My Channels, a dot for provider categories.
internal fun categoryIcon(category: String): String = if (category == "My Channels") "\u2605" else "\u2022"

// One entry of the category column; the selected entry is filled and drawn in the primary text colour.
@Composable
private fun AxisProviderCategoryButton(label: String, icon: String, selected: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(if (selected) AxisColors.surfaceFocused else AxisColors.surfaceFocused.copy(alpha = 0f), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, color = if (selected) AxisColors.electricBlue else AxisColors.textMuted, fontSize = 11.sp, fontFamily = axisBodyFontFamily)
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, color = if (selected) AxisColors.textPrimary else AxisColors.textSecondary, fontSize = 12.sp, fontFamily = axisBodyFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
