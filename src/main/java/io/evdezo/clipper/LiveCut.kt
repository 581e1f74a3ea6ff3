package io.evdezo.clipper

import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Cuts sections out of a YouTube live stream by fetching its DASH pieces over HTTP.
 * Without X-Head-Seqnum transient bad responses can be ridden out for up to two
 * minutes against a cached head position.
 */
class LiveCut(info: JSONObject, maxHeight: Int = 720) {

    internal class Fmt(val url: String, val targetDuration: Double, val headers: Map<String, String>)

    private val video: Fmt
    private val audio: Fmt?
    /** Video size of the chosen format, as WxH. */
    val picture: String
    private val alts: List<Fmt>
    /** Stream id taken from the video URL (made file-name safe), else the info id. */
    val streamKey: String

    init {
        val fmts = info.getJSONArray("formats")
        val videos = ArrayList<JSONObject>()           // capped to maxHeight
        val videosAll = ArrayList<JSONObject>()        // every video format
        val audios = ArrayList<JSONObject>()
        for (i in 0 until fmts.length()) {
            val f = fmts.getJSONObject(i)
            if (!f.optString("protocol").startsWith("http_dash_segments")) continue
            if (f.optString("url").isEmpty()) continue
            when {
                f.optString("vcodec", "none") != "none" -> {
                    videosAll.add(f)
                    if (side(f) <= maxHeight) videos.add(f)
                }
                f.optString("acodec", "none") != "none" -> audios.add(f)
            }
        }
        // pin a resolution: best within the capped set, preferring avc1; if none fits, the
        // smallest available. audio prefers mp4a, highest bitrate, or lowest when maxHeight is 360 or less
        val v = videos.maxWithOrNull(compareBy({ side(it) }, { it.optString("vcodec").startsWith("avc1") }, { it.optDouble("tbr", 0.0) }))
            ?: videosAll.minWithOrNull(compareBy({ side(it) }, { if (it.optString("vcodec").startsWith("avc1")) 0 else 1 }))
            ?: throw Exception("no live DASH video for this stream (DVR off?)")
        val lowCap = maxHeight <= 360
        // Formats whose codec starts with mp4a come first. At 360 or less the bitrate is negated,
        // so the max picks the lowest abr.
        val a = audios.maxWithOrNull(compareBy({ it.optString("acodec").startsWith("mp4a") }, { val b = it.optDouble("abr", 0.0); if (lowCap) -b else b }))
        video = fmt(v); audio = a?.let { fmt(it) }
        picture = "${v.optInt("width")}x${v.optInt("height")}"
        // other formats, asked for the head when the chosen one doesn't report it.
        alts = (videosAll + audios).filter { it !== v && it !== a }.sortedBy { it.optInt("height") }.map { fmt(it) }
        streamKey = Regex("[?&]id=([^&]+)").find(video.url)?.groupValues?.get(1)?.let { Regex("[^A-Za-z0-9._-]").replace(it, "_") }
            ?: info.optString("id", "yt")
    }

    private fun fmt(f: JSONObject): Fmt {
        val hdrs = LinkedHashMap<String, String>()
        f.optJSONObject("http_headers")?.let { h -> h.keys().forEach { k -> hdrs[k] = h.getString(k) } }
        // A missing or non-positive target duration becomes 5 s, so the divisions by
        // targetDuration never divide by zero.
        return Fmt(f.getString("url"), f.optDouble("target_duration", 5.0).let { if (it > 0) it else 5.0 }, hdrs)
    }
    /**
     * Returns the shorter side, so portrait and landscape compare alike: 1280x720 gives 720 and
     * 1080x1920 gives 1080. A zero width falls back to the height.
     */
    private fun side(f: JSONObject): Int { val w = f.optInt("width"); val h = f.optInt("height"); return if (w in 1..h) w else h }

    /** how far behind the live head a section may start (just under 120 hours). */
    private val dvrBackWall = 119 * 3600.0

    private fun open(f: Fmt, sq: Int?, head: Boolean): HttpURLConnection {
        val c = URL(f.url + (if (sq == null) "" else "&sq=$sq")).openConnection() as HttpURLConnection
        c.requestMethod = if (head) "HEAD" else "GET"
        c.connectTimeout = 20000; c.readTimeout = 60000
        for ((k, v) in f.headers) c.setRequestProperty(k, v)
        return c
    }

    // coarse head position from a past success plus wall clock since
    @Volatile private var knownSecs = 0.0
    @Volatile private var knownAt = 0L

