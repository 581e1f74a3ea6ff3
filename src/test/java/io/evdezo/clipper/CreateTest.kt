/*
 * Drives the Create tab of MainActivity under Robolectric, from a pasted link to a saved clip.
 * load puts a link in the paste box and waits for the card to read it, type appends digits to the
 * time box, and make waits for the layout frame, taps Make clip and waits for a success or failure
 * line. Results are checked through the card and layout views, MediaStore rows under
 * Movies/Clipper, ffprobe output for the clip files, and project.json files in the projects
 * folder. Account state sets the free clips left and whether the watermark is applied.
 */
package io.evdezo.clipper

import android.provider.MediaStore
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
import org.robolectric.shadows.ShadowDialog
import stand.Api
import stand.Resp
import stand.Stand
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** The Create tab from the app's start: a link, its moment, the layout, and the clip. */
@RunWith(RobolectricTestRunner::class)
class CreateTest {
    /**
     * A past video link used by most tests; they expect it to show ENDED and to have a line spoken
     * at 0:42.
     */
    private val vod = "https://www.youtube.com/watch?v=vodPast0001"

    /**
     * Read again on each use, so it always gives the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The app from its start, signed in (already, when [signedIn]). */
    private fun start(signedIn: Boolean = false): MainActivity { if (!signedIn) TestSignIn.signIn(app); return Ui.launch() }

    /**
     * Finds the paste box by its hint, sets the link and taps Load. It returns only when the card
     * holds this link and no Reading… text is left.
     */
    private fun MainActivity.load(link: String) {
        val root = window.decorView
        (Ui.views(root).first { it is android.widget.EditText && it.hint?.contains("Paste") == true } as android.widget.EditText).setText(link)
        Ui.tap(root, "Load")
        Ui.until(what = "the link to be read") { card.link == link && Ui.find(root, "Reading…") == null }
    }

    /**
     * Appends one character at a time, so the box's formatting runs after each digit, as it would
     * while typing.
     */
    private fun MainActivity.type(digits: String) = digits.forEach { card.timeEdit.text.append(it) }

    @Test fun aPastedLinkShowsWhatItIs() {
        val a = start()
        a.load(vod)
        // A past video shows its title and ENDED, and the hot-moments panel offers a scan.
        assertTrue(Ui.texts(a.card.view).containsAll(listOf("Yesterday's clutch compilation", "ENDED")))
        assertNotNull(Ui.find(a.hot.view, "Find hot moments", part = true))

        a.load("https://www.twitch.tv/raptorplays")
        // A live channel shows LIVE, and the panel offers to watch chat instead.
        assertTrue(Ui.texts(a.card.view).containsAll(listOf("GTA RP — heist night", "● LIVE")))
        assertNotNull(Ui.find(a.hot.view, "Watch chat for moments", part = true))

        a.load("https://www.youtube.com/watch?v=nosuchvid00")
        // An unknown video id shows the error line and hides the hot-moments panel.
        assertTrue(a.card.err.isShown)
        assertTrue(a.card.err.text.toString(), a.card.err.text.startsWith("ERROR: Unsupported URL"))
        assertTrue(!a.hot.view.isShown)
    }

    @Test fun theTimeBoxFormatsAsItIsTyped() {
        val a = start()
        a.load(vod)
        a.type("1")
        // Digits fill from the right as seconds, then minutes, then hours: 1 gives 0:01, and with
        // 0205 added the digits 10205 give 1:02:05.
        assertEquals("0:01", a.card.timeEdit.text.toString())
        a.type("0205")
        assertEquals("1:02:05", a.card.timeEdit.text.toString())
        // Deleting a separator takes the digit before it too.
        a.card.timeEdit.text.delete(a.card.timeEdit.length() - 3, a.card.timeEdit.length() - 2)
        assertEquals("10:20", a.card.timeEdit.text.toString())
        // Shortened to zeros only, the box clears.
        a.card.timeEdit.setText("0")
        // A box holding only zeros shows as empty rather than 0:00.
        assertEquals("", a.card.timeEdit.text.toString())

        a.load("https://www.twitch.tv/raptorplays")
        a.type("205")
        // On a live link the time counts back, shown with a minus sign. 205 reads as 2:05, which
        // seconds() returns as 125 (2×60+5).
        assertEquals("−2:05", a.card.timeEdit.text.toString())
        assertEquals(125, a.card.seconds())
    }

