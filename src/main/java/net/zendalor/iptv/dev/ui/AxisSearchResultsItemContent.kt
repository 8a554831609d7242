/*
 * Draws one search-result row in a lazy list, deciding first whether the row must run again or can
 * reuse its last output. The changed bits for scope and index are filled in from the composer when
 * the caller gave no verdict, and the combined mask decides between drawing and skipping. A drawn
 * row marks itself selected, favorite or current from the focus state, safeIndex and the channel
 * id sets passed in at construction.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class AxisSearchResultsItemContent(
    private val items: List<AxisSearchResult>,
    private val resultsFocused: Boolean,
    private val safeIndex: Int,
    private val favoriteChannelIds: Set<String>,
    private val currentChannelId: String,
) : LazyItemScope.(Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Track which of scope and index changed so the row can be skipped when neither did.
        var hoisted = changed
        if (changed and 0b110 == 0) {
            // Bits 1–2 zero means the caller gave no verdict for scope, so the composer is asked:
            // 0b100 marks it changed, 0b010 unchanged.
            hoisted = hoisted or if (composer.changed(scope)) 0b100 else 0b010
        }
        if (changed and 0b110000 == 0) {
            // The same check for index in bits 4–5: 0b100000 means changed, 0b010000 unchanged.
            hoisted = hoisted or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // For example, hoisted 0b10010010 (scope and index unchanged, bit 7 set, bit 0 clear)
        // matches the pattern and skips. Any change, or bit 0 set, makes the row run.
        if (composer.shouldExecute(hoisted and 0b10010011 != 0b10010010, hoisted and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    hoisted,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // An index outside items throws here.
            val result = items[index]
            composer.startReplaceGroup(318976777)
            // Only the row at safeIndex is selected, and only while the results list is focused.
            // Passing changed = 0 leaves the row to compare its own arguments.
            AxisSearchResultRow(
                result = result,
                selected = resultsFocused && index == safeIndex,
                favorite = result.channel.id in favoriteChannelIds,
                current = result.channel.id == currentChannelId,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
