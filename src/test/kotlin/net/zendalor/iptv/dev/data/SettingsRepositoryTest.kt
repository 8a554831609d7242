package net.zendalor.iptv.dev.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = DataHost.start()
    private val repository = SettingsRepository(context)
    private val catalogue = sequenceOf("a", "b", "c")

    @Test
    fun myChannelsToggleReorderAndSnapSurviveANewRepository() = runBlocking {
        assertEquals(true, repository.toggleFavoriteChannel("s1", "c", catalogue))
        assertEquals(true, repository.addFavoriteChannel("s1", "a", catalogue))
        var lineup = repository.favoriteLineup("s1").first()
        assertEquals(listOf("c", "a"), lineup.order)
        assertTrue(repository.setFavoriteChannelOrder("s1", listOf("a", "c", "x"), lineup) { true })
        lineup = repository.favoriteLineup("s1").first()
        assertTrue(repository.setFavoriteChannelSnap("s1", "c", 2, lineup))

        lineup = SettingsRepository(context).favoriteLineup("s1").first()
        assertEquals(SavedFavoriteLineup(setOf("a", "c"), listOf("a", "c"), mapOf("c" to 2)), lineup)
        assertEquals(4L, repository.lineupSyncSnapshot("s1").first().localEditGeneration)

        // Toggling out drops the channel from the order and its snap.
        assertEquals(false, repository.toggleFavoriteChannel("s1", "c", expected = lineup))
        assertEquals(SavedFavoriteLineup(setOf("a"), listOf("a"), emptyMap()), repository.favoriteLineup("s1").first())
        assertEquals(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), repository.favoriteLineup("s2").first())
    }

    @Test
    fun aStaleExpectedLineupWritesNothing() = runBlocking {
        repository.toggleFavoriteChannel("s1", "a", catalogue)
        val stale = repository.favoriteLineup("s1").first()
        repository.toggleFavoriteChannel("s1", "b", catalogue)
        val current = repository.favoriteLineup("s1").first()

        assertNull(repository.toggleFavoriteChannel("s1", "a", expected = stale))
        assertFalse(repository.setFavoriteChannelOrder("s1", listOf("b", "a"), stale) { true })
        assertFalse(repository.setFavoriteChannelOrder("s1", listOf("b", "a"), current) { false })
        assertFalse(repository.setFavoriteChannelSnap("s1", "c", 1, current))
        assertEquals(current, repository.favoriteLineup("s1").first())
        // Adding a member again succeeds without a write.
        assertEquals(true, repository.addFavoriteChannel("s1", "a"))
        assertEquals(current, repository.favoriteLineup("s1").first())
    }

    @Test
    fun programRemindersAreSetAndRemoved() = runBlocking {
        val late = AxisProgramReminder(" news ", "News", "Late", 2_000L, null)
        val early = AxisProgramReminder("film", "Film", "Early", 1_000L, 1_500L)
        repository.setProgramReminder("s1", late, true)
        repository.setProgramReminder("s1", early, true)
        repository.setProgramReminder("s1", late.copy(programTitle = "Late again"), true)
        assertEquals(listOf(early, late.copy(programTitle = "Late again")), repository.programReminders("s1").first())
        assertEquals(emptyList<AxisProgramReminder>(), repository.programReminders("s2").first())

        repository.removeProgramReminders("s1", setOf("news@2000"))
        assertEquals(listOf(early), repository.programReminders("s1").first())
        repository.setProgramReminder("s1", early, false)
        assertEquals(emptyList<AxisProgramReminder>(), repository.programReminders("s1").first())
    }

    @Test
    fun providerCategoriesAreHiddenReorderedSortedAndRestored() = runBlocking {
        val provider = listOf("Sports", "news", "Movies", "Kids")
        repository.setCategoryHidden("svc", "Kids", true)
        repository.setCategoriesHidden("svc", setOf("Movies", "Sports"), true)
        repository.setCategoriesHidden("svc", setOf("Sports"), false)
        var saved = repository.categoryPersonalization("svc").first()
        assertEquals(listOf("Sports", "news"), resolveProviderCategories(provider, saved))

        assertTrue(repository.setCategoryCustomOrder("svc", listOf("news", "Sports"), saved))
        assertFalse(repository.setCategoryCustomOrder("svc", listOf("Sports", "news"), saved))
        saved = repository.categoryPersonalization("svc").first()
        assertEquals(CategorySortMode.CUSTOM, saved.sortMode)
        assertEquals(listOf("news", "Sports"), resolveProviderCategories(provider, saved))

        repository.setCategorySortMode("svc", CategorySortMode.ALPHABETICAL)
        saved = repository.categoryPersonalization("svc").first()
        assertEquals(listOf("news", "Sports"), resolveProviderCategories(listOf("Sports", "news"), saved))
        assertEquals(5L, repository.categorySyncSnapshot("svc", "s1").first().localEditGeneration)

        assertFalse(repository.restoreCategoryDefaults("svc", CategoryPersonalization()))
        assertTrue(repository.restoreCategoryDefaults("svc", saved))
        assertEquals(CategoryPersonalization(), repository.categoryPersonalization("svc").first())
        assertEquals(CategoryPersonalization(), repository.categoryPersonalization("other").first())
    }

    @Test
    fun lastSuccessfulChannelFollowsTheDefaultServiceAndOnboardingIsRemembered() = runBlocking {
        var default: String? = "svc-a"
        val change = DefaultTvServiceChange(
            { it == "svc-a" || it == "svc-b" },
            { default },
            { default = it; true },
            repository::setLastSuccessfulChannelId,
        )
        repository.setLastChannelId("101")
        change.rememberChannel("svc-a", "101")
        change.rememberChannel("svc-b", "202")
        assertEquals("101", SettingsRepository(context).lastSuccessfulChannelId.first())
        assertEquals("101", repository.lastChannelId.first())

        assertFalse(change.changeDefault("svc-x"))
        assertTrue(change.changeDefault("svc-b"))
        assertEquals("svc-b", default)
        assertNull(repository.lastSuccessfulChannelId.first())

        assertFalse(repository.onboardingComplete.first())
        repository.setOnboardingComplete(true)
        assertTrue(SettingsRepository(context).onboardingComplete.first())
    }
}
