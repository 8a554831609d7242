/*
 * Caches provider EPG programs in SQLite, keyed by an account scope string and a channel id.
 * replaceChannel swaps a channel's whole program set inside one transaction. loadScope reads back
 * the programs that overlap a window around now, grouped per channel. prune drops rows that ended
 * over two hours ago, and deleteScope drops every row of one scope. Reads go through
 * readEpgCacheOrMiss, so a recognised cursor read failure yields an empty map, which callers see
 * as a cache miss.
 */
package net.zendalor.iptv.dev.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import net.zendalor.iptv.dev.model.ProviderEpgProgram

class EpgCacheDatabase(
    context: Context,
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * One channel's cached programs, plus the newest fetched_at_ms among the rows returned for it.
     */
    data class CachedChannelEpg(
        val fetchedAtMillis: Long,
        val programs: List<ProviderEpgProgram>,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE epg_programs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                account_scope TEXT NOT NULL,
                channel_id TEXT NOT NULL,
                title TEXT NOT NULL,
                description TEXT,
                start_timestamp INTEGER,
                stop_timestamp INTEGER,
                fetched_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_epg_scope_channel ON epg_programs(account_scope, channel_id)")
        db.execSQL("CREATE INDEX idx_epg_scope_time ON epg_programs(account_scope, stop_timestamp)")
        /**
         * The ordered index comes from EpgCacheSchema, so fresh installs end up with the same
         * indexes as databases upgraded from version 1.
         */
        db.execSQL(EpgCacheSchema.CREATE_ORDERED_INDEX)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        EpgCacheSchema.upgrade(oldVersion, newVersion) { sql -> db.execSQL(sql) }
    }

    fun loadScope(
        accountScope: String,
        channelIds: List<String>,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
    ): Map<String, CachedChannelEpg> = readEpgCacheOrMiss {
        // An empty IN () list would be invalid SQL, so no query is issued.
        if (channelIds.isEmpty()) {
            return@readEpgCacheOrMiss emptyMap()
        }

        val placeholders = channelIds.joinToString(",") { "?" }
        val result = linkedMapOf<String, MutableList<ProviderEpgProgram>>()
        val fetchedAtByChannel = linkedMapOf<String, Long>()
        // The window keeps programs that are still running or ended under two hours ago, and that
        // start within 36 hours. For nowSeconds 100000 the bounds are stop >= 92800 and start <=
        // 229600, and a null timestamp passes its side of the test.
        val minimumStopSeconds = nowSeconds - TWO_HOURS_SECONDS
        val horizonStartSeconds = nowSeconds + CACHE_HORIZON_SECONDS

        // Bind order must match the placeholders: scope, stop bound, start bound, then each
        // channel id. Ordering by channel, then start, keeps each list chronological, and SQLite
        // sorts null starts first.
        val cursor = readableDatabase.query(
            "epg_programs",
            arrayOf(
                "channel_id",
                "title",
                "description",
                "start_timestamp",
                "stop_timestamp",
                "fetched_at_ms",
            ),
            "account_scope = ? AND (stop_timestamp IS NULL OR stop_timestamp >= ?) AND (start_timestamp IS NULL OR start_timestamp <= ?) AND channel_id IN ($placeholders)",
            (listOf(accountScope, minimumStopSeconds.toString(), horizonStartSeconds.toString()) + channelIds).toTypedArray(),
            null,
            null,
            "channel_id ASC, start_timestamp ASC",
        )

        cursor.use {
            val channelIdIndex = it.getColumnIndexOrThrow("channel_id")
            val titleIndex = it.getColumnIndexOrThrow("title")
            val descriptionIndex = it.getColumnIndexOrThrow("description")
            val startIndex = it.getColumnIndexOrThrow("start_timestamp")
            val stopIndex = it.getColumnIndexOrThrow("stop_timestamp")
            val fetchedAtIndex = it.getColumnIndexOrThrow("fetched_at_ms")
            while (it.moveToNext()) {
                val channelId = it.getString(channelIdIndex)
                // linkedMapOf keeps channels in first-seen order. A channel with no row in the
                // window gets no entry at all.
                result.getOrPut(channelId) { mutableListOf() }.add(
                    ProviderEpgProgram(
                        title = it.getString(titleIndex),
                        description = if (it.isNull(descriptionIndex)) null else it.getString(descriptionIndex),
                        startTimestamp = if (it.isNull(startIndex)) null else it.getLong(startIndex),
                        stopTimestamp = if (it.isNull(stopIndex)) null else it.getLong(stopIndex),
                        false,
                    ),
                )
                // replaceChannel writes one fetch time on every row of a channel. Taking the
                // maximum still reduces the rows to a single value per channel.
                val fetchedAtMillis = it.getLong(fetchedAtIndex)
                fetchedAtByChannel[channelId] = maxOf(
                    fetchedAtByChannel[channelId] ?: 0L,
                    fetchedAtMillis,
                )
            }
        }

        result.mapValues { (channelId, programs) ->
            CachedChannelEpg(
                fetchedAtMillis = fetchedAtByChannel[channelId] ?: 0L,
                programs = programs,
            )
        }
    }

    fun replaceChannel(
        accountScope: String,
        channelId: String,
        programs: List<ProviderEpgProgram>,
        fetchedAtMillis: Long = System.currentTimeMillis(),
    ) {
        val db = writableDatabase
        // The delete and the inserts share one transaction, so readers see either the old set or
        // the new one. If insertOrThrow fails, setTransactionSuccessful is skipped and
        // endTransaction rolls back, keeping the old rows.
        db.beginTransaction()
        try {
            db.delete(
                "epg_programs",
                "account_scope = ? AND channel_id = ?",
                arrayOf(accountScope, channelId),
            )
            // Blank titles are dropped before the 64-row cap, so up to 64 non-blank programs are
            // kept in list order. An empty list just clears the channel.
            for (program in programs
                .asSequence()
                .filter { it.title.isNotBlank() }
                .take(MAX_PROGRAMS_PER_CHANNEL)) {
                db.insertOrThrow(
                    "epg_programs",
                    null,
                    ContentValues().apply {
                        put("account_scope", accountScope)
                        put("channel_id", channelId)
                        put("title", program.title)
                        // Null fields are left out, so their columns stay NULL and loadScope reads
                        // them back as null.
                        program.description?.let { put("description", it) }
                        program.startTimestamp?.let { put("start_timestamp", it) }
                        program.stopTimestamp?.let { put("stop_timestamp", it) }
                        put("fetched_at_ms", fetchedAtMillis)
                    },
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun prune(nowSeconds: Long = System.currentTimeMillis() / 1000L) {
        // Rows with a null stop are never pruned here. They go only when their channel is replaced
        // or their scope is deleted.
        val cutoffSeconds = nowSeconds - TWO_HOURS_SECONDS
        writableDatabase.delete(
            "epg_programs",
            "stop_timestamp IS NOT NULL AND stop_timestamp < ?",
            arrayOf(cutoffSeconds.toString()),
        )
    }

    fun deleteScope(accountScope: String) {
        // A blank scope deletes nothing.
        if (accountScope.isBlank()) {
            return
        }
        writableDatabase.delete(
            "epg_programs",
            "account_scope = ?",
            arrayOf(accountScope),
        )
    }

    companion object {
        private const val DATABASE_NAME = "axis_epg.db"
        private const val DATABASE_VERSION = 2
        private const val MAX_PROGRAMS_PER_CHANNEL = 64
        /**
         * Shared by loadScope and prune, so both use the same two-hour grace after a program ends.
         */
        private const val TWO_HOURS_SECONDS = 2L * 60L * 60L
        private const val CACHE_HORIZON_SECONDS = 36L * 60L * 60L
    }
}
