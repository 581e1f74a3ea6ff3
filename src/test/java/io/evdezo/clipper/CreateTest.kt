package io.evdezo.clipper

import android.view.View
import io.evdezo.clipper.picker.MomentPicker
import io.evdezo.clipper.picker.PreviewTrim
import io.evdezo.clipper.picker.Rig.one
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Create tab from the app's start: a link, its moment, the layout. */
@RunWith(RobolectricTestRunner::class)
class CreateTest {
    private val vod = "https://www.youtube.com/watch?v=vodPast0001"

    private fun start(): MainActivity {
        TestSignIn.signIn(RuntimeEnvironment.getApplication())
        return Ui.launch().also { NativeLibs.link(it) }
    }

    private fun MainActivity.load(link: String) {
        val root = window.decorView
        (Ui.views(root).first { it is android.widget.EditText && it.hint?.contains("Paste") == true } as android.widget.EditText).setText(link)
        Ui.tap(root, "Load")
        Ui.until(what = "the link to be read") { card.link == link && Ui.find(root, "Reading…") == null }
    }

    private fun MainActivity.type(digits: String) = digits.forEach { card.timeEdit.text.append(it) }

    @Test fun aPastedLinkShowsWhatItIs() {
        val a = start(); val root = a.window.decorView
        a.load(vod)
        assertTrue(Ui.texts(a.card.view).containsAll(listOf("Yesterday's clutch compilation", "ENDED")))
        assertNotNull(Ui.find(a.hot.view, "Find hot moments", part = true))

        a.load("https://www.twitch.tv/raptorplays")
        assertTrue(Ui.texts(a.card.view).containsAll(listOf("GTA RP — heist night", "● LIVE")))
        assertNotNull(Ui.find(a.hot.view, "Watch chat for moments", part = true))

        a.load("https://www.youtube.com/watch?v=nosuchvid00")
        assertTrue(a.card.err.isShown)
        assertTrue(a.card.err.text.toString(), a.card.err.text.startsWith("ERROR: Unsupported URL"))
        assertTrue(!a.hot.view.isShown)

        // A stream picked on Trending comes to Create loaded.
        Ui.tap(root, "Trending")
        Ui.until(what = "the feed") { Ui.find(a.trending.view, "BGMI scrims live") != null }
        Ui.tap(a.trending.view, "BGMI scrims live")
        Ui.until(what = "the picked stream") { a.card.info?.optString("title") == "BGMI scrims live" }
        assertTrue(a.create.isShown)
    }

    @Test fun theTimeBoxFormatsAsItIsTyped() {
        val a = start()
        a.load(vod)
        a.type("1")
        assertEquals("0:01", a.card.timeEdit.text.toString())
        a.type("0205")
        assertEquals("1:02:05", a.card.timeEdit.text.toString())
        // Deleting a separator takes the digit before it too.
        a.card.timeEdit.text.delete(a.card.timeEdit.length() - 3, a.card.timeEdit.length() - 2)
        assertEquals("10:20", a.card.timeEdit.text.toString())
        // Shortened to zeros only, the box clears.
        a.card.timeEdit.setText("0")
        assertEquals("", a.card.timeEdit.text.toString())

        a.load("https://www.twitch.tv/raptorplays")
        a.type("205")
        assertEquals("−2:05", a.card.timeEdit.text.toString())
        assertEquals(125, a.card.seconds())
    }

    @Test fun aMomentPreviewsAndThePickerFillsTheBox() {
        val a = start()
        a.load(vod)
        a.type("42")
        Ui.until(what = "the preview") { a.card.mode == 2 && !spinning(a) }
        assertTrue(!a.card.err.isShown)

        Ui.tap(a.card.view, "Pick")
        val picker = Robolectric.buildActivity(MomentPicker::class.java, shadowOf(a).nextStartedActivity).setup().get()
        picker.one(PreviewTrim::class.java).seekAndSelect(61.0)
        Ui.tap(picker.window.decorView, "Use this moment")
        assertEquals("1:01", a.card.timeEdit.text.toString())

        // A hot moment (Most replayed, 40–70 s) fills the box 10 s before its middle.
        Ui.tap(a.hot.view, "Find")
        Ui.until(what = "the replay peaks") { Ui.find(a.hot.view, "Use") != null }
        Ui.tap(a.hot.view, "Use")
        assertEquals("0:45", a.card.timeEdit.text.toString())
    }

    private fun spinning(a: MainActivity) = Ui.views(a.card.view).any { it is android.widget.ProgressBar }

    @Test fun theLayoutGetsAFrameOfTheMoment() {
        val a = start()
        a.load("https://www.twitch.tv/videos/2200000001")
        a.type("20")
        Ui.until(60_000, "the frame") { a.layout.frame != null || a.layout.status.text.startsWith("Couldn't") }
        assertEquals(a.layout.status.text.toString(), 480, a.layout.frame?.width)
        assertTrue(a.layout.status.text.toString(), a.layout.status.text.startsWith("No facecam found (frames"))
        assertTrue(a.layout.isShown)
    }
}
