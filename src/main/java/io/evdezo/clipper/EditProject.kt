/*
 * Loads one clip's project.json from its directory into mutable editing fields, writes them back
 * as JSON, and keeps undo and redo stacks of full JSON snapshots. The constructor reads the file
 * immediately, so the directory must already hold valid JSON. json() starts from a copy of the
 * last-read object and overwrites only the edited keys, so other keys survive a save. Editors call
 * snapshot() before a change and save() after it, while undo() and redo() swap whole states and
 * save at once. The companion resolves project directories and censors words for display.
 */
package io.evdezo.clipper

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class EditProject(val dir: File) {
    var captionStyle = 0
    var censor = false
    var captionY = 860
    var duration = 0.0
    var font = 0
    var hook = ""
    var hookLow = false
    var hookPos = 0
    var layers = listOf<Layer>()
    var music: String? = null
    var musicName = ""
    var musicVol = 0.6f
    /**
     * The last-read object. The getters below read from it directly, and json() uses it as the
     * base for saving.
     */
    private var projectJson = JSONObject(File(dir, "project.json").readText())

    val clipId: String get() = projectJson.optString("clipId", dir.name)
    val raw: File get() = File(dir, projectJson.optString("raw", "raw.mp4"))

    val baseFilter: String get() = projectJson.getString("baseFilter")
    var seam = 960
    var trimE = 0.0
    var trimS = 0.0
    var capsOn = true

    var videoVol = 1f

    var watermark = true

    var words = mutableListOf<Captions.W>()

    var duck = true

    /**
     * Each entry is a complete json() string, and the last element is the most recent state.
     */
    private val undo = ArrayDeque<String>()
    private val redo = ArrayDeque<String>()

    init {
        read(projectJson)
    }

    /**
     * Replaces every edit field from p, using defaults for absent keys. Trim, caption toggles,
     * audio and layers live under the nested "edit" object; the rest sit at top level.
     */
    private fun read(p: JSONObject) {
        projectJson = p
        duration = p.optDouble("duration", 15.0)
        captionY = p.optInt("captionY", 860)
        captionStyle = p.optInt("captionStyle", 0)
        words =
            p.optJSONArray("words")?.let { a ->
                (0 until a.length()).map { i ->
                    a.getJSONObject(i).run { Captions.W(getString("w"), getDouble("s"), getDouble("e")) }
                }.toMutableList()
            } ?: mutableListOf()
        hook = p.optString("hook")
        watermark = p.optBoolean("watermark", true)
        hookPos = p.optInt("hookPos", 0)
        font = p.optInt("font", 0)
        seam = p.optInt("seam", 960)
        hookLow = p.optBoolean("hookLow", false)
        val ed = p.optJSONObject("edit") ?: JSONObject()
        trimS = ed.optDouble("trimS", 0.0)
        // Clamped so the trim end never passes the clip length; a missing trimE defaults to the
        // full duration.
        trimE = ed.optDouble("trimE", duration).coerceAtMost(duration)
        capsOn = ed.optBoolean("capsOn", true)
        censor = ed.optBoolean("censor", false)
        videoVol = ed.optDouble("videoVol", 1.0).toFloat()
        layers = (ed.optJSONArray("layers")?.let { a -> (0 until a.length()).map { Layer.from(a.getJSONObject(it)) } }) ?: emptyList()
        // An empty string, which json() writes when music is null, reads back as null.
        music = ed.optString("music").ifEmpty { null }
        musicName = ed.optString("musicName")
        musicVol = ed.optDouble("musicVol", 0.6).toFloat()
        duck = ed.optBoolean("duck", true)
    }

    /** writes to a temp file first, then renames it over project.json */
    fun save() {
        File(dir, "project.json.tmp").apply { writeText(json().toString(1)) }
            .renameTo(File(dir, "project.json"))
    }

    fun json(): JSONObject {
        // Round-trips through a string to get a deep copy, so the puts below leave projectJson
        // untouched. Keys not put here, such as clipId, raw, baseFilter, duration and edits, pass
        // through from the last read.
        val o = JSONObject(projectJson.toString())
        o.put("captionY", captionY).put("captionStyle", captionStyle).put("hook", hook)
            .put("watermark", watermark).put("hookPos", hookPos).put("font", font)
        o.put("words", JSONArray().also { a -> words.forEach { w -> a.put(JSONObject().put("w", w.w).put("s", w.s).put("e", w.e)) } })
        o.put(
            "edit",
            JSONObject().put("trimS", trimS).put("trimE", trimE).put("capsOn", capsOn)
                .put("censor", censor).put("videoVol", videoVol)
                .put("layers", JSONArray().also { a -> layers.forEach { a.put(it.json()) } })
                .put("music", music ?: "").put("musicName", musicName).put("musicVol", musicVol)
                .put("duck", duck),
        )
        return o
    }

    /** pushes the current state onto the undo stack (at most 60 kept) and clears redo */
    fun snapshot() {
        undo.addLast(json().toString())
        if (undo.size > 60) {
            undo.removeFirst()
        }
        redo.clear()
    }

    /**
     * Discards the newest snapshot without restoring it, leaving the fields and redo unchanged;
     * does nothing when undo is empty.
     */
    fun dropSnapshot() {
        undo.removeLastOrNull()
    }

    fun canRedo(): Boolean = redo.isNotEmpty()
    fun canUndo(): Boolean = undo.isNotEmpty()

    fun undo() {
        if (undo.isEmpty()) return
        // The current state goes onto redo before it is replaced, so redo() can return to it.
        redo.addLast(json().toString())
        // The exports recorded by addEdit are kept: they aren't part of the edit being undone.
        read(JSONObject(undo.removeLast()).put("edits", projectJson.opt("edits")))
        save()
    }

    fun redo() {
        if (redo.isEmpty()) return
        undo.addLast(json().toString())
        read(JSONObject(redo.removeLast()).put("edits", projectJson.opt("edits")))
        save()
    }

    fun addEdit(uri: String) {
        // Appends to the array inside projectJson and saves at once; undo() and redo() carry this
        // array over when they restore a state.
        val a = projectJson.optJSONArray("edits") ?: JSONArray()
        a.put(uri)
        projectJson.put("edits", a)
        save()
    }

    /** keepers = speech padded 0.1s before and 0.15s after, merged across gaps < 0.5s. */
    fun talk(): List<Pair<Double, Double>> {
        val out = mutableListOf<Pair<Double, Double>>()
        // Sorted by start so that merging only ever needs to look at the last range. Example:
        // words 1.0–1.4 and 1.8–2.2 pad to 0.9–1.55 and 1.7–2.35; since 1.7 − 1.55 = 0.15 < 0.5,
        // they merge into 0.9–2.35. A word starting before 0.1s yields a negative start, and no
        // words yields an empty list.
        for (w in words.sortedBy { it.s }) {
            val s = w.s - 0.1
            val e = w.e + 0.15
            if (out.isNotEmpty() && s - out.last().second < 0.5) {
                // maxOf keeps the existing end when a word lies wholly inside the current range.
                out[out.size - 1] = out.last().first to maxOf(out.last().second, e)
            } else {
                out.add(s to e)
            }
        }
        return out
    }

    companion object {
        fun dirFor(filesDir: File, id: String): File? {
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and
            // leading dots are dropped, so "../x" becomes "_x". The result has no separators and
            // always names a direct child of projects.
            val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.')
            val d = File(File(filesDir, "projects"), safe)
            // Null when the cleaned id is empty (for example "...") or when no project.json exists
            // there.
            return if (safe.isNotEmpty() && File(d, "project.json").exists()) d else null
        }

        private val SWEARS = setOf(
            "fuck", "fucking", "fucked", "fucker", "motherfucker", "shit", "shitty", "bullshit",
            "bitch", "bitches", "", "asshole", "dick", "pussy", "cunt", "bastard", "damn",
            "", "", "", "",
            "chutiya", "chutiye", "madarchod", "behenchod", "bhenchod", "gaand", "gandu",
            "lund", "randi", "bhosdike", "harami", "kutta", "saala",
        )

        fun censorWord(w: String): String {
            // Matching ignores case and surrounding punctuation, but the returned word keeps its
            // original case and punctuation.
            val core = w.trim(*charArrayOf('.', ',', '!', '?', ';', ':', '"', '\'', '-')).lowercase()
            if (core !in SWEARS) return w
            // Keeps the first letter and stars each later letter, while non-letters stay: "Shit!"
            // gives "S***!".
            val first = w.indexOfFirst { it.isLetter() }
            return w.substring(0, first + 1) + w.substring(first + 1).map { if (it.isLetter()) '*' else it }.joinToString("")
        }
    }

    /** playback/display substitution — stored word always stays the truth */
    fun shown(w: String): String = if (censor) censorWord(w) else w
}
