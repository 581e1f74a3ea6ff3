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
        val got = ArrayList<Rig.Got>()
        val a = Rig.main()
        val p = Rig.open(a, "https://www.twitch.tv/raptorplays", 30.0, got)
        val preview = p.one(PreviewTrim::class.java)
        Rig.until("the live head") { preview.available && preview.agoNow(0.0) != null }
        p.text("1 min").performClick()
        val pick = preview.picked()!!
        assertEquals(70.0, preview.agoNow(pick.start)!!, 0.5)
        assertEquals(30.0, pick.end - pick.start, 0.01)
        p.text("Use this moment").performClick()
        assertEquals(70, got.single().box)

        // No archive, no live preview: the grab goes back unplaced, of the card's length (at most 3 min).
        val q = Rig.open(a, "https://www.twitch.tv/novaaim", 300.0, got)
        q.text("2 min").performClick()
        assertEquals(Picked(-1.0, 179.0), got.last().p)
        assertEquals(130, got.last().box)
        assertEquals(180.0, got.last().len, 0.0)
    }
}
