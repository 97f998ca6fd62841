/*
 * Checks that the home-feed and genre caches and FavoritesManager's favourite keys are kept in
 * storage reached through the application context. The first test saves and loads back. The second
 * re-runs init between toggles so that each check reads stored state.
 */
package com.privelor.jukebox_new.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.privelor.jukebox_new.networking.models.GenreItem
import com.privelor.jukebox_new.networking.models.HomeResponse
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataCachesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cachesGiveBackWhatWasSavedAndNothingWhenEmpty() {
        // Both caches start with nothing saved, and load answers null.
        assertNull(HomeFeedCache.load(ctx))
        assertNull(GenreCache.load(ctx))
        val feed = HomeResponse(listOf(HomeSectionDto(listOf(HomeStationDto(id = "s1", name = "One")), type = "MY_LIBRARY")))
        HomeFeedCache.save(ctx, feed)
        GenreCache.save(ctx, listOf(GenreItem("Jazz"), GenreItem("Rock")))
        // The loaded feed equals the saved one, so every field used by equality survives the save
        // and load.
        assertEquals(feed, HomeFeedCache.load(ctx))
        assertEquals(listOf(GenreItem("Jazz"), GenreItem("Rock")), GenreCache.load(ctx))
    }

    @Test
    fun toggledFavouriteKeySurvivesReinit() {
        FavoritesManager.init(ctx)
        val key = FavoritesManager.stationKey(Station(name = "Radio X"))
        FavoritesManager.toggleFavorite(key)
        // Calling init again reloads from storage, so the key must have been persisted.
        FavoritesManager.init(ctx)
        assertTrue(key in FavoritesManager.favorites.value)
        // A second toggle on the same key removes it, and the next reload confirms the removal.
        FavoritesManager.toggleFavorite(key)
        FavoritesManager.init(ctx)
        assertFalse(key in FavoritesManager.favorites.value)
    }
}