    private fun gotHead(f: Fmt, sq: Int): Int { knownSecs = sq * f.targetDuration; knownAt = System.currentTimeMillis(); return sq }

    /** Current head piece. try the header, fall back to a GET, ride out transients, then trust the cached estimate for up to two minutes. */
    private fun head(f: Fmt): Int {
        var why = ""
        fun once(g: Fmt, head: Boolean): Int? = try {
            val c = open(g, null, head)
            val code = try { c.responseCode } catch (e: Exception) { c.disconnect(); throw e }
            // The header is read whatever the status code. A non-numeric value counts as missing
            // and sets why.
            val h = c.getHeaderField("X-Head-Seqnum")?.toIntOrNull()
            c.disconnect(); if (h == null) why = "HTTP $code"; h
        } catch (e: Exception) { why = e.javaClass.simpleName; null }

        for (attempt in 0 until 3) {
            // The first round tries HEAD only. Later rounds fall back to a GET when HEAD gives no
            // header.
            val sq = once(f, true) ?: if (attempt >= 1) once(f, false) else null
            if (sq != null) return gotHead(f, sq)
            // the pinned format may not answer; the head reported by another format is used instead.
            if (attempt == 0) {
                // Only in the first round, and on at most four other formats, lowest height first.
                // Their sequence number is recorded against the chosen format.
                for (g in alts.take(4)) {
                    (once(g, true) ?: once(g, false))?.let { Log.i("LiveCut", "head from another format ($why on the chosen one)"); return gotHead(f, it) }
                }
            }
            // Sleeps 1, 2 and 3 s, including after the last round, so up to 6 s pass before the
            // estimate is used.
            Thread.sleep(1000L * (attempt + 1))
        }
        // position unknown: estimate from the cached head plus wall clock, if it is recent enough.
        val elapsed = (System.currentTimeMillis() - knownAt) / 1000.0
        // Cached seconds plus elapsed time, one piece short of the estimate. With 500 pieces of 5
        // s cached and 30 s elapsed: floor(2530 / 5) - 1 = 505.
        if (knownAt > 0 && elapsed < 120.0) return Math.floor((knownSecs + elapsed) / f.targetDuration).toInt() - 1
        Log.w("LiveCut", "no X-Head-Seqnum: $why")
        throw Exception("$NO_POSITION ($why)")
    }

    /** on disk piece cache; null disables it. */
    @Volatile var pieceCache: File? = null

    private fun piece(f: Fmt, sq: Int): ByteArray {
        // serve from the on disk cache when present; fetched pieces are stored via a temp file.
        val cacheFile = pieceCache?.let { File(it, (if (f === video) "v" else "a") + sq) }
        if (cacheFile != null && cacheFile.length() > 0) try { return cacheFile.readBytes() } catch (_: Exception) {}
        val bytes = fetchPiece(f, sq)
        // The piece is written to a .t file and then renamed. A partial write therefore never
        // passes the length check above. Cache failures are ignored and the fetched bytes are
        // still returned.
        if (cacheFile != null) try { val t = File(cacheFile.path + ".t"); t.writeBytes(bytes); t.renameTo(cacheFile) } catch (_: Exception) {}
        return bytes
    }

    private fun fetchPiece(f: Fmt, sq: Int): ByteArray {
        var last: Exception? = null
        for (attempt in 0 until 4) {
            try {
                val c = open(f, sq, false); val code = c.responseCode
                if (code != 200) throw Exception("HTTP $code for piece $sq").also { c.disconnect() }
                return c.inputStream.use { it.readBytes() }
            } catch (e: Exception) { last = e }
            // Sleeps 0.8, 1.6, 2.4 and 3.2 s. Any status other than 200 counts as a failed
            // attempt.
            Thread.sleep(800L * (attempt + 1))
        }
        throw last ?: Exception("piece $sq failed")
    }

    // fragmented mp4 boxes: after a moof the mdat follows; inside moof the tfdt gives basetime
    private fun findTag(b: ByteArray, s: String, from: Int = 0): Int {
        val t = s.toByteArray(); var i = from
        // Returns the index just past the four type bytes, where the box's version byte sits. Only
        // the first match from `from` is used.
        while (i < b.size - 4) { if (b[i] == t[0] && b[i + 1] == t[1] && b[i + 2] == t[2] && b[i + 3] == t[3]) { return i + 4 }; i++ }
        return -1
    }
    private fun u32(b: ByteArray, i: Int) = ((b[i].toLong() and 0xff) shl 24) or ((b[i + 1].toLong() and 0xff) shl 16) or ((b[i + 2].toLong() and 0xff) shl 8) or (b[i + 3].toLong() and 0xff)

