/*
 * Drives the manual-framing dialog under Robolectric and checks the Manual it hands back when "Use
 * this layout" is clicked. Boxes are fractions of the frame (0..1), so a drag of 0.1 × BoxView
 * width moves a box by 0.1. The first test opens the dialog straight over a drawn 1280×720 frame,
 * drags the boxes and reads the result. The second test reaches the same dialog through the app's
 * layout step after loading a link, and checks that the step keeps the dragged boxes.
 */
package io.evdezo.clipper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Manual framing: LayoutEditor's dialog over BoxView. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class LayoutEditorTest {
    /**
     * Every view under v, depth first, hidden ones included, so a dialog's views are found before
     * they are shown on screen.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Touches are dispatched straight to v, so x0/y0 are in v's own pixels. One DOWN, four MOVEs
     * at quarter steps 16 ms apart, then UP at the end point 80 ms after DOWN; dx = 40 moves
     * through +10, +20, +30 and +40.
     */
    private fun drag(v: View, x0: Float, y0: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..4) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, x0 + dx * i / 4, y0 + dy * i / 4, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0))
    }

    /** w/h of r in frame pixels */
    private fun shape(r: RectF) = r.width() * 1280 / (r.height() * 720)

    @Test fun boxesMoveResizeAndStackIntoTheManual() {
        val a = Ui.launch()
        // a stream frame: the game on the left in red, the streamer's corner on the right in blue
        val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply {
            // The blue corner spans 896..1280 by 400..720, which is 0.70..1 by about 0.56..1 of
            // the frame, so the auto cam rect below lies inside it.
            Canvas(this).apply { drawColor(0xFFFF0000.toInt()); drawRect(896f, 400f, 1280f, 720f, Paint().apply { color = 0xFF0000FF.toInt() }) }
        }
        val auto = RectF(.72f, .6f, .96f, .96f)
        var got: Manual? = null
        LayoutEditor.open(a, frame, null, auto) { got = it }
        // Idling the main looper lets the dialog show and lay out, so BoxView has a width and
        // height to read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val bv = all(root).filterIsInstance<BoxView>().single()
        val w = bv.width.toFloat(); val h = bv.height.toFloat()
        // BoxView keeps the frame's 16:9 within a pixel, which lets fractions times w and h stand
        // for frame positions.
        assertEquals(w * 720 / 1280, h, 1f)

        // "Use this layout" as opened: the whole-height screen box left of the cam, the cam box around the auto cam, both 9:8
        all(root).filterIsInstance<TextView>().first { it.text.toString() == "Use this layout" }.performClick()
        // Clicked before any drag, so m0 is the layout as opened.
        val m0 = got!!
        assertEquals(1f, m0.screen.height(), 1e-4f); assertEquals(.40f, m0.screen.centerX(), 1e-4f)
        // A full-height 9:8 box is 9/8 × 720/1280 ≈ 0.633 of the width; centred at 0.40 it spans
        // about 0.084..0.716, which ends just left of the auto cam's 0.72.
        assertEquals(9f / 8, shape(m0.screen), 1e-3f); assertEquals(9f / 8, shape(m0.cam), 1e-3f)
        assertTrue(m0.cam.contains(auto))

        // Reopening with m0 tests that a saved Manual is shown again, so the drags below start
        // from m0's boxes.
        LayoutEditor.open(a, frame, m0, auto) { got = it }
        shadowOf(Looper.getMainLooper()).idle()
        val root2 = ShadowDialog.getLatestDialog().window!!.decorView
        val bv2 = all(root2).filterIsInstance<BoxView>().single()
        // drag the screen box right by a tenth of the frame, then pull the cam's dot in
        drag(bv2, m0.screen.centerX() * w, .2f * h, .1f * w, 0f)
        // Starts on the cam's bottom-right corner and pulls it up and left by a tenth of the frame
        // each way.
        drag(bv2, m0.cam.right * w, m0.cam.bottom * h, -.1f * w, -.1f * h)
        all(root2).filterIsInstance<TextView>().first { it.text.startsWith("Streamer") }.performClick()
        val preview = all(root2).filterIsInstance<ImageView>().single { it.drawable is BitmapDrawable }
        // The preview pixel is expected to be blue, the colour found only in the cam's corner of
        // the frame.
        val top = (preview.drawable as BitmapDrawable).bitmap.getPixel(135, 120)
        assertEquals("the cam's crop stacks on top", 0xFF0000FF.toInt(), top)
        all(root2).filterIsInstance<TextView>().first { it.text.toString() == "Use this layout" }.performClick()
        val m = got!!
        assertNotNull(m)
        // dy was 0, so only the left edge moves, by exactly the 0.1 dragged.
        assertEquals(m0.screen.left + .1f, m.screen.left, 1e-3f); assertEquals(m0.screen.top, m.screen.top, 1e-4f)
        // Resizing from the bottom-right corner leaves the cam's top-left corner where it was.
        assertEquals(m0.cam.left, m.cam.left, 1e-4f); assertEquals(m0.cam.top, m.cam.top, 1e-4f)
        assertTrue(m.cam.height() < m0.cam.height() - .05f)
        // The cam stays 9:8 after the resize.
        assertEquals(9f / 8, shape(m.cam), 1e-3f)
        // camTop is expected to be set after the "Streamer…" tap above.
        assertTrue(m.camTop)
    }

    /**
     * Signs in, pastes a link and types a time, then waits until the layout step has a frame and
     * opens the hand-set dialog from it.
     */
    @Test fun theLayoutStepOpensItAndTakesItsBoxes() {
        TestSignIn.signIn(RuntimeEnvironment.getApplication())
        val a = Ui.launch(); val root = a.window.decorView
        (Ui.views(root).first { it is android.widget.EditText && it.hint?.contains("Paste") == true } as android.widget.EditText)
            .setText("https://www.twitch.tv/videos/2200000001")
        Ui.tap(root, "Load")
        Ui.until(what = "the link to be read") { a.card.link == "https://www.twitch.tv/videos/2200000001" && Ui.find(root, "Reading…") == null }
        "20".forEach { a.card.timeEdit.text.append(it) }
        // Up to two minutes are allowed, and a "Couldn't" status also ends the wait, so the next
        // line fails with that status as its message.
        Ui.until(120_000, "the layout frame") { a.layout.frame != null || a.layout.status.text.startsWith("Couldn't") }
        assertNotNull(a.layout.status.text.toString(), a.layout.frame)
        Ui.tap(root, "Set the boxes by hand")
        val dlg = ShadowDialog.getLatestDialog().window!!.decorView
        val bv = all(dlg).filterIsInstance<BoxView>().single()
        // the screen box opens whole-height at .40 across: drag it right by a tenth of the frame
        drag(bv, .40f * bv.width, .2f * bv.height, .1f * bv.width, 0f)
        all(dlg).filterIsInstance<TextView>().first { it.text.toString() == "Use this layout" }.performClick()
        // Settling lets the work posted by the callback reach the layout step before it is read.
        Ui.settle()
        assertTrue(a.layout.touched)
        assertEquals(.50f, a.layout.manual()!!.screen.centerX(), .02f)
    }
}