    @Test fun aMomentPreviewsAndThePickerFillsTheBox() {
        val a = start()
        a.load(vod)
        a.type("42")
        // Mode 2 with no progress bar left in the card counts as a loaded preview.
        Ui.until(what = "the preview") { a.card.mode == 2 && !spinning(a) }
        assertTrue(!a.card.err.isShown)

        Ui.tap(a.card.view, "Pick")
        // Pick starts MomentPicker. The test builds that activity from the started intent, selects
        // 61.0 s in its trim view and confirms.
        val picker = Robolectric.buildActivity(MomentPicker::class.java, shadowOf(a).nextStartedActivity).setup().get()
        picker.one(PreviewTrim::class.java).seekAndSelect(61.0)
        Ui.tap(picker.window.decorView, "Use this moment")
        // The picked 61 s comes back formatted as 1:01.
        assertEquals("1:01", a.card.timeEdit.text.toString())
    }

    private fun spinning(a: MainActivity) = Ui.views(a.card.view).any { it is android.widget.ProgressBar }

    @Test fun theLayoutGetsAFrameOfTheMoment() {
        val a = start()
        a.load("https://www.twitch.tv/videos/2200000001")
        a.type("20")
        // Waits up to 60 s for either a frame or a Couldn't status, so a failure ends the wait
        // early and its status text appears in the assertions below.
        Ui.until(60_000, "the frame") { a.layout.frame != null || a.layout.status.text.startsWith("Couldn't") }
        assertEquals(a.layout.status.text.toString(), 480, a.layout.frame?.width)
        // Detection runs but finds no facecam, and the status reports its frame count.
        assertTrue(a.layout.status.text.toString(), a.layout.status.text.startsWith("No facecam found (frames"))
        assertTrue(a.layout.isShown)
    }

    /** Makes the clip of the moment in the box; returns the card's last word on it. */
    private fun MainActivity.make(): String {
        Ui.until(60_000, "the layout frame") { layout.frame != null }
        Ui.tap(window.decorView, "Make clip")
        // Waits up to 240 s for either the saved line or any Couldn't line, then returns the
        // card's last text so the caller sees which one came.
        Ui.until(240_000, "the clip") { Ui.find(card.view, "Saved to Movies/Clipper") != null || Ui.find(card.view, "Couldn't", part = true) != null }
        return Ui.texts(card.view).last()
    }

