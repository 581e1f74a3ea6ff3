package io.evdezo.clipper.picker

import android.view.MotionEvent
import io.evdezo.clipper.picker.Rig.one
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewTrimTest {
    @Test fun theChosenSpanPlaysInALoop() {
        val p = Rig.open(Rig.main(), "https://www.youtube.com/watch?v=vodPast0001")
        val preview = p.one(PreviewTrim::class.java)
        Rig.until("the preview") { preview.available }
        preview.seekAndSelect(40.0, 45.0)
        val trim = p.one(TrimStrip::class.java)
        Rig.until("playing near the end of the span") { trim.pos in 44.0..45.0 }
        Rig.until("the loop back to its start") { trim.pos in 40.0..42.0 }
        assertEquals(Picked(40.0, 45.0), preview.picked())
    }

    @Test fun aLiveYouTubeStreamShowsFramesAndPlaysASpanFromItsPieces() {
        val p = Rig.open(Rig.main(), "https://www.youtube.com/watch?v=miraLive001")
        val preview = p.one(PreviewTrim::class.java)
        val film = p.one(FilmstripView::class.java)
        Rig.until("the live head") { preview.available && preview.agoNow(0.0) != null }
        preview.quick(30)
        val span = preview.picked()!!
        val trim = p.one(TrimStrip::class.java)
        Rig.until("the span playing from its pieces", 60_000) { trim.pos > span.start + 0.2 && trim.pos < span.end }
        assertTrue(p.one(WindowStrip::class.java).frames!!.bitmaps.any { it != null })
        Rig.until("a frame of the live board") { !film.stats().startsWith("first=-1") && film.stats().contains("boards=[live]") }
    }

    @Test fun handlesKeepTheClipFiveSecondsToThreeMinutesAndBehindTheHead() {
        val p = Rig.open(Rig.main(), "https://www.twitch.tv/raptorplays")
        val preview = p.one(PreviewTrim::class.java)
        Rig.until("the live head") { preview.available && preview.agoNow(0.0) != null }
        preview.quick(30)
        val w = p.one(WindowStrip::class.java)
        val hw = 14 * w.resources.displayMetrics.density
        fun x(t: Double) = (hw + (t - w.winS) / (w.winE - w.winS) * (w.width - 2 * hw)).toFloat()
        fun drag(from: Float, to: Float) {
            Rig.touch(w, MotionEvent.ACTION_DOWN, from); Rig.touch(w, MotionEvent.ACTION_MOVE, to); Rig.touch(w, MotionEvent.ACTION_UP, to)
        }
        drag(x(w.selE) + hw / 2, w.width.toFloat())
        val head = preview.agoNow(0.0)!!
        assertTrue("${preview.picked()} past $head", preview.picked()!!.end <= head)
        drag(x(w.selS) - hw / 2, 0f)
        assertEquals(180.0, preview.picked()!!.let { it.end - it.start }, 0.01)
        drag(x(w.selS) - hw / 2, w.width.toFloat())
        assertEquals(5.0, preview.picked()!!.let { it.end - it.start }, 0.01)
    }
}
