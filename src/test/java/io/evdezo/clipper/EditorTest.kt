/*
 * Drives the Editor activity under Robolectric on a tall 400x860 dp screen. madeClip makes a 6 s
 * test clip with audio through Stand.made, puts it in MediaStore under Library.DIR and saves a
 * split project for it in clip_ab12. open() reaches the Editor through the Clips tab's Edit and
 * waits for its preview. Each test then works the editor with taps, touch sequences and slider
 * drags, and checks both ed.p and the project.json on disk. The export test also runs ffmpeg and
 * ffprobe on the rendered file.
 */
package io.evdezo.clipper

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stand.Stand
import java.io.File
import kotlin.math.abs

/** The editor's jobs, on a made clip's project, from the Clips tab's Edit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class EditorTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var dir: File
    /**
     * The timeline test expects a drag on "what" to move only the first three words, while "damn",
     * after the gap from 1.5 to 2.6 s, stays put.
     */
    private val words = listOf(Captions.W("what", 0.4, 0.8), Captions.W("a", 0.9, 1.0), Captions.W("shot", 1.1, 1.5),
        Captions.W("damn", 2.6, 3.0), Captions.W("bro", 3.1, 3.4))

    /** A made clip as the Create tab leaves it: the clip in Movies/Clipper, and its project. */
    @Before fun madeClip() {
        TestSignIn.signIn(ctx)
        main = Ui.launch().also { NativeLibs.link(it) }
        // One generated file serves both as the clip in MediaStore and, copied to the cache, as
        // the project's raw video.
        val src = Stand.made("edit-src.mp4", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30:duration=6",
            "-f", "lavfi", "-i", "sine=frequency=300:duration=6", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-shortest")
        val uri = main.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // The ab12 in this name and in clip_ab12 is what the export test looks for in the
            // exported clip's name.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "ClutchClip_clip_ab12.mp4"); put(MediaStore.MediaColumns.RELATIVE_PATH, Library.DIR) })!!
        main.contentResolver.openOutputStream(uri)!!.use { o -> src.inputStream().use { it.copyTo(o) } }
        val raw = File(ctx.cacheDir, "raw.mp4").also { src.copyTo(it, true) }
        val spec = LayoutSpec("split", 0.5f)
        val plan = Render.plan(spec, RectF(.7f, .6f, .98f, .98f), null, .5f, 16f / 9, File(ctx.filesDir, "layouts"))
        dir = File(Render.projectsDir(ctx), "clip_ab12")
        Render.saveProject(ctx, dir, "clip_ab12", uri.toString(), raw, 6.0, spec, plan, 0, words, "wait for it", true)
    }

    /**
     * The intent that Clips' Edit started for a result, kept so the export test can hand the
     * Editor's result back to main.
     */
    private lateinit var started: org.robolectric.shadows.ShadowActivity.IntentForResult

    /** Clips → Edit on the made clip. */
    private fun open(): Editor {
        Ui.tap(main.nav, "Clips"); Ui.tap(main.clips, "✎ Edit")
        started = shadowOf(main).nextStartedActivityForResult
        // Robolectric only records the start, so the Editor is built from that recorded intent.
        val ed = Robolectric.buildActivity(Editor::class.java, started.intent).setup().get()
        Ui.until(60_000, "the preview") { Render.Previews.ready(dir, ed.p.raw) && Ui.find(ed.window.decorView, "Preparing", part = true) == null }
        return ed
    }

    private inline fun <reified V : View> find(a: Activity, f: (V) -> Boolean = { true }): List<V> =
        Ui.views(a.window.decorView).filterIsInstance<V>().filter(f)

    private fun tap(a: Activity, label: String) = Ui.tap(a.window.decorView, label)

    private fun touch(v: View, vararg pts: Pair<Float, Float>) {
        Ui.settle(40)
        val t = SystemClock.uptimeMillis()
        pts.forEachIndexed { i, (x, y) ->
            val act = when (i) { 0 -> MotionEvent.ACTION_DOWN; pts.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, act, x, y, 0))
        }
        Ui.settle(40)
    }

    /** Drags a slider to v as a finger does: start, move, stop. */
    private fun slide(bar: SeekBar, v: Int) = shadowOf(bar).onSeekBarChangeListener.run {
        // Calls the listener itself so that onProgressChanged sees fromUser true, as a finger drag
        // reports it.
        onStartTrackingTouch(bar); bar.progress = v; onProgressChanged(bar, v, true); onStopTrackingTouch(bar)
    }

    /** Answers the editor's pick (ACTION_GET_CONTENT) with file f. */
    private fun pickFile(ed: Editor, f: File): Intent {
        val pick = shadowOf(ed).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Answers with a file Uri. The pick intent is returned so a caller can check the MIME type
        // it asked for.
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Ui.settle(40)
        return pick
    }

    private fun lane(tl: Timeline, k: Timeline.Kind) = tl.sec(k).top + tl.laneH / 2

    /**
     * Draws v into a bitmap of its own size, so only what v and its children draw is sampled.
     */
    private fun shot(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    private fun saved() = JSONObject(File(dir, "project.json").readText())

    @Test fun opensWithPreviewCaptionsHookAndWatermark() {
        val ed = open()
        assertEquals(words, ed.p.words)
        assertTrue(Render.Previews.file(dir).length() > 0)
        // the timeline's lanes are the tools
        for (k in Timeline.Kind.values()) assertEquals(1, find<TextView>(ed) { it.text == k.label }.size)
        val ink = find<Editor.Ink>(ed).single()
        // Project and Render positions are in a 1080-px-wide frame, and k turns them into the Ink
        // view's pixels.
        val k = ink.width / 1080f
        // Counts exact Captions.LIME pixels among 60 samples taken at frame x 9, 27, … 1071, along
        // the row midway between y0 and y1.
        fun lime(b: Bitmap, y0: Int, y1: Int) = (0 until 60).count { i ->
            b.getPixel(((i * 18 + 9) * k).toInt(), ((y0 + (y1 - y0) / 2) * k).toInt()) == Captions.LIME }
        val tl = ed.timeline; val ry = tl.rulerH / 2
        // Taps the ruler at 0.5 s, inside "what" (0.4–0.8 s), so the captions, the active word's
        // pill and the hook card all show.
        touch(tl, tl.x(.5) to ry, tl.x(.5) to ry)
        var b = shot(ink)
        val hk = Render.hookAt(ed.p.hook, ed.p.font, ed.p.hookPos, ed.p.captionY, ed.p.seam, ed.p.hookLow)
        // When hookAt gives a capY the captions sit there; otherwise they sit at the project's
        // captionY.
        val capY = hk.capY ?: ed.p.captionY
        assertTrue("captions with the active word's pill", lime(b, capY, capY + 300) > 0)
        fun card(b: Bitmap) = b.getPixel(((hk.x + 40) * k).toInt(), ((hk.y + 10) * k).toInt())
        assertEquals("hook card", 0xFFFFFFFF.toInt(), card(b))
        val wm = b.getPixel((60 * k).toInt(), (292 * k).toInt())
        assertTrue("watermark", (wm ushr 24) > 0)
        // At 4.0 s the last word, which ends at 3.4 s, is over, and so is the hook, so both checks
        // expect nothing drawn.
        touch(tl, tl.x(4.0) to ry, tl.x(4.0) to ry)
        b = shot(ink)
        assertEquals("no caption after the words", 0, lime(b, ed.p.captionY, ed.p.captionY + 300))
        assertEquals("no hook after 3 s", 0, card(b) ushr 24)
    }

    @Test fun timelineScrubsTrimsAndMovesUndoably() {
        val ed = open()
        val tl = ed.timeline
        val ry = tl.rulerH / 2
        touch(tl, tl.x(1.0) to ry, tl.x(2.0) to ry, tl.x(2.0) to ry)
        assertEquals("scrub", 2.0, ed.pos, .02)
        val vy = lane(tl, Timeline.Kind.VIDEO)
        // Grabbing the video lane at 0 s moves the trim start, and grabbing it at 6 s moves the
        // trim end, so the trim becomes 1–5 s.
        touch(tl, tl.x(0.0) to vy, tl.x(.5) to vy, tl.x(1.0) to vy, tl.x(1.0) to vy)
        touch(tl, tl.x(6.0) to vy, tl.x(5.5) to vy, tl.x(5.0) to vy, tl.x(5.0) to vy)
        assertEquals(1.0, ed.p.trimS, .02); assertEquals(5.0, ed.p.trimE, .02)
        // Pulling the end down to 1.2 s stops it at 2.0, which is trimS plus 1.
        touch(tl, tl.x(5.0) to vy, tl.x(3.0) to vy, tl.x(1.2) to vy, tl.x(1.2) to vy)
        assertEquals("trim points stay 1 s apart", 2.0, ed.p.trimE, .02)
        // the first caption chunk ("what a shot") moves as one
        val cy = lane(tl, Timeline.Kind.CAPTIONS)
        // Grabbing "what" at .6 s and moving .5 s later shifts the starts 0.4, 0.9 and 1.1 to 0.9,
        // 1.4 and 1.6.
        touch(tl, tl.x(.6) to cy, tl.x(.9) to cy, tl.x(1.1) to cy, tl.x(1.1) to cy)
        assertEquals(listOf(.9, 1.4, 1.6), ed.p.words.take(3).map { Math.round(it.s * 100) / 100.0 })
        assertEquals(2.6, ed.p.words[3].s, 1e-9)
        // a text block: moved 1 s earlier, then its end pulled out
        touch(tl, tl.x(1.5) to ry, tl.x(1.5) to ry)
        // Text adds a block starting at the playhead, here 1.5–4.5 s.
        tap(ed, "Text")
        val l = ed.p.layers.single()
        assertEquals(1.5 to 4.5, l.s to l.e)
        val ty = lane(tl, Timeline.Kind.TEXT)
        // Grabbed mid-block at 3.0 and moved 1 s earlier, the block becomes .5–3.5. The next drag
        // grabs its end at 3.5 and pulls it to 4.5.
        touch(tl, tl.x(3.0) to ty, tl.x(2.5) to ty, tl.x(2.0) to ty, tl.x(2.0) to ty)
        touch(tl, tl.x(3.5) to ty, tl.x(4.0) to ty, tl.x(4.5) to ty, tl.x(4.5) to ty)
        assertEquals(.5, l.s, .02); assertEquals(4.5, l.e, .02)
        val js = saved()
        assertEquals(1.0, js.getJSONObject("edit").getDouble("trimS"), .02)
        assertEquals(.9, js.getJSONArray("words").getJSONObject(0).getDouble("s"), .02)
        assertEquals(4.5, js.getJSONObject("edit").getJSONArray("layers").getJSONObject(0).getDouble("e"), .02)
        // One undo takes back only the last drag, so e returns to 3.5.
        tap(ed, "↶")
        assertEquals("the end pull is undone", 3.5, ed.p.layers.single().e, .02)
        // a block under .3 s at the start, then one in the last .3 s: their edges stay in the video
        val m = ed.p.layers.single()
        m.s = 0.0; m.e = .2; tl.pack()
        // Touching 4 px before the 0.2 s block's start and dragging to .1 s leaves s at exactly 0.
        touch(tl, tl.x(0.0) - 4 to ty, tl.x(.1) to ty, tl.x(.1) to ty)
        assertEquals(0.0, m.s, 1e-9)
        m.s = 5.9; m.e = 6.0; tl.pack()
        // Likewise, touching 4 px past the end of a 5.9–6.0 s block and dragging to 5.9 s leaves e
        // at exactly 6.0.
        touch(tl, tl.x(6.0) + 4 to ty, tl.x(5.9) to ty, tl.x(5.9) to ty)
        assertEquals(6.0, m.e, 1e-9)
    }

    @Test fun layersAreAddedMovedAndPinched() {
        val ed = open()
        tap(ed, "Text")
        // Text opens an EditText and ✓ applies its words. The sticker described as GG is stored as
        // c:gg.
        find<EditText>(ed).single().setText("GG WP"); tap(ed, "✓")
        tap(ed, "Sticker")
        find<ImageView>(ed) { it.contentDescription == "GG" }.single().performClick()
        tap(ed, "Filter"); tap(ed, "B&W")
        // The slider's 40 becomes the filter amount .4.
        slide(find<SeekBar>(ed).single(), 40)
        // Registers png in Robolectric's MimeTypeMap so the picked overlay's type is found.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        tap(ed, "Overlay")
        pickFile(ed, Stand.made("overlay.png", "-f", "lavfi", "-i", "color=c=red:size=320x240", "-frames:v", "1"))
        // The destructuring relies on the layers keeping the order they were added in.
        val (text, sticker, filter, ov) = ed.p.layers
        assertEquals(listOf("text", "sticker", "filter", "overlay"), ed.p.layers.map { it.kind })
        assertEquals("GG WP", text.text); assertEquals("c:gg", sticker.text)
        assertEquals("bw", filter.text); assertEquals(.4f, filter.amt, .001f)
        // A still png becomes a photo overlay with its own size, kept as a file in the project
        // dir.
        assertEquals(listOf("photo", "320", "240"), listOf(ov.type, "${ov.w}", "${ov.h}"))
        assertTrue(File(dir, ov.file).exists())
        assertEquals(1, find<Editor.OvView>(ed).size)
        // on the stage: drag the text down, pinch the sticker bigger
        val ink = find<Editor.Ink>(ed).single(); val stage = ink.parent as View
        val k = ink.width / 1080f
        // ed.box is in frame px, so it is scaled by k to touch the stage.
        val b = ed.box(text); val h = stage.height
        touch(stage, b.centerX() * k to b.centerY() * k, b.centerX() * k to b.centerY() * k + 40, b.centerX() * k to b.centerY() * k + 80,
            b.centerX() * k to b.centerY() * k + 80)
        // An 80 px drag down adds 80 over the stage height to y, which starts at .3.
        assertEquals(.3f + 80f / h, text.y, .002f)
        Ui.settle(40)
        val c = ed.box(sticker).let { it.centerX() * k to it.centerY() * k }
        // The fingers spread from 200 to 500 px apart, 2.5 times the span, but only a scale above
        // 1.2 is checked.
        pinch(stage, c, 200f, 500f)
        assertTrue("pinched: ${sticker.scale}", sticker.scale > 1.2f)
        val js = saved().getJSONObject("edit").getJSONArray("layers")
        assertEquals(text.y.toDouble(), js.getJSONObject(0).getDouble("y"), .001)
        assertEquals(sticker.scale.toDouble(), js.getJSONObject(1).getDouble("scale"), .001)
    }

    /** One finger on c, a second one from `from` to `to` px right of it. */
    private fun pinch(v: View, c: Pair<Float, Float>, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Builds an event with n pointers. The second pointer's coordinates sit span px right of
        // c, and with n = 1 only the first pointer is used.
        fun ev(i: Int, act: Int, span: Float, n: Int = 2) = MotionEvent.obtain(t, t + i * 16L, act, n, props,
            Array(2) { j -> MotionEvent.PointerCoords().apply { x = c.first + j * span; y = c.second; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(ev(0, MotionEvent.ACTION_DOWN, from, 1))
        v.dispatchTouchEvent(ev(1, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        // Eight moves widen the span in even steps: 237.5, 275, … 500 px.
        for (i in 1..8) v.dispatchTouchEvent(ev(1 + i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 8))
        v.dispatchTouchEvent(ev(10, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        v.dispatchTouchEvent(ev(11, MotionEvent.ACTION_UP, to, 1))
        Ui.settle(40)
    }

    @Test fun settingsSetWhatTheProjectHolds() {
        val ed = open()
        tap(ed, "Captions")
        // The Captions switch sets capsOn false. The asserts below show Shadow saved as
        // captionStyle 1, Mono as font 3 and Bottom as hookPos 2.
        find<Switch>(ed) { it.text == "Captions" }.single().performClick()
        tap(ed, "Shadow"); tap(ed, "Mono")
        find<Switch>(ed) { it.text == "Hide swear words" }.single().performClick()
        assertEquals("d***", ed.p.shown("damn"))
        tap(ed, "Video")
        // This slider's 50 and the music slider's 120 become videoVol .5 and musicVol 1.2.
        slide(find<SeekBar>(ed).single(), 50)
        find<EditText>(ed).single().setText("NO WAY HE HIT THAT"); tap(ed, "✓")
        tap(ed, "Bottom")
        // free clips keep the watermark: the switch opens the paywall
        val wm = find<Switch>(ed) { it.text == "Watermark" }.single()
        // The click opens the paywall and the switch stays on, and watermark is still true in
        // project.json.
        wm.performClick(); Ui.settle()
        assertTrue(wm.isChecked)
        assertTrue("the paywall", Ui.texts(ShadowDialog.getLatestDialog().window!!.decorView).isNotEmpty())
        ShadowDialog.getLatestDialog().dismiss()
        tap(ed, "Music"); tap(ed, "♪ Pick a song")
        val song = Stand.made("song.m4a", "-f", "lavfi", "-i", "sine=frequency=660:duration=8", "-c:a", "aac")
        // The song is stored in the project dir at its full length and is named after its file,
        // without the extension.
        assertEquals("audio/*", pickFile(ed, song).type)
        slide(find<SeekBar>(ed).single(), 120)
        find<Switch>(ed) { it.text == "Lower while talking" }.single().performClick()
        val js = saved(); val e = js.getJSONObject("edit")
        assertEquals(listOf(false, true, false), listOf(e.getBoolean("capsOn"), e.getBoolean("censor"), e.getBoolean("duck")))
        assertEquals(listOf(1, 3, 2), listOf(js.getInt("captionStyle"), js.getInt("font"), js.getInt("hookPos")))
        assertEquals("NO WAY HE HIT THAT", js.getString("hook"))
        assertTrue(js.getBoolean("watermark"))
        assertEquals(.5, e.getDouble("videoVol"), .001); assertEquals(1.2, e.getDouble("musicVol"), .001)
        assertEquals("song", e.getString("musicName"))
        assertEquals(song.length(), File(dir, e.getString("music")).length())
    }

    @Test fun undoAndRedo() {
        val ed = open()
        // Filter then Warm makes two undo steps: the first undo gives back a vivid filter, and the
        // second leaves no layer.
        tap(ed, "Filter"); tap(ed, "Warm")
        tap(ed, "↶")
        val f = ed.p.layers.single()
        assertEquals("vivid", f.text)
        assertTrue("the selection follows the layer by id", ed.selected === f)
        tap(ed, "↶")
        assertTrue(ed.p.layers.isEmpty()); assertFalse(ed.p.canUndo())
        // Two redos restore Warm, and the redone state is written to disk as well.
        tap(ed, "↷"); tap(ed, "↷")
        assertEquals("warm", ed.p.layers.single().text)
        assertEquals("warm", saved().getJSONObject("edit").getJSONArray("layers").getJSONObject(0).getString("text"))
        tap(ed, "↶"); tap(ed, "Text")
        assertFalse("a new change drops the redo", ed.p.canRedo())
    }

    /**
     * Runs ffprobe on f with only errors shown and the given query, merging stderr so that any
     * failure text becomes the compared value.
     */
    private fun probe(f: File, vararg q: String) = ProcessBuilder(listOf("ffprobe", "-v", "error") + q + f.path)
        .redirectErrorStream(true).start().inputStream.bufferedReader().readText().trim()

    @Test fun exportRendersTheEditIntoMovies() {
        val ed = open()
        val tl = ed.timeline
        val vy = lane(tl, Timeline.Kind.VIDEO); val ry = tl.rulerH / 2
        // Trims to 1–3 s, then adds a text block at 1.5 s, a full B&W filter, a song and a GIF
        // overlay.
        touch(tl, tl.x(0.0) to vy, tl.x(.5) to vy, tl.x(1.0) to vy, tl.x(1.0) to vy)
        touch(tl, tl.x(6.0) to vy, tl.x(5.0) to vy, tl.x(3.0) to vy, tl.x(3.0) to vy)
        touch(tl, tl.x(1.5) to ry, tl.x(1.5) to ry)
        tap(ed, "Text")
        tap(ed, "Filter"); tap(ed, "B&W")
        slide(find<SeekBar>(ed).single(), 100)
        tap(ed, "Music"); tap(ed, "♪ Pick a song")
        pickFile(ed, Stand.made("song.m4a", "-f", "lavfi", "-i", "sine=frequency=660:duration=8", "-c:a", "aac"))
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif")
        tap(ed, "Overlay")
        pickFile(ed, Stand.made("blue.gif", "-f", "lavfi", "-i", "color=c=blue:size=160x120:rate=10:duration=1"))
        // The boxes are taken before export in frame px, which match the pixels of the 1080x1920
        // output.
        val text = ed.p.layers.first(); val box = ed.box(text); val gif = ed.box(ed.p.layers.last())
        tap(ed, "Export")
        // Waits up to 180 s for the Editor to finish or to show a failure. The next assert then
        // puts any failure text in its message.
        Ui.until(180_000, "the export") { ed.isFinishing || Ui.find(ed.window.decorView, "Export failed", part = true) != null }
        assertEquals(emptyList<String>(), Ui.texts(ed.window.decorView).filter { it.startsWith("Export failed") })
        assertEquals(Activity.RESULT_OK, shadowOf(ed).resultCode)
        val uri = shadowOf(ed).resultIntent.data!!
        assertEquals(uri.toString(), saved().getJSONArray("edits").getString(0))
        val name = ctx.contentResolver.query(uri, arrayOf(android.provider.MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertTrue(name, name.contains("ab12"))
        // back in the Clips tab, the edit is listed, and Edit finds its project
        shadowOf(main).receiveResult(started.intent, shadowOf(ed).resultCode, shadowOf(ed).resultIntent); Ui.settle()
        assertEquals(name, Ui.texts(main.clips).first { it.endsWith(".mp4") })
        assertEquals(dir, Library.projectFor(main, Library.list(main).first(), Library.projects(main)))
        val out = File(ctx.cacheDir, "out.mp4").also { f -> ctx.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }
        assertEquals("1080,1920", probe(out, "-select_streams", "v", "-show_entries", "stream=width,height", "-of", "csv=p=0"))
        assertEquals("audio", probe(out, "-select_streams", "a", "-show_entries", "stream=codec_type", "-of", "csv=p=0"))
        // The expected 2 s is the 1–3 s trim.
        assertEquals(2.0, probe(out, "-show_entries", "format=duration", "-of", "csv=p=0").toDouble(), .25)
        // 1 s in (2 s of the raw clip): the text and the GIF are there in their colours over a grey picture
        val png = File(ctx.cacheDir, "f.png")
        // Writes one frame at 1 s as a png. The text block, which runs 1.5–4.5 s in the raw clip,
        // covers that frame.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", out.path, "-frames:v", "1", png.path).start().waitFor()
        val f = BitmapFactory.decodeFile(png.path)
        val pill = f.getPixel((box.left + 12).toInt(), box.centerY().toInt())
        assertTrue("pill %08x".format(pill), Color.green(pill) > 200 && Color.blue(pill) < 120)
        val o = f.getPixel(gif.right.toInt() - 30, gif.centerY().toInt())
        assertTrue("gif %08x".format(o), Color.blue(o) > 200 && Color.red(o) < 60)
        // With B&W at full amount, red and blue stay within 16 of each other.
        val g = f.getPixel(900, 700)
        assertTrue("grey %08x".format(g), abs(Color.red(g) - Color.blue(g)) < 16)
    }
}