    // segment start in seconds from the media timeline (mdhd timescale + moof tfdt basetime)
    private fun pts(b: ByteArray): Double? {
        val md = findTag(b, "mdhd"); val ft = findTag(b, "tfdt")
        if (md < 0 || ft < 0) return null
        // Skips version and flags (4 bytes). Version 1 mdhd has 64-bit creation and modification
        // times (16 bytes), version 0 has 32-bit ones (8 bytes), so the timescale follows them.
        val vMd = if (b[md].toInt() == 1) md + 4 + 16 else md + 4 + 8
        val ts = u32(b, vMd)
        // Version 1 tfdt holds a 64-bit base decode time, version 0 a 32-bit one.
        val base = if (b[ft].toInt() == 1) (u32(b, ft + 4) shl 32) or u32(b, ft + 8) else u32(b, ft + 4)
        if (ts <= 0) return null
        // A base of 900000 at timescale 90000 gives 10.0 s.
        return base.toDouble() / ts
    }
    /** piece whose actual start (not the estimate) covers t, found by a bounded step walk
     *  using the segment target duration. */
    private fun locate(f: Fmt, t: Double, hd: Int): Int {
        // The first guess assumes even pieces: t = 100 s with 5 s pieces gives piece 20.
        var sq = (t / f.targetDuration).toInt().coerceIn(0, hd)
        for (i in 0 until 8) {
            val s = pts(piece(f, sq)) ?: break
            if (t >= s && t < s + f.targetDuration + 0.01) return sq
            // clamped to the pieces up to the head.
            sq = (sq + if (t >= s) Math.floor((t - s) / f.targetDuration).toInt().coerceAtLeast(1)
                        else -Math.ceil((s - t) / f.targetDuration).toInt()).coerceIn(0, hd)
        }
        return sq   // step budget spent: use the last guess
    }

    /** Live head position in seconds. */
    fun headSeconds(): Double = head(video) * video.targetDuration

    /**
     * Fetch only the pieces covering [start,end), up to ten at a time, writing raw fragmented mp4 per
     * track. Returns the earliest actual content start across tracks, or [start] if none is known.
     * [progress] gets (piecesDone, piecesTotal) while pieces download.
     */
    fun previewPieces(
        start: Double, end: Double, vOut: File, aOut: File,
        progress: ((Int, Int) -> Unit)? = null,
        // gets each video piece as it arrives, with its start and duration.
        onVideoPiece: ((Double, Double, ByteArray) -> Unit)? = null
    ): Double {
        // The track tasks below also hold threads here while they wait, so pieces share the
        // remaining threads.
        val pool = Executors.newFixedThreadPool(10)
        val done = AtomicInteger(); val total = AtomicInteger()
        fun track(f: Fmt, out: File): Double? {
            val hd = head(f)
            val sq0 = locate(f, start, hd)      // the piece whose start actually covers `start`
            // ceil(span / duration) + 1 pieces, dropping any past the head. 100 to 112 s at 5 s
            // gives 3 + 1 = 4.
            val idxs = (0 until (Math.ceil((end - start) / f.targetDuration).toInt() + 1)).filter { sq0 + it <= hd }
            total.addAndGet(idxs.size)
            // Progress is reported from pool threads. The total can still grow while the other
            // track adds its pieces.
            val fetched = idxs.map { i -> pool.submit(Callable { piece(f, sq0 + i).also { progress?.invoke(done.incrementAndGet(), total.get())
                // Runs on pool threads in completion order. Callback exceptions are swallowed.
                if (f === video && onVideoPiece != null) { val t = pts(it); if (t != null) try { onVideoPiece(t, f.targetDuration, it) } catch (_: Exception) {} } } }) }
            var first: Double? = null
            out.outputStream().use { os ->
                // written in order; the first piece gives the content start. a failed piece fails
                // the whole track, except near the live head where the rest is dropped.
                for ((i, fu) in fetched.withIndex()) {
                    val pieceIdx = sq0 + idxs[i]
                    val b = try {
                        fu.get()
                    } catch (e: Exception) {
                        // A failure is dropped only past the first piece and within one piece of
                        // the head, where pieces may not exist yet.
                        if (i > 0 && pieceIdx >= hd - 1) break
                        throw e
                    }
                    if (i == 0) first = pts(b)
                    os.write(b)
                }
            }
            return first
        }
        // both tracks fetch concurrently
        try {
            val futs = listOfNotNull(video to vOut, audio?.let { it to aOut }).map { (f, out) ->
                pool.submit(Callable { track(f, out) })
            }
            val starts = ArrayList<Double>()
            for (fu in futs) fu.get()?.let { starts.add(it) }
            if (audio == null) aOut.delete(); return starts.minOrNull() ?: start
        } finally { pool.shutdownNow() }
    }

