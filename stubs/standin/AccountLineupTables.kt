/*
 * The account's profile, lineup and category-settings rows for the sign-in stand-in (not the real
 * service), kept in memory per owner. Reads answer the REST table calls that LineupSyncClient
 * makes: eq. filters on any column, order, limit, offset and the selected columns, only ever over
 * the caller's own rows. The two save functions store a lineup or category settings when the
 * expected revision equals the row's (0 for no row), moving it on by one; a stale one gets the
 * current revision as a conflict. A lineup row is made only by a seed into one of the owner's
 * profiles; an edit or clear of a missing row, or settings for a lineup that does not exist, is
 * not_found. Profiles, and changes made elsewhere (the website or another TV), come in through
 * addProfile and change.
 */
package standin

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class AccountLineupTables {
    private class Row(
        val owner: String,
        val profileId: String,
        val sharedServiceId: String,
        var label: String,
        var revision: Long = 0,
        var lastMutationId: String = "",
        var body: JSONObject = JSONObject(),
    )

    private class Profile(val owner: String, val id: String, val name: String)

    private val profiles = ArrayList<Profile>()
    private val lineups = ArrayList<Row>()
    private val categories = ArrayList<Row>()

    fun addProfile(owner: String, name: String): String =
        UUID.randomUUID().toString().also { profiles += Profile(owner, it, name) }

    fun lineups(owner: String, profileId: String): Map<String, JSONObject> =
        lineups.filter { it.owner == owner && it.profileId == profileId }.associate { it.sharedServiceId to it.body }

    /** Replaces a stored lineup (or, with settings = true, category settings) and returns its new revision. */
    fun change(owner: String, profileId: String, sharedServiceId: String, body: JSONObject, settings: Boolean = false): Long {
        val row = find(if (settings) categories else lineups, owner, profileId, sharedServiceId)
            ?: if (settings) Row(owner, profileId, sharedServiceId, "").also(categories::add) else error("no lineup")
        return store(row, UUID.randomUUID().toString(), body)
    }

    fun read(owner: String, uri: URI): Pair<Int, Any?> {
        val rows = when (uri.path.removePrefix("/rest/v1/")) {
            "covia_profiles" -> profiles.filter { it.owner == owner }.map {
                JSONObject().put("id", it.id).put("owner_id", it.owner).put("name", it.name)
            }
            "covia_profile_lineups" -> lineups.filter { it.owner == owner }.map { columns(it).put("service_label", it.label).put("lineup", it.body) }
            "covia_profile_category_settings" -> categories.filter { it.owner == owner }.map { columns(it).put("settings", it.body) }
            else -> return 404 to JSONObject().put("error", "no such table")
        }
        val query = uri.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate { part ->
            part.substringBefore('=') to URLDecoder.decode(part.substringAfter('='), "UTF-8")
        }
        var found = rows.filter { row ->
            query.all { (column, value) -> !value.startsWith("eq.") || row.opt(column)?.toString() == value.removePrefix("eq.") }
        }
        query["order"]?.let { order ->
            found = found.sortedBy { it.getString(order.substringBefore('.')) }
            if (order.endsWith(".desc")) found = found.reversed()
        }
        found = found.drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
        val select = query["select"]?.split(',') ?: return 200 to JSONArray(found)
        if (found.isNotEmpty() && select.any { !found[0].has(it) }) return 400 to JSONObject().put("error", "no such column")
        return 200 to JSONArray(found.map { row -> JSONObject().apply { select.forEach { put(it, row.get(it)) } } })
    }

    fun saveLineup(owner: String, json: JSONObject): Pair<Int, Any?> {
        val lineup = json.getJSONObject("p_lineup")
        val channels = lineup.getJSONArray("channels").length()
        val intent = json.getString("p_intent")
        val fits = when (intent) {
            "seed" -> json.has("p_service_label") && channels > 0
            "edit" -> channels > 0
            "clear" -> channels == 0
            else -> false
        }
        if (!fits || lineup.keys().asSequence().toSet() != setOf("channels", "snaps")) return 422 to JSONObject().put("error", "invalid lineup")
        val profileId = json.getString("p_profile_id")
        val sharedServiceId = json.getString("p_shared_service_id")
        val expected = json.getLong("p_expected_revision")
        var row = find(lineups, owner, profileId, sharedServiceId)
        if (row == null) {
            if (intent != "seed" || expected != 0L || profiles.none { it.owner == owner && it.id == profileId }) return 200 to notFound()
            row = Row(owner, profileId, sharedServiceId, json.getString("p_service_label")).also(lineups::add)
        }
        return saved(row, expected, json.getString("p_mutation_id"), lineup)
    }

    fun saveCategories(owner: String, json: JSONObject): Pair<Int, Any?> {
        val settings = json.getJSONObject("p_settings")
        if (settings.keys().asSequence().toSet() != setOf("hiddenCategories", "customOrder", "sortMode")) {
            return 422 to JSONObject().put("error", "invalid settings")
        }
        val profileId = json.getString("p_profile_id")
        val sharedServiceId = json.getString("p_shared_service_id")
        val expected = json.getLong("p_expected_revision")
        var row = find(categories, owner, profileId, sharedServiceId)
        if (row == null) {
            if (expected != 0L || find(lineups, owner, profileId, sharedServiceId) == null) return 200 to notFound()
            row = Row(owner, profileId, sharedServiceId, "").also(categories::add)
        }
        return saved(row, expected, json.getString("p_mutation_id"), settings)
    }

    private fun saved(row: Row, expected: Long, mutationId: String, body: JSONObject): Pair<Int, Any?> =
        if (row.revision != expected) {
            200 to JSONObject().put("status", "conflict").put("revision", row.revision)
        } else {
            200 to JSONObject().put("status", "saved").put("revision", store(row, mutationId, body))
        }

    private fun store(row: Row, mutationId: String, body: JSONObject): Long {
        row.revision += 1
        row.lastMutationId = mutationId
        row.body = body
        return row.revision
    }

    private fun find(rows: List<Row>, owner: String, profileId: String, sharedServiceId: String) =
        rows.firstOrNull { it.owner == owner && it.profileId == profileId && it.sharedServiceId == sharedServiceId }

    private fun columns(row: Row) = JSONObject()
        .put("owner_id", row.owner)
        .put("profile_id", row.profileId)
        .put("shared_service_id", row.sharedServiceId)
        .put("revision", row.revision)
        .put("last_mutation_id", row.lastMutationId)

    private fun notFound() = JSONObject().put("status", "not_found").put("revision", JSONObject.NULL)
}
