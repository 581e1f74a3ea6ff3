/*
 * Checks the suggested-moments row: a Twitch channel lists its moments newest first and a tap sets
 * the preview start, and a YouTube video's most-replayed peak is offered and jumps the preview
 * there.
 */
package io.evdezo.clipper.picker

import android.view.View
import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import io.evdezo.clipper.picker.Rig.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotRowTest {
    @Test fun suggestedMomentsShowNewestFirstAndATapJumpsBeforeThem() {
        val p = Rig.open(Rig.main(), "https://www.twitch.tv/raptorplays")
        Rig.until("the suggestions") { p.texts().contains("Chat went wild") }
        val labels = p.texts()
        // Filtering keeps screen order, so this checks "Getaway crash" shows before "Chat went
        // wild".
        assertEquals(listOf("Getaway crash", "Chat went wild"), labels.filter { it == "Getaway crash" || it == "Chat went wild" })
        (p.text("Getaway crash").parent as View).performClick()
        // A tap starts the preview at 5390 s; the test name says this is before the moment.
        assertEquals(5390.0, p.one(PreviewTrim::class.java).picked()!!.start, 0.0)
    }

    @Test fun aVideosMostReplayedPartIsSuggested() {
        val p = Rig.open(Rig.main(), "https://www.youtube.com/watch?v=vodPast0001")
        Rig.until("the heatmap's peak") { p.texts().contains("Most replayed #1") }
        (p.text("Most replayed #1").parent as View).performClick()
        // The peak's row sets the start to 45 s.
        assertEquals(45.0, p.one(PreviewTrim::class.java).picked()!!.start, 0.0)
    }
}