    fun section(start: Double, end: Double, out: File, ffmpeg: (Array<String>) -> Unit, progress: (String) -> Unit) {
        val paths = ArrayList<File>()
        val pairs = listOfNotNull("v" to video, audio?.let { "a" to it })
        try {
            for ((tag, f) in pairs) {
                val hd = head(f)
                // the end must be a piece that has already been broadcast.
                val lastNeeded = Math.ceil(end / f.targetDuration)
                // Compares a piece index with the head index: end 600 s at 5 s needs piece 120, so
                // head 119 throws.
                if (lastNeeded > hd)
                    throw Exception("that moment hasn't been streamed yet (stream is at ${(hd * f.targetDuration / 60).toInt()} min)")
                // YouTube keeps only a limited window behind the head.
                val backOfHead = hd * f.targetDuration - start
                if (backOfHead > dvrBackWall)
                    throw Exception("YouTube keeps only about the last 120 hours of a live stream")
                val sq0 = locate(f, start, hd) // start piece by PTS, not estimate
                // a few pieces of padding past the span.
                val nSeg = Math.ceil((end - start) / f.targetDuration).toInt() + 3
                val tmp = File(out.parentFile, out.nameWithoutExtension + ".$tag.mp4")
                // Listed before it is written, so a failed fetch or ffmpeg call deletes it too.
                paths.add(tmp)
                tmp.outputStream().use { os ->
                    for (i in 0 until nSeg) {
                        // never fetch a piece past the live head; ffmpeg trims to -t.
                        if (sq0 + i > hd) break
                        os.write(piece(f, sq0 + i))
                        if (tag == "v") progress("  live pieces ${i + 1}/$nSeg")
                    }
                }
            }
            // seek each input by its own timestamps, then trim to the section length and re-encode.
            val args = ArrayList<String>()
            // With -seek_timestamp 1, -ss is read as an absolute timestamp. The piece PTS are
            // media-timeline seconds, so start is used as is.
            for (f in paths) args.addAll(listOf("-seek_timestamp", "1", "-ss", String.format(Locale.US, "%.3f", start), "-i", f.absolutePath))
            args.addAll(listOf("-t", String.format(Locale.US, "%.3f", end - start), "-map", "0:v:0"))
            if (paths.size > 1) args.addAll(listOf("-map", "1:a:0"))
            args.addAll(listOf("-c:v", "libx264", "-preset", "ultrafast", "-crf", "18", "-c:a", "aac"))
            args.add(out.absolutePath)
            ffmpeg(args.toTypedArray())
        } finally { paths.forEach { it.delete() } }
    }

    companion object {
        /** start of the message thrown when the stream head position can't be learned. */
        const val NO_POSITION = "YouTube did not report the stream position"

        /** one yt-dlp probe: the metadata line, plus the formats line for YouTube, joined into one JSON object. */
        fun readInfo(link: String, youtube: Boolean): JSONObject {
            val req = YoutubeDLRequest(link).addOption("--no-playlist").addOption("--skip-download")
                .addOption("--print", "%(.{id,title,live_status,release_timestamp,timestamp,duration,is_live,heatmap,uploader_id,language})j")
            // Both the live-from-start option and the formats print are added only for YouTube.
            if (youtube) req.addOption("--live-from-start")
                .addOption("--print", "%(formats.:.{format_id,url,protocol,vcodec,acodec,width,height,tbr,abr,target_duration,http_headers,language,language_preference,format_note})j")
            val lines = YoutubeDL.getInstance().execute(req).out.lines().map { it.trim() }.filter { it.startsWith("{") || it.startsWith("[") }
            val meta = JSONObject(lines.firstOrNull { it.startsWith("{") } ?: throw Exception("couldn't read this link"))
            // Without a formats line the object has no formats key, and the constructor's
            // getJSONArray then throws.
            lines.firstOrNull { it.startsWith("[") }?.let { meta.put("formats", JSONArray(it)) }
            return meta
        }
    }
}
