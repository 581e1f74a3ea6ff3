package io.evdezo.clipper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.icu.text.Transliterator
import android.os.Environment
import io.evdezo.clipper.ui.T
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Captions — on-device auto-subtitles burned into the export.
 * whisper.cpp (JNI) transcribes a decoded PCM file offline.
 *
 * Three active-word styles: 0 = lime pill behind the active word (others white with a
 * black stroke), 1 = white with a drop shadow and the active word lime, 2 = dark band
 * with white words and the active word lime.
 */
object Captions {
    val FONTS = listOf("Bold", "Narrow", "Grotesk", "Mono")

    @Volatile private var app: Context? = null
    fun init(c: Context) { app = c.applicationContext }
    fun face(i: Int): Typeface = when (i) {
        1 -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        2 -> app?.let { T.heading(it) } ?: Typeface.DEFAULT_BOLD
        3 -> app?.let { T.monoBold(it) } ?: Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        else -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    fun sizeK(i: Int) = when (i) { 1 -> 1.1f; 3 -> 0.9f; else -> 1f }

    // Decoder tuning, settable at runtime. shortCtx = scale the audio context to each
    // clip's length instead of the full 1500; threads = whisper thread count.
    @Volatile var onePass = false
    @Volatile var threads = 4
    @Volatile var shortCtx = true
    private fun ctxFor(samples: Int): Int =
        if (shortCtx) minOf(1500, (samples / 16000.0 / 30.0 * 1500).toInt() + 128) else 0

    const val LIME = 0xFFC6FF3D.toInt()
    const val MODEL_URL =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"
    const val HINGLISH_FILE = "ggml-hinglish.bin"
    // Empty until a download location exists; until then hinglish() only finds a local copy.
    const val HINGLISH_URL = ""
    // Anything smaller is treated as a partial or stub file.
    private const val HINGLISH_MIN_BYTES = 140_000_000L

    var extDir: File? = null

    fun model(dir: File, progress: (String) -> Unit): File =
        fetch(dir, "ggml-base.bin", MODEL_URL, "English", progress)

    fun hinglish(dir: File, progress: (String) -> Unit): File {
        val dst = File(dir, HINGLISH_FILE)
        if (dst.exists() && dst.length() > HINGLISH_MIN_BYTES) return dst
        // A copy placed in extDir or in the public Downloads folder is installed from there.
        val candidates = listOfNotNull(
            extDir?.let { File(it, HINGLISH_FILE) },
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), HINGLISH_FILE)
        )
        candidates.firstOrNull { it.canRead() && it.length() > HINGLISH_MIN_BYTES }?.let { src ->
            progress("Installing Hinglish model…")
            src.copyTo(dst, overwrite = true); return dst
        }
        if (HINGLISH_URL.isEmpty())
            throw Exception(
                "Hinglish model not installed yet"
            )
        return fetch(dir, HINGLISH_FILE, HINGLISH_URL, "Hinglish", progress)
    }

    private fun fetch(dir: File, name: String, url: String,
                      label: String, progress: (String) -> Unit): File {
        val dst = File(dir, name)
        if (dst.exists() && dst.length() > HINGLISH_MIN_BYTES) return dst   // > any partial/stub
        progress("Downloading $label caption model (~145 MB, once)…")
        var u = URL(url); var c: HttpURLConnection
        while (true) {
            c = u.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 20_000; c.readTimeout = 60_000
            val code = c.responseCode
            if (code in 300..399) { u = URL(u, c.getHeaderField("Location")); c.disconnect() } else break
        }
        if (c.responseCode != 200) throw Exception("model download failed (HTTP ${c.responseCode})").also { c.disconnect() }
        val total = c.contentLengthLong
        val part = File(dir, "$name.part")
        c.inputStream.use { input -> part.outputStream().use { out ->
            val buf = ByteArray(65536); var n: Int
            var done = 0L; var lastMb = 0L
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n); done += n
                // Report every ~8MB so the user sees it's alive over a slow network.
                if (done - lastMb > 8_000_000) {
                    lastMb = done
                    val pct = if (total > 0) done * 100 / total else done / 1_000_000
                    progress("Downloading $label caption model… $pct${if (total > 0) "%" else ""}")
                }
            }
        } }
        c.disconnect()
        part.renameTo(dst)
        return dst
    }

    data class W(val w: String, val s: Double, val e: Double)

    /** Detects the spoken language from the first 10 s of pcmFile; "" when detection fails. */
    fun language(model: File, pcmFile: File): String {
        val pb = ByteBuffer.wrap(pcmFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        var floats = FloatArray(pb.remaining()); pb.get(floats)
        if (floats.size > 160000) floats = floats.copyOf(160000)
        return try {
            Whisper.detectLang(model.absolutePath, floats, threads, ctxFor(floats.size))
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * pcmFile: a decoded 16 kHz float32 little-endian PCM file.
     * Returns the detected language and the word timings.
     */
    fun transcribe(model: File, pcmFile: File, lang: String, hinglish: Boolean): Pair<String, List<W>> {
        val pb = ByteBuffer.wrap(pcmFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        val floats = FloatArray(pb.remaining()); pb.get(floats)
        val json = JSONObject(Whisper.transcribe(model.absolutePath, floats, lang, threads, ctxFor(floats.size)))
        if (json.has("error")) throw Exception("captions: ${json.getString("error")}")
        val arr = json.getJSONArray("words")
        val raw = ArrayList<W>()
        val toLatin = if (hinglish) Transliterator.getInstance("Devanagari-Latin; Latin-ASCII") else null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val t = o.getString("w").trim()
            if (t.isEmpty() || t.startsWith("[") || t.startsWith("(") || t.startsWith("*")) continue  // non-speech tags
            val token = if (toLatin != null && DEVA.containsMatchIn(t)) toLatin.transliterate(t).lowercase() else t
            if (raw.isNotEmpty() && token.first() in "") {
                // Tokens starting with one of these characters are glued onto the previous word.
                val prev = raw.removeAt(raw.size - 1)
                raw.add(W(prev.w + token, prev.s, o.getDouble("e")))
            } else raw.add(W(token, o.getDouble("s"), o.getDouble("e")))
        }
        // Collapse stutter runs — a word repeated 4+ times in a row is the model looping;
        // only the first three are kept.
        val words = ArrayList<W>()
        var run = 0
        for ((i, w) in raw.withIndex()) {
            if (i > 0 && w.w.lowercase().trim(*charArrayOf())
                == raw[i - 1].w.lowercase().trim(*charArrayOf())) run++ else run = 1
            if (run <= 3) words.add(w)
        }
        return json.getString("lang") to words
    }
    /** Captions are short lines: break at 3 words, past 18 characters, or on a pause
     *  longer than 0.6 s. */
    fun chunks(ws: List<W>): List<List<W>> {
        val out = ArrayList<MutableList<W>>(); var cur = ArrayList<W>()
        for (w in ws) {
            val text = (cur.map { it.w } + w.w).joinToString(" ")
            if (cur.isNotEmpty() && (cur.size >= 3
                        || text.length > 18
                        || w.s - cur.last().e > 0.6)) { out.add(cur); cur = ArrayList() }
            cur.add(w)
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    private val DEVA = Regex("[\\u0900-\\u097F]")

    // Default caption style (0-2) and FONTS index used by bitmap().
    var style = 0
    var font = 0

    // ── PNG rendering: captions are burned as an ffconcat track at 1080×300 —
    // one PNG per word state plus one shared blank frame.
    private fun draw(words: List<String>, active: Int, f: File): Boolean =
        f.outputStream().use { bitmap(words, active).compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** One track frame, 1080×300, with the words on one line and `active` highlighted. */
    fun bitmap(words: List<String>, active: Int,
               st: Int = style, fnt: Int = font): Bitmap {
        val width = 1080; val height = 300
        val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bm)
        var size = sizeK(fnt) * 84f
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = face(fnt); textSize = size }
        // Style 1 keeps the words' case; the others uppercase them unless they match DEVA.
        val text = words.map { it.trim(*charArrayOf()).let { t ->
            if (st == 1 || DEVA.containsMatchIn(t)) t else t.uppercase() } }
        fun widths() = text.map { base.measureText(it) }
        fun space() = base.measureText(" ")
        var ws = widths()
        var total = ws.sum() + space() * (text.size - 1)
        val budget = width - 90f                             // 45 px margin on each side
        // Too wide: shrink the text proportionally to fit the line.
        if (total > budget) { size *= budget / total; base.textSize = size; ws = widths(); total = ws.sum() + space() * (text.size - 1) }
        val outline = Paint(base).apply {
            style = Paint.Style.STROKE; strokeWidth = size * 0.16f; color = 0xFF000000.toInt()
            strokeJoin = Paint.Join.ROUND
        }
        var x = (width - total) / 2
        val yText = height / 2f + size * 0.35f
        if (st == 2) {                                  // dark band behind the whole line
            val pad = 30f
            val rr = RectF(x - pad, height / 2f - size * 0.75f, x + total + pad, height / 2f + size * 0.72f)
            cv.drawRoundRect(rr, 26f, 26f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD80C0C10.toInt() })
        }
        for (i in text.indices) {
            if (st == 0 && i == active) {
                val pad = 14f
                val rr = RectF(x - pad, height / 2f - size * 0.66f, x + ws[i] + pad, height / 2f + size * 0.62f)
                cv.drawRoundRect(rr, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LIME })
                base.color = 0xFF000000.toInt()
                cv.drawText(text[i], x, yText, base)
            } else {
                if (st == 2) {
                    base.color = if (i == active) LIME else 0xFFFFFFFF.toInt()
                } else {
                    if (st == 1) base.setShadowLayer(10f, 0f, 4f, 0xC0000000.toInt())
                    else cv.drawText(text[i], x, yText, outline)
                    base.color = if (st == 1 && i == active) LIME else 0xFFFFFFFF.toInt()
                }
                cv.drawText(text[i], x, yText, base)
                base.clearShadowLayer()
            }
            x += ws[i] + space()
        }
        return bm
    }

    /** Build the ffconcat track in dir (cache) from a chunked word schedule. */
    fun track(ws: List<W>, dur: Double, dir: File): File {
        dir.deleteRecursively(); dir.mkdirs()
        val blank = File(dir, "blank.png").apply {
            outputStream().use { Bitmap.createBitmap(1080, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val txt = StringBuilder("ffconcat version 1.0\n")
        var t = 0.0
        fun add(f: File, d: Double) { if (d > 0.01) { txt.append("file '${f.absolutePath}'\nduration ${String.format(Locale.US, "%.3f", d)}\n"); t += d } }
        var n = 0
        for (chunk in chunks(ws)) {
            val end = chunk.last().e + 0.2
            chunk.forEachIndexed { i, w ->                  // end = next word's start → ONE resident frame
                val s = max(w.s, t); val e = min(dur, if (i + 1 < chunk.size) chunk[i + 1].s else end)
                if (s >= dur || e <= s) return@forEachIndexed
                add(blank, s - t)
                val png = File(dir, "${n++}.png")
                draw(chunk.map { it.w }, i, png)
                add(png, e - s)
            }
        }
        add(blank, max(0.05, dur - t + 0.5))                // keep the stream past the full duration
        txt.append("file '${blank.absolutePath}'\n")        // concat quirk: repeat the last entry bare
        return File(dir, "caps.ffconcat").apply { writeText(txt.toString()) }
    }
}
