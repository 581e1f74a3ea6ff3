package io.evdezo.clipper.picker

import io.evdezo.clipper.picker.Rig.described
import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import io.evdezo.clipper.picker.Rig.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentPickerTest {
    private val vod = "https://www.youtube.com/watch?v=vodPast0001"

    @Test fun aTappedFrameIsUsedAndReturnedToTheCard() {
        val got = ArrayList<Rig.Got>()
        val p = Rig.open(Rig.main(), vod, 30.0, got)
        assertTrue(p.texts().containsAll(listOf("PICK A MOMENT", "Yesterday's clutch compilation", "ENDED", "Drag the stream bar or pick a moment above")))
        val use = p.text("Use this moment")
        use.performClick()
        assertTrue(got.isEmpty())

        val strip = p.one(FilmstripView.Strip::class.java)
        Rig.until("a storyboard sheet") { !p.one(FilmstripView::class.java).stats().startsWith("first=-1") }
        Rig.tap(strip, strip.side + strip.pitch * 1.5f)
        val at = strip.spt
        assertEquals(Picked(at, at + 30), p.one(PreviewTrim::class.java).picked())
        use.performClick()
        assertEquals(1, got.size)
        assertEquals(Picked(at, at + 30), got[0].p)
        assertEquals(Math.floor(at).toInt(), got[0].box)
        assertEquals(30.0, got[0].len, 0.0)
        Rig.until("the sheet to close") { p.isFinishing }
    }

    @Test fun closingGivesNoMoment() {
        val got = ArrayList<Rig.Got>()
        val p = Rig.open(Rig.main(), vod, 30.0, got)
        p.one(PreviewTrim::class.java).seekAndSelect(40.0)
        p.described("Close").performClick()
        Rig.until("the sheet to go") { p.isFinishing }
        assertTrue(got.isEmpty())
    }
}
