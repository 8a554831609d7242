/*
 * Tracks which service the live TV guide is browsing, which channel is playing and which channels
 * last played successfully. It resolves channel keys through the per-service sessions. Every
 * selection goes through selectResolved, which either returns Fullscreen or sets playing and
 * returns Tune. markSuccessful then moves the playing channel into the success history and the
 * recent list. Guide positions are kept in two maps: guideHomePositions belongs to the guide
 * session opened by beginFreshGuide, and positions holds remembered ones. forgetService clears all
 * of this state for one service.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey

internal class LiveTvNavigation(
    val defaultServiceId: String,
    private val session: (String) -> LiveTvServiceSession?,
) {
    data class GuidePosition(
        val category: String?,
        val focusedChannelId: AxisChannelId?,
        val firstVisibleIndex: Int = 0,
    )

    sealed interface Selection {
        data object Unavailable : Selection
        data object Fullscreen : Selection
        class Tune(val target: ServiceChannel) : Selection
    }

    var browsedServiceId by mutableStateOf(defaultServiceId)
        private set
    var playing by mutableStateOf<ServiceChannel?>(null)
        private set
    var lastSuccessful by mutableStateOf<ServiceChannel?>(null)
        private set
    var previousSuccessful by mutableStateOf<ServiceChannel?>(null)
        private set

    /**
     * Newest key first, capped at seven by markSuccessful. recentChannels drops the playing key
     * and any key that no longer resolves, then keeps six, so one slot is spare for the excluded
     * playing channel.
     */
    private var recentKeys by mutableStateOf<List<ServiceChannelKey>>(emptyList())
    fun recentChannels(): List<ServiceChannel> =
        recentKeys
            .filterNot { it == playing?.key }
            .mapNotNull(::resolve)
            .take(6)

    // Starts a new guide session on the favorites category of the browsed service.
    fun beginFreshGuide() {
        guideHomePositions.clear()
        guideHomePositions[browsedServiceId] = GuidePosition(category = AXIS_FAVORITES_CATEGORY, focusedChannelId = null)
    }

    // A home position set by the current guide session takes precedence over the remembered one.
    fun guidePosition(serviceId: String): GuidePosition? =
        guideHomePositions[serviceId] ?: positions[serviceId]

    /**
     * Null when no session exists for the browsed service.
     */
    val guideSession: LiveTvServiceSession? get() = session(browsedServiceId)
    val playingServiceId: String? get() = playing?.serviceId

    /**
     * Switches only to services that currently have a session, and reports whether it switched.
     */
    fun browse(serviceId: String): Boolean =
        if (session(serviceId) == null) false else { browsedServiceId = serviceId; true }

    fun rememberPosition(serviceId: String, position: GuidePosition) {
        if (session(serviceId) == null) return
        // Negative scroll indices are clamped, so -3 is stored as 0.
        val normalized = position.copy(firstVisibleIndex = position.firstVisibleIndex.coerceAtLeast(0))
        val hiddenLanding = guideHomePositions[serviceId]
        // A session home position survives only while the category stays the same. For example,
        // after beginFreshGuide, remembering a favorites position updates the home entry.
        // Remembering "News" instead removes the home entry and writes to positions, so
        // guidePosition falls back to positions from then on.
        if (hiddenLanding != null && hiddenLanding.category == position.category) guideHomePositions[serviceId] = normalized
        else {
            guideHomePositions.remove(serviceId)
            positions[serviceId] = normalized
        }
    }
    fun position(serviceId: String): GuidePosition? = positions[serviceId]

    fun forgetService(serviceId: String) {
        if (playing?.serviceId == serviceId) playing = null
        if (lastSuccessful?.serviceId == serviceId) lastSuccessful = null
        if (previousSuccessful?.serviceId == serviceId) previousSuccessful = null
        recentKeys = recentKeys.filterNot { it.serviceId == serviceId }
        successfulByService.remove(serviceId)
        positions.remove(serviceId)
        guideHomePositions.remove(serviceId)
    }

    private fun resolve(key: ServiceChannelKey): ServiceChannel? =
        (session(key.serviceId)?.loadState as? LiveTvServiceSession.LoadState.Ready)
            ?.channels
            ?.firstOrNull { it.key == key }

    fun selectFromGuide(ownerServiceId: String, channelId: AxisChannelId, playerReady: Boolean): Selection {
        // Only channels of the currently browsed service can be picked from the guide.
        if (ownerServiceId != browsedServiceId) return Selection.Unavailable
        return select(ServiceChannelKey(ownerServiceId, channelId), playerReady)
    }

    fun selectFromFullscreenCategory(
        ownerServiceId: String,
        category: String?,
        channelId: AxisChannelId,
        expectedReady: LiveTvServiceSession.LoadState.Ready,
        playerReady: Boolean,
    ): Selection {
        // A missing position or a null category both count as favorites.
        val currentCategory = guidePosition(ownerServiceId)?.category ?: AXIS_FAVORITES_CATEGORY
        val targetCategory = category ?: AXIS_FAVORITES_CATEGORY
        // Category hopping in fullscreen is allowed only on the playing service, and only within
        // the category the guide position shows.
        if (ownerServiceId != playingServiceId || targetCategory != currentCategory) {
            return Selection.Unavailable
        }
        // This is a reference check. If the session reloaded after the caller read its channel
        // list, the new Ready object differs and the pick is rejected.
        if (session(ownerServiceId)?.loadState !== expectedReady) return Selection.Unavailable
        val target = resolve(ServiceChannelKey(ownerServiceId, channelId))
            ?: return Selection.Unavailable
        // Favorites accepts any resolvable channel; any other category must contain the target.
        if (targetCategory != AXIS_FAVORITES_CATEGORY && target.channel.category != targetCategory) {
            return Selection.Unavailable
        }
        return selectResolved(target, playerReady).also { selection ->
            if (selection != Selection.Unavailable) {
                // Keeps the current scroll index, moves focus to the picked channel, and makes the
                // guide browse the playing service.
                rememberPosition(
                    ownerServiceId,
                    GuidePosition(
                        targetCategory,
                        channelId,
                        guidePosition(ownerServiceId)?.firstVisibleIndex ?: 0,
                    ),
                )
                browse(ownerServiceId)
            }
        }
    }

    fun select(key: ServiceChannelKey, playerReady: Boolean): Selection {
        val target = resolve(key) ?: return Selection.Unavailable
        return selectResolved(target, playerReady)
    }

    /**
     * Fullscreen is returned only when the same channel is already playing and the player is
     * ready. Otherwise, even the same channel is tuned again.
     */
    private fun selectResolved(target: ServiceChannel, playerReady: Boolean): Selection =
        if (playing?.key == target.key && playerReady) Selection.Fullscreen
        else {
            playing = target
            Selection.Tune(target)
        }

    fun markSuccessful(key: ServiceChannelKey): Boolean {
        // Reports for a key that is no longer playing are ignored and return false.
        val current = playing?.takeIf { it.key == key } ?: return false
        // Repeated success on the same key leaves the history alone, so previousSuccessful is
        // always a different channel.
        if (lastSuccessful?.key != key) {
            previousSuccessful = lastSuccessful
            lastSuccessful = current
        }
        // For example, recent [A, B, C] followed by success on B becomes [B, A, C].
        if (recentKeys.firstOrNull() != key) recentKeys = (listOf(key) + recentKeys.filterNot { it == key }).take(7)
        successfulByService[key.serviceId] = current
        return true
    }

    // Falls back to the last channel that played successfully on the current service.
    fun sameServiceRecovery(): ServiceChannel? {
        val current = playing ?: return null
        // The current channel is excluded. resolve looks the key up again, so this returns null if
        // the session is not Ready or the channel has disappeared.
        return successfulByService[current.serviceId]
            ?.takeIf { it.key != current.key }
            ?.let { resolve(it.key) }
    }

    // Resolves a bare channel id against the default service.
    fun legacyStartupTarget(id: String?): ServiceChannel? =
        id?.let { resolve(ServiceChannelKey(defaultServiceId, AxisChannelId(it))) }

    private val positions = mutableMapOf<String, GuidePosition>()
    private val guideHomePositions = mutableMapOf<String, GuidePosition>()
    private val successfulByService = mutableMapOf<String, ServiceChannel>()
}

/**
 * Null selects favorites; a category missing from the map yields an empty list.
 */
internal fun categoryChannels(
    category: String?,
    favoriteChannels: List<AxisChannel>,
    channelsByCategory: Map<String, List<AxisChannel>>,
): List<AxisChannel> = when (category ?: AXIS_FAVORITES_CATEGORY) {
    AXIS_FAVORITES_CATEGORY -> favoriteChannels
    else -> channelsByCategory[category].orEmpty()
}