    /** The clips in Movies/Clipper: their files. */
    private fun clips(): List<File> = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.DATA), "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE 'Movies/Clipper/%'", null,
        null)!!.use { c -> List(c.count) { c.moveToPosition(it); File(c.getString(0)) } }

    /**
     * Parses each project folder's project.json; a missing projects folder gives an empty list.
     */
    private fun projects() = Render.projectsDir(app).listFiles()?.map { JSONObject(File(it, "project.json").readText()) } ?: emptyList()

    /**
     * Runs ffprobe from PATH and returns a compact listing of each stream's type and size and the
     * format duration.
     */
    private fun probe(f: File): String = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration",
        "-of", "compact", f.path).start().inputStream.bufferedReader().readText()

    @Test fun aPastMomentBecomesAVerticalClipWithItsCaptions() {
        val a = start()
        a.load(vod)
        a.type("40")          // "what a clutch that was" is said at 0:42
        assertEquals("Saved to Movies/Clipper", a.make())
        val clip = clips().single()
        val p = probe(clip)
        // The clip must be 1080×1920 video with an audio stream.
        assertTrue(p, p.contains("codec_type=video|width=1080|height=1920") && p.contains("codec_type=audio"))
        // The clip must last 30 s, give or take half a second.
        assertEquals(30.0, Regex("duration=([\\d.]+)").find(p)!!.groupValues[1].toDouble(), 0.5)
        val project = projects().single()
        val said = project.getJSONArray("words").let { w -> List(w.length()) { w.getJSONObject(it) } }
        val words = said.map { it.getString("w") }
        assertTrue(words.toString(), words.containsAll(listOf("what", "was")))
        // The words keep their time in the clip: said at 0:42, 2 s into a clip from 0:40.
        assertEquals(2.4, said.first { it.getString("w") == "what" }.getDouble("s"), 0.4)
        // A free clip keeps the watermark and its file name holds the project's clipId. Making it
        // uses one of five free clips, so 4 are left.
        assertTrue(project.getBoolean("watermark"))
        assertTrue(clip.name.contains(project.getString("clipId")))
        assertEquals(4, Account.freeLeft(a))
    }

    @Test fun aLiveMomentIsCutFromTheStreamInAnyLocale() {
        val a = start()
        a.load("https://www.youtube.com/watch?v=miraLive001")
        // The German locale is set only while typing and making the clip, and the old locale is
        // restored in finally so later tests run unchanged.
        val was = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)    // "%.3f" writes a comma here
        try {
            a.type("100")
            assertEquals("Saved to Movies/Clipper", a.make())
        } finally { Locale.setDefault(was) }
        // A 30 s result in a comma-decimal locale shows that the cut times reach ffmpeg in a form
        // it parses.
        assertEquals(30.0, Regex("duration=([\\d.]+)").find(probe(clips().single()))!!.groupValues[1].toDouble(), 0.5)
    }

    @Test fun withNoFreeClipsLeftThePaywallOpensAndProMakesCleanClips() {
        val email = TestSignIn.signIn(app)
        // Five uses exhaust the free clips before the app starts, so Make clip opens the paywall.
        repeat(5) { Account.useFreeClip(app) }
        val a = start(signedIn = true)
        a.load(vod)
        a.type("40")
        Ui.until(60_000, "the layout frame") { a.layout.frame != null }
        Ui.tap(a.window.decorView, "Make clip")
        val wall = ShadowDialog.getLatestDialog()
        assertNotNull(Ui.find(wall.window!!.decorView, "You've used your free clips"))
        // The paywall stops the job before anything is written, so there is neither a clip nor a
        // project.
        assertTrue(clips().isEmpty() && projects().isEmpty())
        wall.dismiss()

        // Marking the user as pro on the API and refreshing the account lifts the limit, and
        // turning the watermark option off makes the next project record watermark as false.
        Api.users[email]!!.proSince = "2026-01-01T00:00:00Z"
        Account.refresh(app)
        Account.setWatermarkPro(app, false)
        assertEquals("Saved to Movies/Clipper", a.make())
        assertEquals(1, clips().size)
        assertTrue(!projects().single().getBoolean("watermark"))
    }

    @Test fun aPreviewThatCannotLoadOffersRetry() {
        var failing = true
        // While failing is true, the preview's video route answers 503; otherwise the route
        // returns null.
        Stand.route("localhost", "/vod/vodPast0001/av.mp4") { if (failing) Resp.error(503, "busy") else null }
        try {
            val a = start()
            a.load(vod)
            a.type("42")
            // The test waits for the Retry control to appear rather than for a fixed time.
            Ui.until(what = "the failed preview") { a.card.retry.isShown }
            assertTrue(a.card.err.text.startsWith("Couldn't load the preview"))
            // Clearing the flag before tapping Retry lets the second load succeed.
            failing = false
            Ui.tap(a.card.view, "Retry", part = true)
            Ui.until(what = "the preview") { a.card.mode == 2 && !spinning(a) && !a.card.retry.isShown }
        } finally { failing = false }
    }

    /** A clip without sound, with the watermark's looped still over it, still ends. */
    @Test fun aSilentClipWithTheWatermarkEnds() {
        NativeLibs.link(app)
        val raw = Stand.made("silent.mp4", "-f", "lavfi", "-i", "testsrc2=size=480x270:rate=15:duration=3", "-c:v", "libx264")
        // A gameplay-only layout with no cam, which supplies the base filter and caption position
        // used below.
        val plan = Render.plan(LayoutSpec("gameplay"), null, null, .5f, 16f / 9, File(app.filesDir, "layout"))
        val out = File(app.cacheDir, "silent-clip.mp4")
        val ffmpeg = File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so").path
        // ffmpeg is run directly on the composed arguments with its output discarded.
        Render.compose(app, raw, plan.baseFilter, null, plan.captionY, "", true, out, app.cacheDir, { args ->
            val p = ProcessBuilder(listOf(ffmpeg, "-v", "error", "-y") + args).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // A timed waitFor returns false while ffmpeg still runs; the process is then killed
            // and the test fails instead of hanging.
            if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); throw AssertionError("ffmpeg never ended") }
            check(p.exitValue() == 0)
        })
        // The output must last the source's 3 s within 0.2 s, so the looped watermark still must
        // not extend it.
        assertEquals(3.0, Regex("duration=([\\d.]+)").find(probe(out))!!.groupValues[1].toDouble(), 0.2)
    }
}
