package io.evdezo.clipper.picker

import android.content.Context
import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap

/**
 * Word-level index over a video's YouTube captions, fetched as json3:
 *  - times[i] : ms from video start
 *  - words[i] : the word as captioned
 *  - keys[i]  : a folded ASCII matching key per word — see below
 *  - skels[i] : a further collapsed form of the key (see [skel])
 *
 * Keys:
 *   Latin:      lowercase ASCII letters/digits, cch→ch, c before e/i/y→s,
 *               remaining c (not before h)→k, ch→c
 *   Devanagari: → Latin via ICU, then ṁ/ṃ→n, ṛ→d, NFD, ASCII folding, ch→c
 *
 * Matching is positional: query word N must match caption word N of a run.
 *
 * Cached by video id in memory and as TSV on disk.
 */
class CaptionIndex private constructor(
    val times: IntArray,
    val words: Array<String>,       // display text (original word)
    val keys: Array<String>,        // search keys
    private val skels: Array<String>, // collapsed keys, for the skeleton tier
    /** Language the track came from (yt-dlp spelling, e.g. "en", "hi").
     *  Empty for caches written without a "#lang" header. */
    val lang: String,
) {
    val size get() = words.size

    /**
     * i is the index of the run's first caption word, n its length in words, t its start in
     * seconds, and score the sum of the per-word tiers, so at most 3 × n.
     */
    data class Hit(val i: Int, val n: Int, val t: Double, val score: Int)

    /** Finds runs of consecutive caption words matching the query's words in
     *  order, in caption order, up to [max] hits. Tiers per word: 3 exact key
     *  (Devanagari query words: the caption word itself or a prefix of it),
     *  2 forward prefix of a key ≥3 chars, 1 skeleton match. A word scoring 0
     *  fails the run; after a hit the scan resumes past it. */
    fun search(query: String, max: Int = 200): List<Hit> {
        /**
         * Only the first 8 query words take part; any later ones are ignored.
         */
        val qw = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(8)
        if (qw.isEmpty()) return emptyList()
        val qDeva = qw.map { DEVA.containsMatchIn(it) }
        val qk = qw.map { key(it) }
        val qs = qk.map { skel(it) }
        val last = qw.size - 1
        val out = ArrayList<Hit>()
        var i = 0
        /**
         * A run must fit inside the captions, so a query with more words than the index returns
         * nothing.
         */
        while (i + qw.size <= size) {
            var score = 0
            var ok = true
            for (j in qw.indices) {
                val s = when {
                    // Devanagari query words are compared with the caption text itself, not with
                    // keys, so they either score 3 or fail the run.
                    qDeva[j] -> when {
                        j == last && words[i + j].startsWith(qw[j]) -> 3
                        j != last && (words[i + j] == qw[j] || words[i + j].startsWith(qw[j])) -> 3
                        else -> 0
                    }
                    // A Latin query word with no ASCII letters or digits has an empty key and
                    // fails every run.
                    qk[j].isEmpty() -> 0
                    keys[i + j] == qk[j] -> 3
                    // forward prefix only with a real stem: a 1-2 char query
                    // ("d") must not claim every word starting with it
                    qk[j].length >= 3 && keys[i + j].startsWith(qk[j]) -> 2
                    // a lone 1-2 char query word must not skel-match
                    // arbitrary words
                    qk[j].length < 3 && j == last && qw.size == 1 -> 0
                    // skeleton tier: exact, or the last word as a prefix
                    qs[j].length >= 2 && (skels[i + j] == qs[j]
                        || (j == last && qs[j].length >= 3 && skels[i + j].startsWith(qs[j]))) -> 1
                    else -> 0
                }
                if (s == 0) { ok = false; break }
                score += s
            }
            if (ok) {
                // Times are in ms: 61500 gives t = 61.5.
                out.add(Hit(i, qw.size, times[i] / 1000.0, score))
                if (out.size >= max) break
                // Skipping the whole run keeps hits from overlapping; a failed start moves on by
                // one word only.
                i += qw.size
            } else i++
        }
        return out
    }

    companion object {
        // cap on a caption download, in bytes
        const val MAX_BYTES = 8388608
        /**
         * Created on first use; creation and every transliterate call happen under trLock.
         */
        private var tr: android.icu.text.Transliterator? = null
        val DEVA = Regex("[\\u0900-\\u097F]")
        private val trLock = Any()
        /**
         * Access-ordered map that evicts beyond two entries, so only the two most recently used
         * indexes stay in memory.
         */
        private val mem = java.util.Collections.synchronizedMap(
            object : LinkedHashMap<String, CaptionIndex>(4, 0.75f, true) {
                override fun removeEldestEntry(e: MutableMap.MutableEntry<String, CaptionIndex>) = size > 2
            })

        /** Deva→Latin, then the shared folding (see class doc). */
        fun key(w: String): String =
            if (DEVA.containsMatchIn(w)) devaKey(roman(w)) else latinKey(w)

        /** Lowercased string reduced to ASCII letters and digits. */
        private fun ascii(s: String): String =
            s.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }

        /**
         * NFD splits a letter such as ā into a plus a combining mark, which ascii then drops: ā →
         * a.
         */
        private fun devaKey(r: String): String =
            ascii(java.text.Normalizer.normalize(
                r.replace('\u1e41', 'n').replace('\u1e43', 'n').replace('\u1e5b', 'd'),
                java.text.Normalizer.Form.NFD)) // drop combining marks, keep base
                .replace("ch", "c") // ICU's च gives "cha" → "ca"; latin ch→c too

        /**
         * Order matters: cch→ch runs before ch→c, and the soft-c rule runs before c→k, which
         * leaves ch alone for the last step. vacchi → vachi → vaci. Latin words are not
         * decomposed, so accented letters are dropped rather than folded: café → caf → kaf.
         */
        private fun latinKey(w: String): String =
            ascii(w)
                .replace("cch", "ch")       // vacchi/vatchi variance
                .replace(Regex("c(?=[eiy])"), "s") // centre → sentre
                .replace(Regex("c(?!h)"), "k")     // cat → kat (≡ Deva क)
                .replace("ch", "c")                // chai → cai

        private fun roman(s: String): String =
            synchronized(trLock) {
                (tr ?: android.icu.text.Transliterator.getInstance("Devanagari-Latin")
                    .also { tr = it }).transliterate(s)
            }

        /** Collapsed form of a key: ph→f, ck→k, w→v, z→j, q→k, a trailing e
         *  dropped (keys over 2 chars), e→i, o→u, every non-initial a
         *  dropped, and runs of the same letter merged. */
        fun skel(k: String): String {
            // Example: namaste → namast (trailing e dropped) → nmst, since both non-initial a's
            // go.
            val folded = k.replace("ph", "f").replace("ck", "k")
                .replace('w', 'v').replace('z', 'j').replace('q', 'k')
            // Keys of two chars or fewer keep a final e, so "be" becomes "bi" rather than "b".
            val base = if (folded.length > 2 && folded.endsWith('e')) folded.dropLast(1)
                       else folded
            val sb = StringBuilder()
            for ((i, c) in base.withIndex()) {
                val m = when { c == 'e' -> 'i'
                               c == 'o' -> 'u'
                               c == 'a' && i > 0 -> null
                               else -> c } ?: continue
                // Merging happens after mapping, so "ee" and "ei" both collapse to a single i.
                if (sb.isEmpty() || sb.last() != m) sb.append(m)
            }
            return sb.toString()
        }

        private fun dir(c: Context, videoId: String) =
            File(c.filesDir, "cache/picker/$videoId")

        /**
         * Takes the first 11-character id after v=, youtu.be/, /live/, /shorts/ or /embed/; any
         * other link gives null, and nothing is cached for it.
         */
        fun videoId(link: String): String? =
            Regex("(?:v=|youtu\\.be/|/live/|/shorts/|/embed/)([A-Za-z0-9_-]{11})")
                .find(link)?.groupValues?.get(1)

        fun cached(c: Context, link: String): CaptionIndex? {
            // Memory first, then the TSV on disk.
            videoId(link)?.let { mem[it]?.let { i -> return i } }
            val f = File(dir(c, videoId(link) ?: return null), "words.tsv")
            if (!f.exists()) return null
            val t0 = System.currentTimeMillis()
            // Any read failure, including a three-column cache or a bad number, gives null, so
            // load fetches again and rewrites the file.
            return try {
                read(f).also {
                    // The same link gave a non-null id above.
                    mem[videoId(link)!!] = it
                    Log.i("CaptionSearch", "cache read ${it.size} words in ${System.currentTimeMillis() - t0} ms")
                }
            } catch (_: Exception) {
                null
            }
        }

        /** Reason saved by an earlier load that found no usable captions,
         *  or null. */
        fun knownEmpty(c: Context, link: String): String? {
            val t = videoId(link)?.let { File(dir(c, it), "none.txt") } ?: return null
            return if (t.exists()) t.readText() else null
        }

        /**
         * Locks the companion object, so loads run one at a time; the cache check inside lets a
         * caller that waited reuse the index just built.
         */
        @Synchronized
        fun load(c: Context, link: String, info: org.json.JSONObject?): CaptionIndex {
            cached(c, link)?.let { return it }
            val vid = videoId(link) ?: throw Exception("Not a YouTube video")
            val t0 = System.currentTimeMillis()
            fun lap(s: String) =
                Log.i("CaptionSearch", "load $s at ${System.currentTimeMillis() - t0} ms")
            // Created up front so none() can write its reason file.
            val d = dir(c, vid).apply { mkdirs() }
            // remembers the reason on disk (best effort), then fails with it
            fun none(msg: String): Nothing {
                try { File(d, "none.txt").writeText(msg) } catch (_: Exception) {}
                throw Exception(msg)
            }

            // The track list normally comes in with [info]; only run a
            // yt-dlp pass of our own when it's missing.
            var language = info?.optString("language")?.takeIf { it.isNotEmpty() && it != "null" }
            var autoM = info?.optJSONObject("automatic_captions")
            var subsM = info?.optJSONObject("subtitles")
            // Only a missing automatic_captions triggers a yt-dlp pass; an empty object from info
            // does not.
            if (autoM == null) {
                try {
                    YoutubeDL.getInstance().init(c.applicationContext)
                } catch (_: Throwable) {} // already-initialised paths are fine
                // Try the android_vr player client first, then yt-dlp's
                // default client; a failure on the last pass is fatal.
                for (client in listOf("android_vr", null)) {
                    val req = YoutubeDLRequest("https://www.youtube.com/watch?v=$vid")
                        .addOption("--no-playlist").addOption("--skip-download")
                        .addOption("--socket-timeout", "15")
                        .addOption("--print", "%(.{language,automatic_captions,subtitles})j")
                    if (client != null) req.addOption("--extractor-args", "youtube:player_client=$client")
                    // own process id, so the watchdog kills only this pass
                    val procId = "caps$vid"
                    // Watchdog: kill the pass if it's still running after 45 s.
                    val done = java.util.concurrent.atomic.AtomicBoolean(false)
                    Thread {
                        try { Thread.sleep(45_000) } catch (_: InterruptedException) {}
                        if (!done.get()) try { YoutubeDL.getInstance().destroyProcessById(procId) } catch (_: Exception) {}
                    }.apply { isDaemon = true; start() }
                    // A failed android_vr pass falls through to the default
                    // client; a failure there is rethrown.
                    val res = try { YoutubeDL.getInstance().execute(req, procId, null).out
                    } catch (t: Exception) { if (client == null) throw t; ""
                    } finally { done.set(true) }
                    // yt-dlp may print other lines; the first one starting with { is taken as the
                    // JSON.
                    val json = res.lines().firstOrNull { it.trim().startsWith("{") }
                        ?: if (client == null) throw Exception("Couldn't read captions") else continue
                    val j = org.json.JSONObject(json)
                    // A language already given by info wins over the one from yt-dlp.
                    if (language == null)
                        language = j.optString("language").takeIf { it.isNotEmpty() && it != "null" }
                    autoM = j.optJSONObject("automatic_captions")
                    subsM = j.optJSONObject("subtitles")
                    val n = (autoM?.length() ?: 0) + (subsM?.length() ?: 0)
                    // A pass listing no tracks moves on to the next client; if the last also lists
                    // none, pick finds nothing and the reason is recorded.
                    if (n > 0) break
                }
            }
            lap("track list")
            val (url, fromSubs, lang) = pick(autoM, subsM, language)
                ?: none("No captions for this video")

            val times = ArrayList<Int>(40_000); val words = ArrayList<String>(40_000)
            // Parsed straight off the response stream; the counting wrapper
            // caps the bytes read even when Content-Length is missing or wrong.
            (URL(url).openConnection() as HttpURLConnection).apply {
                // Milliseconds: 8 s to connect, 20 s between reads.
                connectTimeout = 8000; readTimeout = 20000
            }.run {
                try {
                    // A bad HTTP status throws without writing none.txt, so it is not remembered
                    // as a lack of captions.
                    if (responseCode !in 200..299) throw Exception("Captions download failed (HTTP $responseCode)")
                    // Content-Length is -1 when unknown, which passes here; CountingInputStream
                    // then enforces the cap while reading.
                    if (contentLengthLong > MAX_BYTES)
                        none("Captions too long to search")
                    parseJson3(
                        android.util.JsonReader(InputStreamReader(
                            CountingInputStream(inputStream), Charsets.UTF_8).buffered()),
                        fromSubs, times, words
                    )
                } finally { disconnect() }
            }
            lap("json3 ${words.size} words")
            if (words.isEmpty()) {
                none("No captions for this video")
            }
            val keys = romanAll(words)
            lap("romanised")
            // Words come from a whitespace split, and keys and skeletons hold only ASCII letters
            // and digits, so no field contains a tab or newline.
            File(d, "words.tsv").bufferedWriter().use { w ->
                w.write("#lang\t$lang\n")
                keys.forEachIndexed { i, k ->
                    w.write("${times[i]}\t${words[i]}\t$k\t${skel(k)}\n")
                }
            }
            return CaptionIndex(times.toIntArray(), words.toTypedArray(),
                                keys, Array(keys.size) { skel(keys[it]) }, lang)
                .also { mem[vid] = it }
        }

        /** json3 → parallel times/words. Each seg's text is split on
         *  whitespace, dropping tokens that start with "[". A manual track's
         *  event made of a single multi-word seg spreads its words across the
         *  event's duration; otherwise every word of a seg gets the seg's
         *  start time. */
        private fun parseJson3(
            r: android.util.JsonReader, manual: Boolean,
            times: ArrayList<Int>, words: ArrayList<String>,
        ) {
            r.beginObject()
            while (r.hasNext()) {
                // Every top-level field other than events is skipped.
                if (r.nextName() != "events") { r.skipValue(); continue }
                r.beginArray()
                while (r.hasNext()) {
                    var dur = 0; var t0 = 0
                    val segs = ArrayList<Pair<Int, String>>()
                    r.beginObject()
                    while (r.hasNext()) when (r.nextName()) {
                        "dDurationMs" -> dur = r.nextLong().toInt()
                        "tStartMs" -> t0 = r.nextLong().toInt()
                        "segs" -> {
                            r.beginArray()
                            while (r.hasNext()) {
                                var u = ""; var off = 0
                                r.beginObject()
                                while (r.hasNext()) when (r.nextName()) {
                                    "utf8" -> u = r.nextString()
                                    "tOffsetMs" -> off = r.nextLong().toInt()
                                    else -> r.skipValue()
                                }
                                r.endObject(); segs.add(off to u)
                            }
                            r.endArray()
                        }
                        else -> r.skipValue()
                    }
                    r.endObject()
                    // A manual event at 10000 ms lasting 3000 ms with one seg "a b c" gives times
                    // 10000, 11000, 12000; on an auto track all three get 10000 plus the seg's
                    // offset.
                    segs.forEach { (off, text) ->
                        val ws = text.split(Regex("\\s+"))
                            .filter { it.isNotEmpty() && !it.startsWith("[") }
                        if (ws.isEmpty()) return@forEach
                        // segs.size counts segs whose text was blank or all bracketed too.
                        val span = if (manual && ws.size > 1 && segs.size == 1)
                            dur.coerceAtLeast(1) else 0
                        ws.forEachIndexed { i, w ->
                            times.add(t0 + off + span * i / ws.size); words.add(w)
                        }
                    }
                }
                r.endArray()
            }
            r.endObject()
        }

        /** Keys for all words. Devanagari is romanised in batches of 2000
         *  words joined by \n; a batch that doesn't split back into the same
         *  number of lines falls back to per-word [key] so alignment can
         *  never shift. */
        private fun romanAll(words: List<String>): Array<String> {
            val out = Array(words.size) { "" }
            // Joining a batch lets one transliterate call, under one lock, cover 2000 words
            // instead of one call per word.
            for (base in words.indices step 2000) {
                val chunk = words.subList(base, minOf(words.size, base + 2000))
                if (chunk.isEmpty()) continue
                if (chunk.none { DEVA.containsMatchIn(it) }) {
                    chunk.forEachIndexed { i, w -> out[base + i] = key(w) }
                    continue
                }
                val joined = chunk.joinToString("\n")
                val r = roman(joined).split("\n")
                if (r.size == chunk.size)
                    chunk.forEachIndexed { i, w ->
                        out[base + i] = if (DEVA.containsMatchIn(w)) devaKey(r[i]) else latinKey(w)
                    }
                else chunk.forEachIndexed { i, w -> out[base + i] = key(w) }
            }
            return out
        }

        private fun read(f: File): CaptionIndex {
            val t = ArrayList<Int>(40_000); val w = ArrayList<String>(40_000)
            val k = ArrayList<String>(40_000); val s = ArrayList<String>(40_000)
            var lang = ""
            f.useLines { lines ->
                for (l in lines) {
                    // substring(6) drops the six characters of "#lang\t".
                    if (l.startsWith("#lang\t")) { lang = l.substring(6); continue }
                    val a = l.indexOf('\t')
                    val b = l.indexOf('\t', a + 1)
                    // lines without time and word fields are skipped
                    if (a < 0 || b < 0) continue
                    val e = l.indexOf('\t', b + 1)
                    // no skeleton column: written by an older version
                    if (e < 0) throw Exception("old cache")
                    t.add(l.substring(0, a).toInt()); w.add(l.substring(a + 1, b))
                    k.add(l.substring(b + 1, e)); s.add(l.substring(e + 1))
                }
            }
            return CaptionIndex(t.toIntArray(), w.toTypedArray(), k.toTypedArray(),
                                s.toTypedArray(), lang)
        }

        private fun pickUrl(m: org.json.JSONObject?, lang: String): String? =
            m?.optJSONArray(lang)?.let { a ->
                for (i in 0 until a.length())
                    a.optJSONObject(i)?.takeIf { it.optString("ext") == "json3" }?.let {
                        return it.optString("url").takeIf(String::isNotEmpty)
                    }
                // no json3 entry: force json3 on a timedtext URL
                for (i in 0 until a.length())
                    a.optJSONObject(i)?.optString("url")?.takeIf { "timedtext" in it }?.let {
                        // ...&fmt=srv3&x=1 becomes ...&fmt=json3&x=1; a URL with no fmt parameter
                        // gets &fmt=json3 appended.
                        return it.replace(Regex("([?&])fmt=[^&]*"), "$1fmt=json3")
                            .let { u -> if ("fmt=" in u) u else "$u&fmt=json3" }
                    }
                null
            }

        /** Picks the caption track as (url, manual track?, language): an
         *  auto "-orig" track first, then [lang] (auto, then manual), then
         *  the first manual track other than live_chat, then auto "en" or
         *  else the first auto track. */
        private fun pick(auto: org.json.JSONObject?, subs: org.json.JSONObject?, lang: String?): Triple<String, Boolean, String>? {
            val al = auto?.keys()?.asSequence()?.toList() ?: emptyList()
            al.firstOrNull { it.endsWith("-orig") }?.let {
                // The track's language drops the suffix: "hi-orig" is reported as "hi".
                pickUrl(auto, it)?.let { u -> return Triple(u, false, it.removeSuffix("-orig")) }
            }
            lang?.let {
                pickUrl(auto, it)?.let { u -> return Triple(u, false, it) }
                pickUrl(subs, it)?.let { u -> return Triple(u, true, it) }
            }
            subs?.keys()?.asSequence()?.firstOrNull { it != "live_chat" }?.let {
                pickUrl(subs, it)?.let { u -> return Triple(u, true, it) }
            }
            // Last resort: auto "en" if listed, else whichever auto track comes first.
            val en = if ("en" in al) "en" else al.firstOrNull()
            return en?.let { pickUrl(auto, it)?.let { u -> Triple(u, false, it) } }
        }
    }
}
