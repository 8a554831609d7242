/*
 * Returns null as the content type for every index of the reminder list, after reading the
 * reminder at that index from items.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

/**
 * Content-type lambda for the reminder prompt overlay's `itemsIndexed` list: touches the item and reports no content type.
 */
class AxisReminderPromptIndexedLambda(
    private val items: List<AxisProgramReminder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
