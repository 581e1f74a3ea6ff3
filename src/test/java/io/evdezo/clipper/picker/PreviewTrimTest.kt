/*
 * Exercises the views behind the picker's preview: looping playback of a chosen span, frames and
 * piece playback on a live stream, limits on the handles, hit tests on strips barely wider than
 * their insets, and dropping frames cut for a window that has been left. The first three tests
 * open the picker through Rig and poll with Rig.until. The last two build TrimStrip, WindowStrip
 * and WindowFrames directly. The last one serves its video from a local socket whose answers are
 * held back by a latch.
 */
package io.evdezo.clipper.picker

import io.evdezo.clipper.picker.Rig.one
import androidx.media3.datasource.DataSource
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreviewTrimTest {
    @Test fun theChosenSpanPlaysInALoop() {
        val p = Rig.open(Rig.main(), "https://www.youtube.com/watch?v=vodPast0001")
        val preview = p.one(PreviewTrim::class.java)
        Rig.until("the preview") { preview.available }
        // Selects 40 to 45 s. The two waits below pass in turn only if the playhead reaches the
        // span's last second and then comes back to within 2 s of its start.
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
        // agoNow(0.0) turns non-null once a live head is known, and quick(30) is only called after
        // that.
        Rig.until("the live head") { preview.available && preview.agoNow(0.0) != null }
        preview.quick(30)
        val span = preview.picked()!!
        val trim = p.one(TrimStrip::class.java)
        // Allows 60 s for this wait instead of the 40 s default of Rig.until.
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
        // hw is 14 dp in pixels, the inset x(t) keeps at each side. With density 1 on a 330 px
        // strip, a time midway through the window maps to 14 + 0.5 × 302 = 165.
        val hw = 14 * w.resources.displayMetrics.density
        fun x(t: Double) = (hw + (t - w.winS) / (w.winE - w.winS) * (w.width - 2 * hw)).toFloat()
        // Grabs the end handle half an inset past the selection's end and drags it to the right
        // edge. The assertion then requires the end to stay at or behind the head.
        Rig.drag(w, x(w.selE) + hw / 2, w.width.toFloat())
        val head = preview.agoNow(0.0)!!
        assertTrue("${preview.picked()} past $head", preview.picked()!!.end <= head)
        // Dragging the start handle to the left edge stretches the span to the 180 s cap. Dragging
        // it to the right edge shrinks it to the 5 s floor.
        Rig.drag(w, x(w.selS) - hw / 2, 0f)
        assertEquals(180.0, preview.picked()!!.let { it.end - it.start }, 0.01)
        Rig.drag(w, x(w.selS) - hw / 2, w.width.toFloat())
        assertEquals(5.0, preview.picked()!!.let { it.end - it.start }, 0.01)
    }

    @Test fun whereTheRoomIsShortDragsAndTapsStayInTheWindow() {
        val c = RuntimeEnvironment.getApplication()
        val hw = 14 * c.resources.displayMetrics.density
        // The strip is 300 px between its insets, so x(t) = hw + (t − winS) / (winE − winS) × 300.
        val trim = TrimStrip(c).apply { layout(0, 0, (300 + 2 * hw).toInt(), 40) }
        fun x(t: Double) = (hw + (t - trim.winS) / (trim.winE - trim.winS) * 300).toFloat()
        // The window is 10 to 13 s and the selection fills it. A drag from the start handle to the
        // 11 s mark still leaves selS at 10.
        trim.set(10.0, 13.0, 10.0, 13.0)
        Rig.drag(trim, x(10.0) - hw / 2, x(11.0))
        assertEquals("a 3 s window keeps the start handle at its start", 10.0, trim.selS, 0.0)
        // A 20 s selection (5 to 25) sits in a 10 s window (10 to 20). Dragging its middle by 1 s
        // puts selS at the window's start.
        trim.set(10.0, 20.0, 5.0, 25.0)
        Rig.drag(trim, x(15.0), x(16.0))
        assertEquals("a selection longer than the window moves to its start", 10.0, trim.selS, 0.0)

        // With availE at 50, the known end lies before the window's 100 s start. A tap at x = 300,
        // near the window's end, therefore seeks to 100.
        val w = WindowStrip(c).apply { layout(0, 0, (300 + 2 * hw).toInt(), 60); set(100.0, 400.0, 120.0, 150.0); availE = 50.0 }
        var seek = -1.0
        w.onSeek = { seek = it }
        Rig.tap(w, w.width - 2 * hw)
        assertEquals("known end before the window", 100.0, seek, 0.0)
    }

    /** Frames still being cut for a window the user has left are not kept as frames of the new window. */
    @Test fun framesOfALeftWindowAreNotFiledUnderTheNewOne() {
        val app = Rig.main()
        // Builds a 70 s clip at 10 fps with a keyframe every 10 frames through the machine's
        // ffmpeg. Its bytes are kept in memory for the server below.
        val video = stand.Stand.made("window.mp4", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=10:duration=70",
            "-c:v", "libx264", "-g", "10", "-movflags", "+faststart").readBytes()
        // release holds back every answer. asked counts accepted connections, and served counts
        // handler threads that have ended.
        val release = CountDownLatch(1); val asked = AtomicInteger(); val served = AtomicInteger()
        ServerSocket(0).use { srv ->
            // A slow source: it answers each frame's request only once the window has moved on.
            thread(isDaemon = true) {
                while (!srv.isClosed) { val s = runCatching { srv.accept() }.getOrNull() ?: break
                    asked.incrementAndGet()
                    thread(isDaemon = true) { runCatching { s.use {
                        // Reads the request head up to its blank line, then blocks on the latch
                        // before answering with the whole clip over HTTP/1.0.
                        val rd = s.getInputStream().bufferedReader(); while (rd.readLine().orEmpty().isNotEmpty()) {}
                        release.await()
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: ${video.size}\r\n\r\n".toByteArray() + video)
                        // Drains the socket until the client closes it, so served rises only after
                        // the reader is done.
                        s.getOutputStream().flush(); while (rd.read() >= 0) {}
                    } }; served.incrementAndGet() }
                }
            }
            val frames = WindowFrames(app) {}
            frames.setWindow(0.0, 60.0)
            // Loads frames for the 0 to 60 s window from the local address. The DataSource.Factory
            // throws if called, so any use of it fails.
            frames.fromYouTube("http://127.0.0.1:${srv.localPort}/v.mp4", video.size.toLong(), emptyMap(), null, DataSource.Factory { error("unused") })
            // Six requests reach the server for the first window, and none of them is answered
            // yet.
            Rig.until("the first frames asked for") { asked.get() == 6 }
            // The window moves to 600 to 660 s before the latch opens, so every answer arrives
            // after its window was left.
            frames.setWindow(600.0, 660.0)
            release.countDown()
            Rig.until("the frames cut") { served.get() == 6 }
            // Leaves a second for any filing that runs after the last handler ends.
            Thread.sleep(1000)
            // 627.5 s lies inside the new window. The only frames cut belong to 0 to 60 s, so
            // nearest must find nothing within 3 s.
            assertNull(frames.nearest(627.5, 3.0))
            frames.shutdown()
        }
    }
}
