/*
 * Opens the Trending tab and waits until all four known titles are listed, then checks that a
 * platform filter and a game filter each narrow the list. listed() keeps only these four titles,
 * so other texts on screen never count.
 */
package io.evdezo.clipper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrendingTest {
    private val titles = listOf("GTA RP — heist night", "BGMI scrims live", "Ranked grind to Radiant", "Yesterday's clutch compilation")

    private fun listed(root: android.view.View) = Ui.texts(root).filter { it in titles }.toSet()

    @Test fun listsTheFeedAndNarrowsByPlatformAndGame() {
        val a = Ui.launch()
        val root = a.window.decorView
        Ui.tap(root, "Trending")
        Ui.until(what = "the feed") { listed(root).size == titles.size }

        Ui.tap(root, "Twitch")
        assertEquals(setOf("GTA RP — heist night", "Ranked grind to Radiant"), listed(root))

        // Resets the platform filter first: the expected game pair includes a title that the
        // platform filter had hidden.
        Ui.tap(root, "All")
        Ui.tap(root, "BGMI", part = true)
        assertEquals(setOf("BGMI scrims live", "Yesterday's clutch compilation"), listed(root))
    }

}
