/*
 * Checks EditProject against what Render.saveProject writes: reading, editing, saving and undoing
 * a project, finding a project dir by name, and censoring shown words. It also checks where
 * Filters.graph enables filters under a trim. Three of the four tests start from saved(), so
 * EditProject reads files on disk.
 */
package io.evdezo.clipper

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the editor's jobs rest on: the project file, its dir name, censoring, the export's colour windows. */
@RunWith(RobolectricTestRunner::class)
class EditProjectTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val words = listOf(Captions.W("no", .2, .4), Captions.W("way", .5, .9))

    /**
     * Saves a project laid out as format into clip_<format> under the projects dir, over a
     * one-byte raw file, and returns that dir.
     */
    private fun saved(format: String): File {
        val raw = File(ctx.cacheDir, "r.mp4").apply { writeText("x") }
        val spec = LayoutSpec(format)
        val plan = Render.plan(spec, RectF(.7f, .6f, .98f, .98f), null, .5f, 16f / 9, File(ctx.filesDir, "layouts"))
        return File(Render.projectsDir(ctx), "clip_$format").also {
            Render.saveProject(ctx, it, format, "content://media/external/video/media/3", raw, 6.0, spec, plan, 1, words, "hook", true)
        }
    }

    @Test fun readsAndKeepsWhatSaveProjectWrites() {
        val p = EditProject(saved("split"))
        assertEquals(words, p.words)
        // Both projects are saved with the same last argument, so the expected hookLow differs
        // only by format.
        assertTrue("split keeps its bottom hook low", p.hookLow)
        assertFalse(EditProject(saved("cambox")).hookLow)
        // The snapshot is taken before the words and layers change, so the undo below returns to
        // the saved words and to no layers.
        p.snapshot()
        p.words[0] = p.words[0].copy(s = .3)
        p.layers = listOf(Layer(1, "text").apply { text = "GG"; s = 1.0; e = 2.5; x = .2f; scale = 1.5f; color = ET.HOT })
        p.save()
        val q = EditProject(p.dir)
        assertEquals(.3, q.words[0].s, 1e-9)
        assertEquals(p.layers.single().json().toString(), q.layers.single().json().toString())
        p.addEdit("content://media/external/video/media/9")
        p.undo()
        assertEquals(words, p.words); assertTrue(p.layers.isEmpty())
        assertEquals(words, EditProject(p.dir).words)
        assertEquals("the export stays recorded", "content://media/external/video/media/9",
            EditProject(p.dir).json().getJSONArray("edits").getString(0))
    }

    @Test fun dirForTakesOnlyNamesInsideProjects() {
        val d = saved("split")
        assertEquals(d, EditProject.dirFor(ctx.filesDir, d.name))
        File(ctx.filesDir, "elsewhere").mkdirs(); File(ctx.filesDir, "elsewhere/project.json").writeText("{}")
        assertNull(EditProject.dirFor(ctx.filesDir, "../elsewhere"))
        assertNull(EditProject.dirFor(ctx.filesDir, ""))
    }

    @Test fun censorHidesSwearsButKeepsTheirShape() {
        // The first letter and the trailing punctuation stay, and the other letters become stars.
        // A word that only begins with a swear is left whole.
        assertEquals("S***!", EditProject.censorWord("Shit!"))
        assertEquals("shitake", EditProject.censorWord("shitake"))
        val p = EditProject(saved("split"))
        assertEquals("damn", p.shown("damn"))
        p.censor = true
        assertEquals("d***,", p.shown("damn,"))
    }

    @Test fun filterWindowsFollowTheTrim() {
        // With a trim of 1–5 s, only the bw layer (2–4 s) overlaps it, and its window moves back
        // by the 1 s trim start to 1–3 s. A trim whose end comes before its start gives no graph.
        val l = listOf(Layer(1, "filter").apply { text = "bw"; s = 2.0; e = 4.0 }, Layer(2, "filter").apply { text = "warm"; s = 9.0; e = 10.0 })
        val g = Filters.graph(l, 1.0, 5.0, "base", "f")!!
        assertEquals(1, Regex("colorchannelmixer").findAll(g).count())
        assertTrue(g, g.contains("enable='gte(t,1.000)*lt(t,3.000)'"))
        assertNull(Filters.graph(l, 4.5, 4.0, "base", "f"))
    }
}
