/*
 * Holds the index that onCreate and onUpgrade share. upgrade accepts only version 1 to 2 and
 * throws otherwise.
 */
package net.zendalor.iptv.dev.data

internal object EpgCacheSchema {
    /**
     * IF NOT EXISTS makes rerunning the statement a no-op when the index already exists.
     */
    const val CREATE_ORDERED_INDEX =
        "CREATE INDEX IF NOT EXISTS idx_epg_scope_channel_start ON epg_programs(account_scope, channel_id, start_timestamp)"

    fun upgrade(oldVersion: Int, newVersion: Int, execute: (String) -> Unit) {
        check(oldVersion == 1 && newVersion == 2) { "Unsupported EPG cache schema upgrade" }
        execute(CREATE_ORDERED_INDEX)
    }
}
