/*
 * Exercises the picker's filmstrip and the Storyboard behind it. Boards load in order and fill the
 * strip; zoom lowers seconds per picture, and a long press shows a popup preview that closes on
 * release. Live channels get frames from the archive or a notice that none are saved. Boards are
 * kept per link on disk and reopen with their span, and a frame grab from a server that never
 * answers ends with an "ffmpeg timeout" error.
 */
package io.evdezo.clipper.picker

import android.graphics.Rect
import io.evdezo.clipper.picker.Rig.described
import io.evdezo.clipper.picker.Rig.one
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilmstripTest {
    @Test fun twitchSeekPreviewsFillTheStripZoomAndPreviewOnLongPress() {
        val p = Rig.open(Rig.main(), "https://www.twitch.tv/videos/2200000001")
        val film = p.one(FilmstripView::class.java); val strip = p.one(FilmstripView.Strip::class.java)
        // stats() lists the boards in load order, so the HLS board must follow the storyboard.
        Rig.until("the HLS board after the storyboard") { film.stats().contains("boards=[tw-high, hls10]") }
        Rig.until("a sheet") { !film.stats().startsWith("first=-1") }
        assertNotNull(p.described("Zoom: whole per picture"))
        // spt is seconds per picture; zooming in must make it smaller.
        val whole = strip.spt
        p.described("Zoom in").performClick()
        Rig.until("the zoom") { strip.spt < whole }
        assertNotNull(p.described("Zoom: ${Math.round(strip.spt)} s per picture"))

        // side plus 2.5 pitches is the middle of the third picture.
        Rig.touch(strip, android.view.MotionEvent.ACTION_DOWN, strip.side + strip.pitch * 2.5f)
        Rig.until("the long-press preview") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        Rig.touch(strip, android.view.MotionEvent.ACTION_UP, strip.side + strip.pitch * 2.5f)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing != true)
    }

    @Test fun aLiveChannelShowsArchiveFramesOrSaysItKeepsNone() {
        val a = Rig.main()
        val live = Rig.open(a, "https://www.twitch.tv/raptorplays").one(FilmstripView::class.java)
        Rig.until("the live board") { live.stats().contains("boards=[live]") }
        // Each acquire is paired with a release.
        val sb = Storyboard.acquire(a, live.src)
        val b = sb.boards.single()
        assertEquals(20, b.count)
        // The newest frame is at index count - 1, 19 for the 20-frame live board.
        Rig.until("the newest frame from the archive") { sb.cached(b, b.count - 1) }
        assertNotNull(sb.tile(b, b.count - 1, Rect(), false))
        Storyboard.release(sb)

        val none = Rig.open(a, "https://www.twitch.tv/novaaim").one(FilmstripView::class.java)
        Rig.until("the answer") { none.stats().endsWith("This channel doesn't save its broadcasts — no previews") }
    }

    @Test fun boardsAreKeptPerLinkAndReopenWithTheirSpan() {
        val a = Rig.main()
        fun boards(link: String, dur: Double): Storyboard {
            val sb = Storyboard.acquire(a, PickSource(link, false, 0, dur, null))
            // A board load ends either with boards or with failed set, so the wait covers both.
            Rig.until("boards of $link") { sb.boards.isNotEmpty() || sb.failed }
            Storyboard.release(sb)
            return sb
        }
        val yt = boards("https://www.youtube.com/watch?v=vodPast0001", 0.0)
        assertEquals(listOf("0", "1", "2"), yt.boards.map { it.id })
        assertTrue(java.io.File(yt.dir, "boards.json").exists())
        val again = boards("https://www.youtube.com/watch?v=vodPast0001", 0.0)
        // The reopened boards carry the 0 to 120 s span even though duration 0.0 was passed.
        assertEquals(0.0, again.t0, 0.0); assertEquals(120.0, again.t1, 0.0)
        assertEquals(yt.boards.map { it.toJson().toString() }, again.boards.map { it.toJson().toString() })
        val tw = boards("https://www.twitch.tv/videos/2200000001", 60.0)
        // Each link gets its own directory.
        assertNotEquals(yt.dir, tw.dir)
        assertEquals("tw-high", tw.boards.first().id)
    }

    /** A frame grab from a server that takes the request and never answers is stopped by its timeout. */
    @Test fun aStalledFrameGrabEndsAtItsTimeout() {
        val sb = Storyboard.acquire(Rig.main(), PickSource("https://www.youtube.com/watch?v=vodPast0001", false, 0, 0.0, null))
        // ffmpeg is private, so it is reached by reflection.
        val ffmpeg = Storyboard::class.java.getDeclaredMethod("ffmpeg", Array<String>::class.java).apply { isAccessible = true }
        // A socket on a free port accepts the connection into its backlog but never replies, which
        // stalls the grab.
        java.net.ServerSocket(0).use { silent ->
            val out = java.io.File(sb.dir, "stalled.jpg").path
            val grab = java.util.concurrent.Executors.newSingleThreadExecutor().submit(java.util.concurrent.Callable {
                runCatching { ffmpeg.invoke(sb, arrayOf("-i", "http://127.0.0.1:${silent.localPort}/seg.ts", "-frames:v", "1", out)) }
                    .exceptionOrNull()?.cause?.message
            })
            // The 60 s bound stops the test from hanging if the timeout never fires.
            assertEquals("ffmpeg timeout", grab.get(60, java.util.concurrent.TimeUnit.SECONDS))
        }
        Storyboard.release(sb)
    }
}
