/*
 * Draws one entry of the guide's category drawer in an indexed lazy list. It reads the category
 * string at categoryIndex and renders a GuideRailRow for it. Change flags from the composer decide
 * whether the body runs or the earlier output is kept.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class GuideDrawerItemContent(
    val items: List<String>,
    val safeSelectedIndex: Int,
    val activeCategory: String,
    val labels: Map<String, String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        categoryIndex: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Fold the scope and index change state into the dirty flags.
        var dirty = changed
        // With no scope bits from the caller, record 4 if the composer reports scope changed, else
        // 2.
        if ((changed and 6) == 0) dirty = (if (composer.changed(scope)) 4 else 2) or changed
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(categoryIndex)) 32 else 16)
        // The body runs only when shouldExecute agrees, based on the masked flags versus 146 and
        // the lowest bit.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // categoryIndex must lie within items or this read throws.
            val item = items[categoryIndex]
            composer.startReplaceGroup(1414576655)
            sourceInformation(
                composer,
                "CN(categoryIndex,item)*3169@136703L52:GuideScreen.kt#k6rl2l"
            )
            // selected and active are independent: with safeSelectedIndex 2 and activeCategory
            // equal to items[0], row 0 is active only and row 2 is selected only.
            val selected = categoryIndex == safeSelectedIndex
            val active = item == activeCategory
            // A category without a labels entry shows its raw string.
            GuideRailRow(
                label = labels[item] ?: item,
                selected = selected,
                active = active,
                composer,
                0,
                0
            )
            // Pairs with startReplaceGroup above; both must run on this path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
