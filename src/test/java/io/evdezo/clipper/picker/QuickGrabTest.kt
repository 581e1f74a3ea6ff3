/*
 * Checks the quick grab buttons on two Twitch channels. On the first, a live head is known, so the
 * 1 min button places a 30 s span behind it, which Use this moment writes to the card. On the
 * second, the 2 min button alone fills the card.
 */
package io.evdezo.clipper.picker

import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickGrabTest {
    @Test fun aQuickButtonClipsWhatJustHappened() {
        val a = Rig.main()
        val p = Rig.open(a, "https://www.twitch.tv/raptorplays")
        val preview = p.one(PreviewTrim::class.java)
        Rig.until("the live head") { preview.available && preview.agoNow(0.0) != null }
        p.text("1 min").performClick()
        val pick = preview.picked()!!
        // The start sits 70 s behind the head, which the card shows as −1:10.
        assertEquals(70.0, preview.agoNow(pick.start)!!, 0.5)
        assertEquals(30.0, pick.end - pick.start, 0.01)
        p.text("Use this moment").performClick()
        assertEquals("−1:10", a.card.timeEdit.text.toString())

        // No archive, no live preview: the grab goes back unplaced, the requested span plus 10 s.
        val q = Rig.open(a, "https://www.twitch.tv/novaaim")
        q.text("2 min").performClick()
        // No Use this moment press follows here: the 2 min press alone writes −2:10 and a 30 s
        // length.
        assertEquals("−2:10", a.card.timeEdit.text.toString())
        assertEquals(30.0, a.card.len, 0.0)
    }
}
