/*
 * Checks search over a video's captions in the moment picker. A matching phrase gives a match
 * count, and tapping its time row sets the preview's start there. A video with no captions says
 * so, and CaptionIndex remembers that answer for the link.
 */
package io.evdezo.clipper.picker

import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.evdezo.clipper.picker.Rig.all
import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import io.evdezo.clipper.picker.Rig.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptionSearchTest {
    @Test fun wordsSaidAreFoundAndATapJumpsThere() {
        val p = Rig.open(Rig.main(), "https://www.youtube.com/watch?v=vodPast0001")
        // The word-count hint appears only once captions have loaded, so searching waits for it.
        Rig.until("the captions") { p.texts().any { it.endsWith("words · type to search") } }
        val field = p.window.decorView.all(EditText::class.java).first { it.hint == "Search what was said" }
        field.setText("zebra")
        assertTrue(p.texts().contains("No matches"))
        field.setText("a clutch")
        assertTrue(p.texts().contains("1 match"))
        (p.text("0:42").parent as View).performClick()
        val start = p.one(PreviewTrim::class.java).picked()!!.start
        // The caption begins somewhere within second 42, so the start is checked against the range
        // [42, 43).
        assertTrue("$start", start >= 42 && start < 43)
    }

    @Test fun aVideoWithoutCaptionsSaysSo() {
        val a = Rig.main()
        val info = JSONObject().put("language", "en").put("automatic_captions", JSONObject())
        val v = CaptionSearchView(a, PickSource("https://www.youtube.com/watch?v=noCaptions1", false, 0, 60.0, info)) {}
        a.setContentView(v)
        Rig.until("the answer") { v.all(TextView::class.java).any { it.text.toString() == "No captions for this video" } }
        // The empty answer is kept per link, so CaptionIndex can report it without another fetch.
        assertEquals("No captions for this video", CaptionIndex.knownEmpty(a, "https://www.youtube.com/watch?v=noCaptions1"))
    }
}
