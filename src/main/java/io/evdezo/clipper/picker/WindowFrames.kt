package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

/**
 * The 12 thumbnails of the clip window, filled from storyboard tiles,
 * downloaded pieces, local files or ffmpeg seeks on the source.
 */
class WindowFrames(private val ctx: Context, private val onFrame: () -> Unit) {
    companion object {
        const val TAG = "Frames"
        const val N = 12
        private const val FRAME_HEIGHT = 120
    }
    val bitmaps = arrayOfNulls<Bitmap>(N)
    val times = DoubleArray(N)
    private val rough = BooleanArray(N)
    private var windowStart = -1.0
    private var windowEnd = -1.0

    private val uiHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val pieceExecutor = Executors.newFixedThreadPool(4)
    // Real frames keyed by rounded source time; access-ordered LRU capped at
    // 72 entries.
    private val bitmapsByTime = object : LinkedHashMap<Int, Bitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>?) = size > 72
    }
    // Generation counter bumped on every window change, clear and shutdown so
    // results of older work don't leak into the current window's bitmaps.
    @Volatile private var gen = 0
    private var startedAt = 0L
    private var firstLogged = false
    private var allLogged = false
    private var realLogged = false
    private var roughLogged = false
    // When the current window was set.
    @Volatile var openedAt = 0L
        private set
    // Shared storyboard; tileOf holds the board frame each slot was cropped
    // from, -1 for none.
    private var storyboard: Storyboard? = null
    private val tileOf = IntArray(N) { -1 }
    private val tileRect = Rect()
    private val sbListener: () -> Unit = { fillBoard() }

    fun active() = windowStart >= 0

    fun setWindow(s: Double, e: Double) {
        if (s == windowStart && e == windowEnd) return  // unchanged window
        windowStart = s; windowEnd = e
        gen++
        startedAt = SystemClock.elapsedRealtime(); openedAt = startedAt; firstLogged = false; allLogged = false
        realLogged = false; roughLogged = false
        // A window from 0 to 60 gives a span of 5 and slot times 2.5, 7.5 … 57.5. A cached frame
        // within 1.5 s of a slot time is reused.
        val span = (e - s) / N
        for (i in 0 until N) {
            val t = s + (i + 0.5) * span
            times[i] = t
            bitmaps[i] = near(t, span * 0.3)  // from already cached frames, if any
            rough[i] = false
            tileOf[i] = -1
        }
        fillBoard()
        uiHandler.post { onFrame() }
    }

    fun clear() {
        // The generation is bumped first so that posts still queued from earlier work are dropped.
        gen++
        windowStart = -1.0; windowEnd = -1.0
        bitmaps.fill(null)
        rough.fill(false)
        synchronized(bitmapsByTime) { bitmapsByTime.clear() }
        useBoard(null)
    }

    fun shutdown() {
        gen++
        executor.shutdownNow()
        pieceExecutor.shutdownNow()
        useBoard(null)
    }

    fun nearest(t: Double, tolerance: Double = 20.0): Bitmap? =
        synchronized(bitmapsByTime) {
            bitmapsByTime.entries.filter { abs(it.key - t) <= tolerance }
                .minByOrNull { abs(it.key - t) }?.value
        }

    private fun near(t: Double, tolerance: Double): Bitmap? =
        synchronized(bitmapsByTime) {
            // This returns the first match in least-recently-used order, not the closest one.
            bitmapsByTime.entries.firstOrNull { abs(it.key - t) <= tolerance }?.value
        }

    // Slots still awaiting a REAL frame that land inside [lo, hi].
    private fun missing(lo: Double, hi: Double): List<Int> =
        (0 until N).filter {
            (bitmaps[it] == null || rough[it]) && times[it] >= lo && times[it] <= hi
        }

    // True once a window is set and every slot holds a frame.
    fun full(): Boolean =
        windowStart >= 0 && bitmaps.all { it != null }

    private fun put(g: Int, i: Int, b: Bitmap?, src: String = "") {
        if (b == null) return
        val t = times[i]
        // The frame is cached only while its window is current: a later window has other slot
        // times. Keys are whole seconds, so 2.5 becomes 3, and slots that round alike overwrite
        // each other's entry.
        if (g == gen) synchronized(bitmapsByTime) { bitmapsByTime[Math.round(t).toInt()] = b }
        uiHandler.post {
            // Checked on the main thread, so a slot is never written for an older window.
            if (g != gen) return@post
            bitmaps[i] = b
            // A real frame supersedes any board crop.
            rough[i] = false
            tileOf[i] = -1
            onFrame()
            if (!realLogged) {
                realLogged = true
                Log.i(TAG, "first real frame ${SystemClock.elapsedRealtime() - startedAt} ms $src")
            }
            logged(src)
        }
    }

    private fun logged(src: String) {
        val now = SystemClock.elapsedRealtime()
        if (!firstLogged) { firstLogged = true; Log.i(TAG, "first frame ${now - startedAt} ms $src") }
        if (!allLogged && bitmaps.all { it != null }) {
            allLogged = true; Log.i(TAG, "all 12 frames ${now - startedAt} ms $src")
        }
        // roughLogged is only set once rough crops have been shown. Clearing it makes this line
        // log once per set of crops.
        if (roughLogged && !rough.any { it } && bitmaps.all { it != null }) {
            roughLogged = false
            Log.i(TAG, "all 12 real frames ${now - startedAt} ms $src")
        }
    }

    // Attach/detach the shared storyboard and refill from it.
    internal fun useBoard(board: Storyboard?) {
        val old = storyboard
        // Compared by identity. Attaching the same board twice would otherwise register the
        // listener twice.
        if (board === old) return
        old?.listeners?.remove(sbListener)
        storyboard = board
        board?.listeners?.add(sbListener)
        fillBoard()
    }

    // Fill open, rough or board-cropped slots from the finest non-HLS board
    // (smallest step, then widest tile). Crops from "tw-" boards stay rough
    // until a real frame replaces them; others also enter the frame cache.
    private fun fillBoard() {
        val sb = storyboard ?: return
        if (windowStart < 0) return
        val b = sb.boards
            .filter { it.hls == null && it.urls.isNotEmpty() && it.count > 0 }
            .minWithOrNull(compareBy({ it.step }, { -it.tileW })) ?: return
        val rough = b.id.startsWith("tw-")
        var changed = false
        for (i in 0 until N) {
            // A slot holding a real frame is kept. A board crop that is not rough still has tileOf
            // >= 0, so it is redone when the board's frame for that time changes.
            if (bitmaps[i] != null && !this.rough[i] && tileOf[i] < 0) continue
            val n = b.frameAt(times[i])
            // The same board frame is already shown, so there is no need to crop it again.
            if (n < 0 || n == tileOf[i]) continue
            val tile = sb.tile(b, n, tileRect) ?: continue
            val bmp = try {
                Bitmap.createBitmap(tile, tileRect.left, tileRect.top,
                    tileRect.width(), tileRect.height())
            } catch (_: Exception) { continue }
            bitmaps[i] = bmp; tileOf[i] = n; this.rough[i] = rough
            if (rough) roughLogged = true
            else synchronized(bitmapsByTime) { bitmapsByTime[Math.round(times[i]).toInt()] = bmp }
            changed = true
        }
        if (changed) { onFrame(); logged("(${b.id})") }
    }

    // A downloaded piece: cut one frame from it for the missing slots it
    // covers. The temp file is deleted once the frame is cut.
    fun fromPiece(p: Double, len: Double, bytes: ByteArray) {
        val g = gen
        // Subtracting 0.001 keeps a slot sitting exactly on the piece's end out, since that time
        // belongs to the next piece.
        val missing = missing(p, p + len - 0.001)
        if (missing.isEmpty()) return
        pieceExecutor.execute {
            if (g != gen) return@execute
            // Rechecked on the worker thread, since other sources may have filled these slots
            // since the call.
            val todo = missing.filter { bitmaps[it] == null || rough[it] }
            if (todo.isEmpty()) return@execute
            val f = File(ctx.cacheDir, "windows/frames/piece_${System.nanoTime()}.mp4")
            f.parentFile?.mkdirs()
            try {
                f.writeBytes(bytes)
                // One frame from the start of the piece serves every slot the piece covers.
                val b = ffFrame(f.absolutePath, 0.0, null, small = true)
                todo.forEach { put(g, it, b, "(piece)") }
            } catch (e: Exception) {
                Log.w(TAG, "piece: ${e.message}")
            } finally {
                f.delete()
            }
        }
    }

    // A local file covering [w0, w1]: seek-extract every missing slot inside
    // it, MediaMetadataRetriever first, ffmpeg as fallback.
    fun fromFile(f: File, w0: Double, w1: Double) {
        val g = gen
        executor.execute {
            if (g != gen) return@execute
            val missing = missing(w0, w1)
            if (missing.isEmpty()) return@execute
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(f.absolutePath)
                for (i in missing) {
                    if (g != gen) break
                    // The time is relative to the file's start. A slot at 37.5 in a file starting
                    // at 30 is asked for at 7,500,000 µs.
                    val bmp = scaled(r, ((times[i] - w0) * 1_000_000).toLong())
                        ?: ffFrame(f.absolutePath, times[i] - w0, null)
                    put(g, i, bmp)
                }
            } catch (e: Exception) {
                Log.w(TAG, "file: ${e.message}")
                // Any exception sends every slot of this call through ffmpeg, including slots
                // already put.
                for (i in missing) {
                    if (g != gen) break
                    put(g, i, ffFrame(f.absolutePath, times[i] - w0, null))
                }
            } finally {
                try { r.release() } catch (_: Exception) {}
            }
        }
    }

    // Remote source: each missing slot is seeked through ffmpeg in parallel,
    // slots nearest the window's middle first.
    fun fromYouTube(url: String, size: Long, headers: Map<String, String>,
                    ua: String?, cached: DataSource.Factory) {
        val g = gen
        executor.execute {
            if (g != gen) return@execute
            val missing = missing(windowStart, windowEnd)
                .sortedBy { abs(times[it] - (windowStart + windowEnd) / 2) }
            if (missing.isEmpty()) return@execute
            val hdr = hdrArgs(headers, ua)
            val pool = Executors.newFixedThreadPool(6)
            try {
                missing.map { i -> pool.submit {
                    if (g == gen) put(g, i, ffFrame(url, times[i], hdr))
                } }.forEach { try { it.get() } catch (_: Exception) {} }
            } finally {
                pool.shutdownNow()
            }
        }
    }

    // HLS source: only the pieces covering missing slots are downloaded
    // (prefixed with the playlist's init map, if any), one frame is cut from
    // each, nothing is kept.
    fun fromTwitch(hls: String, pieces: DataSource.Factory, maxT: Double) {
        val g = gen
        executor.execute {
            if (g != gen) return@execute
            // Slots past maxT are never requested.
            val missing = missing(windowStart, minOf(windowEnd, maxT))
                .sortedBy { abs(times[it] - (windowStart + windowEnd) / 2) }
            if (missing.isEmpty()) return@execute
            try {
                val list = playlist(hls)
                val dir = File(ctx.cacheDir, "windows/frames"); dir.mkdirs()
                // The last init map read, shared by the piece tasks.
                var map: String? = null; var mapBytes: ByteArray? = null
                val futures = missing.mapNotNull { i ->
                    val t = times[i]
                    // Pieces cover the half-open span [t, t + d). A slot that no piece covers, or
                    // that only a zero-length piece covers, gets no task.
                    val p = list.firstOrNull { t >= it.t && t < it.t + it.d } ?: return@mapNotNull null
                    pieceExecutor.submit {
                        if (g != gen) return@submit
                        // Generation and slot in the name keep parallel tasks from writing the
                        // same file. It is deleted whether or not the piece comes through.
                        val f = File(dir, "p${g}_${i}.${if (p.map != null) "mp4" else "ts"}")
                        try {
                            val head = p.map?.let { m ->
                                synchronized(this@WindowFrames) {
                                    // The lock makes tasks that share an init map download it only
                                    // once. A task with a different map replaces it, so
                                    // alternating maps are downloaded again.
                                    if (m != map) { mapBytes = read(pieces, m); map = m }
                                    mapBytes
                                }
                            }
                            f.outputStream().use { out ->
                                head?.let { out.write(it) }
                                out.write(read(pieces, p.url))
                            }
                            put(g, i, ffFrame(f.absolutePath, 0.0, null, small = true), "(twitch piece)")
                        } catch (e: Exception) { Log.w(TAG, "twitch piece: ${e.message}") } finally { f.delete() }
                    }
                }
                futures.forEach { try { it.get() } catch (_: Exception) {} }
            } catch (e: Exception) { Log.w(TAG, "twitch: ${e.message}") }
        }
    }

    // One media segment of an HLS playlist: start time, duration, url and the
    // init map it needs, if any.
    private class Piece(val t: Double, val d: Double, val url: String, val map: String?)

    private fun playlist(u: String): List<Piece> {
        val text = (URL(u).openConnection() as HttpURLConnection).run {
            connectTimeout = 10_000; readTimeout = 15_000
            try { inputStream.bufferedReader().readText() } finally { disconnect() }
        }
        val base = URL(u)
        val out = ArrayList<Piece>()
        /**
         * d is -1 while no #EXTINF is pending. A URI line only becomes a piece right after one,
         * and start times are the running sum of durations.
         */
        var t = 0.0; var d = -1.0; var map: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-MAP:") ->
                    map = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                        ?.let { URL(base, it).toString() }
                line.startsWith("#EXTINF:") ->
                    d = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 0.0
                d >= 0 && line.isNotEmpty() && !line.startsWith("#") -> {
                    out.add(Piece(t, d, URL(base, line).toString(), map)); t += d; d = -1.0
                }
            }
        }
        return out
    }

    private fun read(f: DataSource.Factory, url: String): ByteArray {
        val ds = f.createDataSource()
        try {
            ds.open(DataSpec(Uri.parse(url)))
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            // -1 marks end of input.
            while (true) { val n = ds.read(buf, 0, buf.size); if (n == C.RESULT_END_OF_INPUT) break; out.write(buf, 0, n) }
            return out.toByteArray()
        } finally {
            try { ds.close() } catch (_: Exception) {}
        }
    }

    private fun scaled(r: MediaMetadataRetriever, us: Long): Bitmap? = try {
        val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 16
        val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 9
        // Width follows the aspect ratio at a height of 120, but never goes below 60. 1920×1080
        // gives 213, and so do the 16×9 defaults.
        val tw = (w * FRAME_HEIGHT / h.coerceAtLeast(1)).coerceAtLeast(60)
        // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may differ from the exact
        // time.
        r.getScaledFrameAtTime(us.coerceAtLeast(0), MediaMetadataRetriever.OPTION_CLOSEST_SYNC, tw, FRAME_HEIGHT)
    } catch (_: Exception) { null }

    // The user agent and request headers, as ffmpeg arguments.
    private fun hdrArgs(h: Map<String, String>, ua: String?): List<String> {
        val out = mutableListOf<String>()
        if (!ua.isNullOrEmpty()) out.addAll(listOf("-user_agent", ua))
        // Each entry becomes one "Key: value\r\n" line. An empty map adds no -headers argument.
        val block = h.entries.joinToString("") { "${it.key}: ${it.value}\r\n" }
        if (block.isNotEmpty()) out.addAll(listOf("-headers", block))
        return out
    }

    private fun ffFrame(input: String, at: Double, pre: List<String>?, small: Boolean = false): Bitmap? {
        return try {
            // Thread id and nanoTime keep parallel ffmpeg runs off each other's output file.
            val out = File(ctx.cacheDir, "windows/frames/ff_${Thread.currentThread().id}_${System.nanoTime()}.jpg")
            // A leftover file would otherwise pass the length check below.
            out.parentFile?.mkdirs(); out.delete()
            val bin = File(ctx.noBackupFilesDir, "youtubedl-android/packages")
            // small: the first frame of a whole local piece at a lower size;
            // otherwise a fast seek to `at`.
            val args = if (small) listOf("-i", input, "-an", "-frames:v", "1",
                "-vf", "scale=-2:90", "-q:v", "6", out.absolutePath)
            else listOf("-probesize", "65536", "-analyzeduration", "0", "-noaccurate_seek",
                "-ss", "%.2f".format(Locale.US, at.coerceAtLeast(0.0)), "-i", input,
                "-frames:v", "1", "-vf", "scale=-2:$FRAME_HEIGHT", "-q:v", "5", out.absolutePath)
            val cmd = listOf(File(ctx.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath,
                "-hide_banner", "-y", "-v", "error") + (pre ?: emptyList()) + args
            val p = ProcessBuilder(cmd).redirectErrorStream(true).apply {
                environment()["LD_LIBRARY_PATH"] = "$bin/ffmpeg/usr/lib:$bin/python/usr/lib"
            }.start()
            // The merged output is drained before waitFor so that the process can't stall on a
            // full pipe.
            p.inputStream.bufferedReader().readText()
            // Success needs both exit code 0 and a non-empty image.
            if (p.waitFor() == 0 && out.length() > 0) {
                BitmapFactory.decodeFile(out.absolutePath).also { out.delete() }
            } else null
        } catch (_: Exception) { null }
    }

    // MediaDataSource over a media3 DataSource, read in bounded 512 KiB
    // ranges. total < 0 means the length is unknown.
    private class CacheMedia(
        private val ds: DataSource, private val uri: Uri, private val total: Long
    ) : MediaDataSource() {
        private var open = false
        private var pos = -1L
        private var end = -1L

        private fun reopen(p: Long) {
            if (open) { try { ds.close() } catch (_: Exception) {}; open = false }
            // The range is cut at the known end. For example, total 1,000,000 and p 800,000 give a
            // length of 200,000 rather than 524,288.
            val len = if (total > 0) min(524_288L, total - p) else 524_288L
            ds.open(DataSpec.Builder().setUri(uri).setPosition(p).setLength(len).build())
            open = true; pos = p; end = p + len
        }

        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (size == 0) return 0
            // With a known total, any read at or past it is end of input. With a total of zero,
            // every read is end of input.
            if (total in 0..position) return -1
            // Reopen on a jump or once the current range is used up.
            if (!open || position != pos || pos >= end) reopen(position)
            var n = ds.read(buffer, offset, size)
            // A -1 here can mean the bounded range ran out rather than the media. Unless the known
            // total has been reached, the next range is opened at pos and the read is retried
            // once.
            if (n == C.RESULT_END_OF_INPUT) { if (total in 0..pos) return -1; reopen(pos); n = ds.read(buffer, offset, size) }
            if (n < 0) return -1
            pos += n
            return n
        }

        override fun getSize() = total

        override fun close() {
            if (open) { open = false; try { ds.close() } catch (_: Exception) {} }
        }
    }
}
