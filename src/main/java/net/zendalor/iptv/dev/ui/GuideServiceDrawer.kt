/*
 * Renders the live TV guide's left drawer: a title, fixed action rows (Search and Settings, plus
 * optional Update and review rows), then a scrollable list of TV services and a key-hint footer.
 * Row highlighting comes entirely from focusedRailEntry, which is compared either with an action
 * constant or with a Service entry's serviceId. The drawer keeps no focus state of its own and
 * only scrolls the list to follow the focused entry.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.update.LocalUpdateBannerAccess

// Drawer panel with a divider line drawn along its right edge.
internal fun Modifier.guideDrawerSurface(): Modifier = this
    .fillMaxHeight()
    .fillMaxWidth(0.24f)
    .background(AxisColors.surface)
    .drawBehind {
        // The 1dp stroke is centred on x, so placing x half a dp in from the edge makes the line
        // span from width minus 1dp to width, keeping it inside the drawer's bounds.
        val strokePx = 0.5.dp.toPx()
        val x = size.width - strokePx
        drawLine(
            color = AxisColors.divider,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1.dp.toPx(),
        )
    }
    .padding(horizontal = 10.dp, vertical = 7.dp)

/**
 * The caller supplies serviceNames, mapping service id to display name, and its iteration order is
 * the list order. A non-null ownerServiceId dims every service except that one.
 */
@Composable
internal fun GuideServiceDrawer(
    serviceNames: Map<String, String>,
    focusedRailEntry: GuideDrawerNavigation.RailEntry?,
    ownerServiceId: String?,
    modifier: Modifier = Modifier,
) {
    val reviewLabel = LocalGuideReviewLabel.current
    // Snapshotting the entries gives the scroll lookup the same indices as the LazyColumn items.
    val services = serviceNames.entries.toList()
    val listState = rememberLazyListState()
    // Keep the focused service visible in the list.
    LaunchedEffect(focusedRailEntry, serviceNames) {
        // The result is -1 when an action has focus or when the focused serviceId is missing from
        // the map.
        val index = services.indexOfFirst {
            it.key == (focusedRailEntry as? GuideDrawerNavigation.RailEntry.Service)?.serviceId
        }
        if (index >= 0) {
            // The list jumps to the item without animation, so focus changes stay in step with the
            // list.
            listState.scrollToItem(index)
        }
    }

    Column(
        modifier = modifier.guideDrawerSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "LIVE TV",
            color = AxisColors.textPrimary,
            fontSize = 15.sp,
            fontFamily = axisDisplayFontFamily,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        GuideRailRow(
            label = "Search",
            selected = focusedRailEntry == GuideDrawerNavigation.RailEntry.Action.SEARCH,
        )
        Spacer(Modifier.height(4.dp))
        GuideRailRow(
            label = "Settings",
            selected = focusedRailEntry == GuideDrawerNavigation.RailEntry.Action.SETTINGS,
        )
        // The Update row is added only while the update banner is visible, so focusing UPDATE
        // otherwise highlights nothing.
        if (LocalUpdateBannerAccess.current.visible) {
            Spacer(Modifier.height(4.dp))
            GuideRailRow(
                label = "Update available",
                selected = focusedRailEntry == GuideDrawerNavigation.RailEntry.Action.UPDATE,
            )
        }
        // The review row exists only when a label is provided through LocalGuideReviewLabel.
        reviewLabel?.let { label ->
            Spacer(Modifier.height(4.dp))
            GuideRailRow(
                label = label,
                selected = focusedRailEntry == GuideDrawerNavigation.RailEntry.Action.LINEUP_REVIEW,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "TV SERVICES",
            color = AxisColors.textMuted,
            fontSize = 10.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // Weight gives the list all remaining height, which keeps the footer pinned to the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keying rows by service id keeps each row's identity when the map changes. The
            // owner's row is drawn active.
            itemsIndexed(services, key = { _, service -> service.key }) { _, service ->
                GuideRailRow(
                    label = service.value,
                    selected = (focusedRailEntry as? GuideDrawerNavigation.RailEntry.Service)?.serviceId == service.key,
                    active = ownerServiceId == service.key,
                )
            }
        }
        Text(
            text = "OK  Open    →  Categories    BACK  Exit",
            color = AxisColors.textMuted,
            fontSize = 10.sp,
            fontFamily = axisBodyFontFamily,
        )
    }
}
