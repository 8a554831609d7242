/*
 * Collects notices that composables inside the host post by source, and draws them as one stacked
 * column in the top-right corner. PostNotice keeps a slot in the host's state map while it stays
 * composed; the host orders the map's keys with visibleNoticeSources and renders each slot's
 * latest content.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Host for every notification the UI shows. Children post notices into the host
 * through [LocalNoticeSlots]; the host keeps visible sources in a stable order and gives the whole
 * stack one 360 dp top-right width envelope.
 */
private val LocalNoticeSlots = staticCompositionLocalOf<MutableMap<NoticeSource, NoticeSlot>?> { null }

/** The display order for notices: update availability outranks ordinary notifications. */
fun visibleNoticeSources(available: Set<NoticeSource>): List<NoticeSource> = buildList {
    if (NoticeSource.UPDATE in available) add(NoticeSource.UPDATE)
    // Only the first other source in enum declaration order is kept, so at most two notices show;
    // with UPDATE and two other sources available, the result is UPDATE and then whichever other
    // source is declared first.
    NoticeSource.entries
        .find { it != NoticeSource.UPDATE && it in available }
        ?.let(::add)
}

@Composable
fun CoviaNotificationArea(content: @Composable () -> Unit) {
    val slots = remember { mutableStateMapOf<NoticeSource, NoticeSlot>() }
    val channelNotifications = remember { RoutineNotificationPresentation(3_000L) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(
            LocalNoticeSlots provides slots,
            LocalChannelNotifications provides channelNotifications,
        ) {
            // Content composes inside the provider, so its PostNotice calls find this host's map;
            // the channel notice is posted only while an unexpired notification is current, and
            // leaving this branch removes it.
            content()
            // Rendered as a top-right notice source, below Update.
            channelNotifications.current?.takeUnless { it.expired }?.let {
                PostNotice(NoticeSource.CHANNEL) { RoutineNotificationCard(channelNotifications) }
            }
        }
        BoxWithConstraints(
            Modifier
                .align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 20.dp, end = 20.dp, bottom = 0.dp),
        ) {
            // A 300 dp parent gives a 300 dp column; anything wider is capped at 360 dp.
            val width = minOf(maxWidth, 360.dp)
            AxisIptvTheme {
                Column(
                    Modifier.width(width),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Keying on the slot as well as the source gives a replaced slot a fresh
                    // composition.
                    visibleNoticeSources(slots.keys).forEach { source ->
                        slots[source]?.let { key(source, it) { it.content.value?.invoke() } }
                    }
                }
            }
        }
    }
}

/** Posts a notice into the host and removes it when this composable leaves composition. */
@Composable
fun PostNotice(source: NoticeSource, content: @Composable () -> Unit) {
    val slots = LocalNoticeSlots.current ?: return
    // The slot holds this state, so newer content lambdas show without re-registering.
    val updatedContent = rememberUpdatedState(content)
    DisposableEffect(slots, source) {
        val slot = NoticeSlot(updatedContent)
        slots[source] = slot
        // The identity check keeps an older poster's disposal from removing a newer slot for the
        // same source.
        onDispose { if (slots[source] === slot) slots.remove(source) }
    }
}
