/*
 * Launches the app and checks that its single BottomNav lists Create, Clips and Trending in that
 * order by description, with the first selected and the create view shown.
 */
package io.evdezo.clipper

import io.evdezo.clipper.ui.BottomNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launchShowsTheThreeTabs() {
        val a = Ui.launch()
        val root = a.window.decorView
        val nav = Ui.views(root).filterIsInstance<BottomNav>().single()
        assertEquals(listOf("Create", "Clips", "Trending"), nav.items.map { it.contentDescription.toString() })
        assertEquals(0, nav.index)
        assertTrue(a.create.isShown)
    }
}
