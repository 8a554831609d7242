/*
 * Persists the live-channel catalog and the stream settings from a successful provider sign-in as
 * one JSON file in the no-backup directory, so they can be restored later without asking the
 * provider again. save writes the file through a temporary file. load rebuilds a Snapshot, or
 * returns null for a missing, unreadable or channel-less file, and clear deletes the file.
 */
package net.zendalor.iptv.dev.data

import android.content.Context
import net.zendalor.iptv.dev.model.ProviderChannel
import net.zendalor.iptv.dev.provider.ProviderAuthResult
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ChannelCatalogCache(context: Context) {
    private val file = File(context.noBackupFilesDir, "axis_xtream_catalog_v1.json")

    data class Snapshot(
        val auth: ProviderAuthResult,
        val channels: List<ProviderChannel>
    )

    /**
     * Any parse or I/O exception is caught and turned into null, the same result as a missing
     * file; the returns inside the inline lambda exit load directly.
     */
    fun load(): Snapshot? = runCatching {
        if (!file.exists()) return null
        val root = JSONObject(file.readText())
        // An absent or empty extension list falls back to a single ts entry, so extensions.first()
        // below always has an element.
        val extensions = root.optJSONArray("live_extensions").toStringList().ifEmpty { listOf("ts") }
        val baseUrls = root.optJSONArray("live_base_urls").toStringList()
        val array = root.optJSONArray("channels") ?: return null
        val channels = buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // Entries that are not objects or have a blank stream_id are skipped. A blank name
                // or category gets a placeholder, and a blank logo or epg_id becomes null.
                val id = item.optString("stream_id", "").takeIf { it.isNotBlank() } ?: continue
                add(
                    ProviderChannel(
                        providerStreamId = id,
                        rawName = item.optString("name", "Channel $id").ifBlank { "Channel $id" },
                        rawCategory = item.optString("category", "Uncategorized").ifBlank { "Uncategorized" },
                        logoUrl = item.optString("logo", "").takeIf { it.isNotBlank() },
                        epgChannelId = item.optString("epg_id", "").takeIf { it.isNotBlank() },
                        null
                    )
                )
            }
        }
        // A file whose channels were all skipped counts as no cache, which matches save, since
        // save never writes an empty list.
        if (channels.isEmpty()) return null
        // success is set to true because save only writes after a successful sign-in; a blank
        // preferred extension falls back to the first listed one.
        val auth = ProviderAuthResult(
            success = true,
            preferredLiveExtension = root.optString("preferred_extension", extensions.first()).ifBlank { extensions.first() },
            alternateLiveExtension = root.optString("alternate_extension", "").takeIf { it.isNotBlank() },
            liveExtensions = extensions,
            liveBaseUrls = baseUrls
        )
        Snapshot(auth, channels)
    }.getOrNull()

    fun save(auth: ProviderAuthResult, channels: List<ProviderChannel>) {
        // Nothing is written for a failed sign-in or an empty list, so any earlier file stays in
        // place; serialization and write errors are swallowed.
        if (!auth.success || channels.isEmpty()) return
        runCatching {
            val root = JSONObject()
                .put("version", 1)
                .put("preferred_extension", auth.preferredLiveExtension)
                .put("alternate_extension", auth.alternateLiveExtension.orEmpty())
                .put("live_extensions", JSONArray(auth.liveExtensions))
                .put("live_base_urls", JSONArray(auth.liveBaseUrls))
            root.put(
                "channels",
                JSONArray().apply {
                    // A null category is stored as Uncategorized, and a null logo or EPG id is
                    // stored as an empty string, which load turns back into null.
                    channels.forEach { channel ->
                        put(
                            JSONObject()
                                .put("stream_id", channel.providerStreamId)
                                .put("name", channel.rawName)
                                .put("category", channel.rawCategory ?: "Uncategorized")
                                .put("logo", channel.logoUrl.orEmpty())
                                .put("epg_id", channel.epgChannelId.orEmpty())
                        )
                    }
                }
            )
            // Write to a temp file and swap it in; fall back to a direct write if the rename fails.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(file)) {
                file.writeText(root.toString())
                tmp.delete()
            }
        }
    }

    fun clear() {
        // A failed delete is ignored; a file left behind will still be returned by load.
        runCatching { file.delete() }
    }

    /**
     * Trims each entry, drops blank ones and removes duplicates, keeping the first occurrence in
     * order, so [" ts ", "", "ts", "m3u8"] becomes [ts, m3u8]; a null array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val value = optString(i, "").trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
    }
}
