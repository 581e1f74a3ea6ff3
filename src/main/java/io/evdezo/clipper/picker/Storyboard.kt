/*
 * Builds and serves preview thumbnails for one clip link. A background thread works out board
 * layouts from YouTube formats, the player response or watch page, Twitch GraphQL, or HLS and live
 * DASH segments, and non-live results are cached as boards.json. Viewers read boards and call
 * tile() for each frame. A miss queues that sheet on one of two LIFO pools, which download a jpg
 * or extract a frame with ffmpeg, decode it into the shared LruCache, and post() one coalesced
 * callback to listeners on the main thread. Instances are shared per link and live flag through
 * acquire/release, and close() stops both pools once refs drops to zero.
 */
package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/*
 * One shared preview source per clip link (and live flag). Holds the board list
 * (YouTube storyboard grids, Twitch storyboard sheets, HLS keyframes), a single
 * memory LRU for decoded sheets, and a disk cache keyed by link so a second open
 * reuses what was already fetched. Viewers acquire and release it; it closes with
 * the last one.
 */
internal class Storyboard(ctx: Context, val src: PickSource) {
    /**
     * Keeps the application context rather than the one passed in, so an instance that outlives a
     * viewer does not hold that viewer's context.
     */
    private val app = ctx.applicationContext
    private val uiHandler = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    /**
     * Called only from release() under the shared lock. Setting closed makes request() and queued
     * tasks bail, and shutdownNow interrupts running pool threads. Decoded sheets stay in mem
     * because it lives in the companion.
     */
    private fun close() { closed = true; listeners.clear(); net.shutdownNow(); ffmpegPool.shutdownNow() }
    /**
     * The folder name is the first 16 hex chars of the link's SHA-1, so live and non-live opens of
     * the same link share it; only non-live builds write a manifest there.
     */
    val dir = File(app.filesDir, "cache/picker/${hash(src.link)}").also { it.mkdirs() }

    @Volatile var boards: List<Board> = emptyList(); private set
    /**
     * Kept at least 1, so the range t1 - t0 is never zero before boards arrive; setBoards later
     * holds t1 >= t0 + 1.
     */
    @Volatile var t1 = max(1.0, src.durationSec); private set
    @Volatile var t0 = 0.0; private set
    @Volatile var status = "Loading previews…"; private set  // "" ready, else why not
    @Volatile var failed = false; private set
    private var refs = 0  // under shared's lock
    /**
     * Reference point for the timing logs and for firstSheetMs.
     */
    @Volatile var openedAt = System.currentTimeMillis()
    @Volatile var firstSheetMs = -1L  // ms from open to the first decoded sheet, -1 = not yet
    private fun start() {
        // Any throw from build, including a NumberFormatException in parseSpec or a network error,
        // ends here: failed is set and post() makes viewers redraw with the message.
        Thread({ try { build() } catch (e: Throwable) { Log.w(TAG, "build", e); failed = true; status = "No previews for this link"; post() } }, "picker-sb").apply { isDaemon = true }.start()
    }
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var posted = false
    /**
     * Coalesces callbacks: while one is queued, further calls return at once. The flag is cleared
     * on the main thread before listeners run, so a post made during the listeners schedules a
     * fresh callback.
     */
    private fun post() { synchronized(this) { if (posted) return; posted = true }; uiHandler.post { synchronized(this) { posted = false }; for (l in listeners) l() } }

    /**
     * Written by viewers and read only when an hls10 task actually runs, not when it is queued.
     */
    @Volatile var wantFrom = 0.0  // visible window, video seconds
    @Volatile var wantTo = Double.MAX_VALUE
    /**
     * Keys queued or running, used to drop duplicate requests; failedSheets holds keys never
     * retried for this instance's life. Both sets are guarded by pending's lock.
     */
    private val pending = HashSet<String>()
    private val failedSheets = HashSet<String>()
    // Two pools: sheet downloads 3 wide, ffmpeg grabs 2 wide.
    private val net = pool(3)
    private val ffmpegPool = pool(2)

    /* ---- boards ---- */

    /* The board for the overview bar: among jpg, sparse and live boards, the
     * cheapest to fill (sheets × cost) wins. */
    fun overview(): Board? = boards
        .filter { it.hls == null || it.id.startsWith("sparse") || it.id.startsWith("live") }
        .minByOrNull { it.sheets * it.cost }

    /**
     * Each index goes through request(), so sheets already pending or failed are skipped.
     */
    private fun prefetchAll(b: Board) {  // live boards newest first
        for (i in if (b.id.startsWith("live")) (b.count - 1 downTo 0).toList() else spread(b.count)) request(b, i)
    }

    // Breadth over depth: strides halving from n, so early fetches spread over the whole range
    private fun spread(n: Int): List<Int> {
        // The first pass takes index 0 and each later pass halves the stride; for n=5 the order is
        // 0, then 2 and 4 (stride 2), then 1 and 3, giving [0,2,4,1,3].
        val out = ArrayList<Int>(n); val done = BooleanArray(n); var s = n
        while (s >= 1) { var i = 0; while (i < n) { if (!done[i]) { done[i] = true; out.add(i) }; i += s }; s /= 2 }
        for (i in 0 until n) if (!done[i]) out.add(i)
        return out
    }

    // HLS base whose 10s board is added once the storyboards are up
    private var laterHls: String? = null

    /**
     * Runs once on the build thread. It either reuses a fresh manifest or builds boards for the
     * link, saves them, publishes them, and then may add the HLS 10s board.
     */
    private fun build() {
        val manifest = File(dir, "boards.json")
        // Reuse only for non-live links whose manifest is under three days old (3 × 86,400,000
        // ms). The saved list already includes hls10 if it had been added, so laterHls is not
        // needed on this path.
        if (!src.live && manifest.exists() && System.currentTimeMillis() - manifest.lastModified() < 3 * 86_400_000L) {
            val j = JSONObject(manifest.readText())
            // The boards array is stored as a JSON string inside the object, hence the second
            // parse.
            setBoards(JSONArray(j.getString("boards")).let { a -> List(a.length()) { Board.fromJson(a.getJSONObject(it)) } }, j.getDouble("t0"), j.getDouble("t1"))
            return
        }
        // YouTube is matched by regex on the host and Twitch by substring; the live flag picks the
        // live builder. Each builder sets t0 and t1 as a side effect.
        val built = when {
            isYouTube(src.link) && !src.live -> youtube()
            isYouTube(src.link) -> youtubeLive()
            "twitch.tv" in src.link && src.live -> twitchLive()
            "twitch.tv" in src.link -> twitchVod()
            else -> emptyList()
        }
        // Only the default text is replaced, so a specific reason set by a builder (twitchLive's)
        // survives.
        if (built.isEmpty()) { failed = true; if (status == "Loading previews…") status = "No previews for this link"; post(); return }
        // Saved before publishing; save() reads the t0 and t1 that the builder just set.
        save(manifest, built)
        setBoards(built, t0, t1)
        Log.i(TAG, "boards ${built.map { it.id }}${System.currentTimeMillis() - openedAt}")
        // laterHls is set only by twitchVod when Twitch storyboards were found. Loading the HLS
        // playlist after setBoards lets the storyboard show first.
        val hls = laterHls
        if (hls != null) Hls.load(hls)?.let {  // 10s frames off the HLS, added after the storyboards
            val all = built + tenSecondHlsBoard(it)
            save(manifest, all)
            setBoards(all, t0, t1)
        }
    }

    /**
     * A no-op for live sources, whose boards go stale quickly.
     */
    private fun save(manifest: File, boards: List<Board>) {
        if (src.live) return
        manifest.writeText(JSONObject()
            .put("boards", JSONArray(boards.map { it.toJson() }).toString())
            .put("t0", t0).put("t1", t1).toString())
    }
    /**
     * One 160×90 frame per 10 s on a 1×1 grid; the count is floor(t1/10), at least 1, so t1 = 3605
     * gives 360 frames.
     */
    private fun tenSecondHlsBoard(h: Hls) = Board("hls10", 160, 90, 1, 1, max(1, (t1 / 10).toInt()), 10.0, emptyList(), null, h, 2)

    private fun setBoards(b: List<Board>, rs: Double, re: Double) {
        // An empty status marks the boards as ready for viewers.
        t0 = rs; t1 = max(rs + 1, re); boards = b; status = ""
        // the first two overview sheets first (jpg boards only), then the full pull for live and sparse boards
        overview()?.takeIf { it.hls == null }?.let { for (i in 0 until min(it.sheets, 2)) request(it, i) }
        // Live boards (at most 20 frames) and sparse boards (at most 40) are pulled in full.
        for (b2 in b.filter { it.id.startsWith("live") || it.id.startsWith("sparse") }) prefetchAll(b2)
        post()
    }

    /**
     * Tries, in order: storyboard formats with a grid, an early sb2 single sheet, the storyboard
     * spec from the player response or watch page, and finally sb0/sb1/sb2 built from the formats
     * alone.
     */
    private fun youtube(): List<Board> {
        // A positive source duration wins, then info's duration, else 0; the page's lengthSeconds
        // can fill it later.
        var dur = src.durationSec.takeIf { it > 0 } ?: src.info?.optDouble("duration", 0.0) ?: 0.0
        // The fast path: the storyboard entries listed among the formats.
        val fmts = src.info?.optJSONArray("formats")
        var storyboardCount = 0  // formats noted as storyboards, usable or not
        if (fmts != null) {
            val boards = (0 until fmts.length()).mapNotNull { i ->
                val f = fmts.optJSONObject(i) ?: return@mapNotNull null
                if (!f.optString("format_note").contains("storyboard")) return@mapNotNull null
                storyboardCount++
                val cols = f.optInt("columns"); val rows = f.optInt("rows")
                val fps = f.optDouble("fps", 0.0)
                val tw = f.optInt("width"); val th = f.optInt("height")
                // listed fragments give the sheet URLs, else the url is a per-sheet template
                val fragments = f.optJSONArray("fragments")
                // Formats missing a grid, fps or width are dropped, but they still count in
                // storyboardCount.
                if (cols <= 0 || rows <= 0 || fps <= 0 || tw <= 0) return@mapNotNull null
                val intervalSec = 1.0 / fps
                // Example: dur 600 with fps 0.5 gives an interval of 2 s and 300 frames; with 5×5
                // grids that is 25 per sheet, so 12 sheets.
                val total = max(1, ceil(dur / intervalSec).toInt())
                val per = cols * rows
                val sheets = (total + per - 1) / per
                val tmpl = f.optString("url")
                val urls = if (fragments != null && fragments.length() > 0)
                    List(fragments.length()) { fragments.getJSONObject(it).getString("url") }
                else List(sheets) { tmpl.replace("\$M", it.toString()) }
                // The count is clamped to the tiles the URLs can hold, e.g. 3 fragments × 25 = 75
                // when fewer than total.
                Board(f.optString("format_id"), tw, th, cols, rows, min(total, urls.size * per), intervalSec, urls)
            }
            if (boards.isNotEmpty()) {
                t0 = 0.0; t1 = dur
                return boards
            }
        }
        // A single-sheet board from a matching listed format, shown right away
        var sb2: Board? = null
        if (fmts != null && dur > 0) {
            for (i in 0 until fmts.length()) {
                val f = fmts.optJSONObject(i) ?: continue
                if (f.optString("format_id") != "sb2") continue
                val u = f.optString("url")
                // Only a direct URL without the $M placeholder qualifies. It is published at once
                // through setBoards while the slower spec lookup below runs, as 100 frames spaced
                // dur/100 apart on one 10×10 sheet.
                if (u.startsWith("http") && "\$M" !in u) {
                    val board = Board("sb2", 48, 27, 10, 10, 100, dur / 100, listOf(f.optString("url")))
                    sb2 = board
                    t0 = 0.0; t1 = dur
                    setBoards(listOf(board), 0.0, dur)
                }
            }
        }
        // The player response, or else the watch page, carries the storyboard spec
        val vid = CaptionIndex.videoId(src.link) ?: return emptyList()
        // Failure yields "", which sends the code to the watch page.
        var page = try { player(vid) } catch (e: Exception) { Log.w(TAG, "player: ${e.message}"); "" }
        if ("playerStoryboardSpecRenderer" !in page) page = try {
            get("https://www.youtube.com/watch?v=$vid&hl=en&bpctr=9999999999&has_verified=1", ua = DESKTOP_UA)
        } catch (e: Exception) { Log.w(TAG, "watch page: ${e.message}"); "" }
        val spec = Regex("\"playerStoryboardSpecRenderer\":\\{\"spec\":\"([^\"]+)\"")
            .find(page)?.groupValues?.get(1)?.replace("\\u0026", "&")
        val pdur = Regex("\"lengthSeconds\":\"(\\d+)\"").find(page)?.groupValues?.get(1)?.toDoubleOrNull()
        // The negated test also catches NaN.
        if (!(dur > 0)) dur = pdur ?: 0.0
        t0 = 0.0; t1 = dur
        if (spec != null && dur > 0) {
            val found = sb2
            // Spec level 0 is swapped for the sb2 Board already on screen, so its minted keys and
            // its "sb2-0" sheet file carry over.
            return parseSpec(spec, dur).map { if (it.id == "0" && found != null) found else it }
        }
        // no spec: boards from the listed storyboard formats alone
        if (fmts != null && storyboardCount > 0 && dur > 0) {
            val boards = ArrayList<Board>()
            for (i in 0 until fmts.length()) {
                val f = fmts.optJSONObject(i) ?: continue
                if (!f.optString("format_note").contains("storyboard")) continue
                val url = f.optString("url"); val id = f.optString("format_id")
                when (id) {
                    "sb0", "sb1" -> {
                        // sb1 uses 10×10 tiles of 79×45 and sb0 uses 5×5 tiles of 159×90, both one
                        // frame per 10 s. For dur 1800 that is 180 frames, so sb1 needs 2 sheets
                        // and sb0 needs 8.
                        val side = if (id == "sb1") 10 else 5
                        val count = ceil(dur / 10).toInt()
                        val per = side * side
                        val sheets = (count + per - 1) / per
                        boards.add(Board(id, if (id == "sb1") 79 else 159, if (id == "sb1") 45 else 90, side, side, count, 10.0,
                            List(sheets) { url.replace("\$M", it.toString()) }))
                    }
                    "sb2" -> boards.add(Board(id, 48, 27, 10, 10, 100, dur / 100, listOf(url)))
                }
            }
            return boards
        }
        return emptyList()
    }

    // InnerTube player response for one video
    private fun player(id: String): String {
        // A POST to the InnerTube player endpoint with an iOS client context and 10 s timeouts.
        val o = (URL("https://www.youtube.com/youtubei/v1/player?prettyPrint=false").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 10_000; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        o.outputStream.use { it.write(JSONObject().put("videoId", id)
            .put("context", JSONObject().put("client", JSONObject().put("clientName", "IOS")
                .put("clientVersion", "20.10.4").put("deviceModel", "iPhone16,2").put("hl", "en"))).toString().toByteArray()) }
        // Codes of 400 and above throw, and the caller turns this into "".
        if (o.responseCode >= 400) throw Exception("HTTP ${o.responseCode}")
        return BufferedReader(InputStreamReader(o.inputStream, Charsets.UTF_8)).use { it.readText() }
    }

    /**
     * The spec is a base URL followed by '|'-separated levels. Each level is '#'-separated: width,
     * height, frame count, cols, rows, interval in ms, name and signature. Level i-1 fills $L and
     * becomes the board id.
     */
    private fun parseSpec(spec: String, dur: Double): List<Board> {
        val parts = spec.split('|')
        val base = parts[0]
        return (1 until parts.size).mapNotNull { i ->
            val p = parts[i].split('#')
            if (p.size < 8) return@mapNotNull null
            // A non-numeric field throws here and propagates out of build, failing the whole
            // source.
            val w = p[0].toInt(); val h = p[1].toInt(); val n = p[2].toInt(); val cols = p[3].toInt(); val rows = p[4].toInt()
            val interval = p[5].toDouble(); val name = p[6]; val sig = p[7]
            if (cols <= 0 || rows <= 0 || n <= 0) return@mapNotNull null
            // An interval of 0 spreads the frames over the duration: dur 600 with n 100 gives 6 s.
            val intervalSec = if (interval > 0) interval / 1000 else dur / n
            val per = cols * rows
            val sheets = (n + per - 1) / per
            val tmpl = base.replace("\$L", (i - 1).toString()).replace("\$N", name) + "&sigh=$sig"
            val urls = List(sheets) { s -> tmpl.replace("\$M", s.toString()) }
            Board("${i - 1}", w, h, cols, rows, n, intervalSec, urls)
        }
    }

    /**
     * The numeric id after videos/ is looked up through GraphQL for its preview URL and length.
     */
    private fun twitchVod(): List<Board> {
        val id = Regex("""videos/(\d+)""").find(src.link)?.groupValues?.get(1) ?: return emptyList()
        val video = gql("""query{video(id:"$id"){seekPreviewsURL lengthSeconds}}""").optJSONObject("video") ?: return emptyList()
        val dur = video.optDouble("lengthSeconds", src.durationSec)
        val base = video.optString("seekPreviewsURL").takeIf { it.startsWith("http") }
        // A positive source duration is preferred over the GraphQL length.
        t0 = 0.0; t1 = src.durationSec.takeIf { it > 0 } ?: dur
        val boards = ArrayList<Board>()
        val hls = base?.substringBefore("/storyboards/")  // the HLS base is the part before /storyboards/
        if (base != null) try { boards.addAll(twitchBoards(base)) }
            catch (e: Exception) { Log.w(TAG, "twitch storyboard: ${e.message}") }
        // The HLS 10s board is deferred to build() so the storyboards show first.
        if (boards.isNotEmpty()) { laterHls = hls; return boards }
        // No storyboards: sparse full frames, at most 40 of them, plus a 10s board off the HLS
        hls?.let { Hls.load(it) }?.let { h ->
            var sec = max(120.0, min(300.0, t1 / 40))
            if (t1 / sec > 40) sec = t1 / 40
            val n = max(1, min(40, (t1 / sec).toInt()))
            // Frame times are 0, sec, 2·sec and so on, taken from the HLS by ffmpeg.
            boards.add(Board("sparse", 160, 90, 1, 1, n, 0.0, emptyList(), DoubleArray(n) { it * sec }, h, 2))
            boards.add(tenSecondHlsBoard(h))
        }
        return boards
    }

    /**
     * The info URL returns a JSON array of qualities, and image names are resolved against the
     * info URL's directory.
     */
    private fun twitchBoards(infoUrl: String): List<Board> {
        val arr = JSONArray(get(infoUrl))
        val root = infoUrl.substringBeforeLast('/')
        val all = (0 until arr.length()).map { i ->
            val b = arr.getJSONObject(i)
            val images = b.getJSONArray("images")
            Board(
                "tw-" + b.optString("quality", "$i"), b.getInt("width"), b.getInt("height"),
                b.getInt("cols"), b.getInt("rows"), b.getInt("count"), b.getDouble("interval"),
                List(images.length()) { "$root/${images.getString(it)}" },
            )
        }
        // Prefer tw-high, else the first listed
        return listOfNotNull(all.find { it.id == "tw-high" } ?: all.firstOrNull())
    }

    private fun twitchLive(): List<Board> {
        // The login is the last path segment of the link without its query, lowercased.
        val login = src.link.substringBefore("?").trimEnd('/').substringAfterLast('/').lowercase()
            .replace("\\", "\\\\").replace("\"", "\\\"")  // stays inside the query's string literal
        val stream = gql("""query{user(login:"$login"){stream{createdAt archiveVideo{id seekPreviewsURL}}}}""")
            .optJSONObject("user")?.optJSONObject("stream")
        val archive = stream?.optJSONObject("archiveVideo")
        // No archive video means no HLS to take frames from
        val hls = archive?.optString("seekPreviewsURL")?.takeIf { it.startsWith("http") }?.substringBefore("/storyboards/")
        // This status is kept by build(), which replaces only the default text.
        if (hls == null) {
            status = "This channel doesn't save its broadcasts — no previews"
            return emptyList()
        }
        val h = Hls.load(hls) ?: return emptyList()
        // The live window ends at the playlist's end time.
        return liveBoard(h.end, h)
    }

    // Up to 20 frames 30s apart, the newest 15s behind the head
    private fun liveBoard(head: Double, hls: Hls?, yt: YtLive? = null): List<Board> {
        // Example with head 400: start is 385, n = min(20, 12+1) = 13, times run from 25 to 385,
        // t0 is 25 and t1 is 400. With head 10 there is one frame at 0 and t1 is 15.
        val start = max(0.0, head - 15)
        val n = min(20, (start / 30).toInt() + 1)
        val times = DoubleArray(n) { start - (n - 1 - it) * 30.0 }
        t0 = times[0]; t1 = start + 15; liveYt = yt
        // The board always carries a non-null Hls, so request() sends live frames to the ffmpeg
        // pool, where grab() checks liveYt first.
        return listOf(Board("live", 160, 90, 1, 1, n, 0.0, emptyList(), times, hls ?: Hls("", DoubleArray(0), emptyList()), 2))
    }

    /* A YouTube live DASH stream: segment URL, target duration, request headers. */
    class YtLive(val url: String, val td: Double, val headers: Map<String, String>)
    /**
     * Once set, grab() reads every frame from DASH segments instead of the HLS.
     */
    @Volatile private var liveYt: YtLive? = null

    /**
     * Takes the lowest-height DASH format that has video, together with its request headers.
     */
    private fun youtubeLive(): List<Board> {
        val video = src.info ?: return emptyList()
        val fs = video.optJSONArray("formats") ?: return emptyList()
        // the lowest DASH format that carries video
        val lowest = (0 until fs.length()).map(fs::getJSONObject).filter {
            it.optString("protocol").startsWith("http_dash_segments") &&
                it.optString("vcodec", "none") != "none" && it.optInt("height") > 0
        }.minByOrNull { it.optInt("height") } ?: return emptyList()
        val headers = lowest.optJSONObject("http_headers")
            ?.let { h -> h.keys().asSequence().associateWith { h.getString(it) } } ?: emptyMap()
        val url = lowest.getString("url")
        // The target duration falls back to 5 s when it is missing or not positive.
        val yt = YtLive(url, lowest.optDouble("target_duration", 5.0).takeIf { it > 0 } ?: 5.0, headers)
        // A HEAD request's X-Head-Seqnum gives the newest segment number.
        val conn = (URL(yt.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"; connectTimeout = 10_000; readTimeout = 10_000
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        // Reading the response code sends the HEAD request, so its headers are available next.
        conn.responseCode
        val headSeq = conn.getHeaderField("X-Head-Seqnum")?.toIntOrNull()
        conn.disconnect()
        // The head time is seqnum × td, e.g. 1200 × 5 = 6000 s.
        return headSeq?.let { liveBoard(it * yt.td, null, yt) } ?: emptyList()
    }

    /* ---- frames ---- */

    // memory-cache key of a sheet, minted once per sheet
    private fun sheetKey(b: Board, sheet: Int): String {
        // Keys are cached in the board's keys array. The dir-name prefix keeps entries apart in
        // mem, which every instance shares.
        val old = b.keys[sheet]
        if (old != null) return old
        return "${dir.name}/${sheetName(b, sheet)}".also { b.keys[sheet] = it }
    }

    // Sheet file name: by frame time for HLS boards, by index otherwise
    private fun sheetName(b: Board, i: Int) = if (b.hls != null) "${b.id}${b.time(i).toLong()}" else "${b.id}-$i"

    /* ---- fetching ---- */

    // Tile k of b: its sheet bitmap with srcOut set to the tile's rect, or null (requesting the sheet if load)
    fun tile(b: Board, k: Int, srcOut: Rect, load: Boolean = true): Bitmap? {
        // Out-of-range indices give null without requesting anything.
        if (k < 0 || k >= b.count) return null
        // Several tiles share one sheet; the sheet index is k / perSheet.
        val key = sheetKey(b, k / b.perSheet)
        val sheet = mem[key] ?: run {
            if (load) request(b, k / b.perSheet, key)
            return null
        }
        // Example with 10×10 sheets of 48-wide tiles: k=57 gives x=7 and y=5, and the width is
        // min(48, sheet width / 10). 1×1 boards use the whole bitmap.
        val per = k % b.perSheet
        val x = per % b.cols; val y = per / b.cols
        val w = if (b.cols == 1) sheet.width else minOf(b.tileW, sheet.width / b.cols)
        val h = if (b.rows == 1) sheet.height else b.tileH
        srcOut.set(x * w, y * h, x * w + w, minOf(sheet.height, y * h + h))
        // A row that lies past the bottom of the sheet yields an empty rect and thus null.
        if (srcOut.height() <= 0) return null
        return sheet
    }

    /**
     * Only consults memory and never queues a fetch.
     */
    fun cached(b: Board, k: Int) = k >= 0 && k < b.count && mem[sheetKey(b, k / b.perSheet)] != null

    fun request(b: Board, sheet: Int, key: String = sheetKey(b, sheet)) {
        if (closed) return
        // Failed keys are never retried while this instance lives, and pending keys are not queued
        // twice.
        synchronized(pending) { if (key in failedSheets || !pending.add(key)) return }
        (if (b.hls != null) ffmpegPool else net).execute {
            try {
                // Checked again because close() may come after the task was queued.
                if (closed) return@execute
                val f = File(dir, "${sheetName(b, sheet)}.jpg")
                // A non-empty file on disk is reused, so renames in grab and download keep partial
                // files away from this name.
                if (!f.exists() || f.length() == 0L) {
                    if (b.hls != null) {
                        val at = b.time(sheet)
                        // for this board, frames far outside the visible window are skipped
                        if (b.id == "hls10" && (at < wantFrom - 120 || at > wantTo + 120)) return@execute
                        grab(b.hls, at, f)
                    } else download(b.urls[sheet], f)
                }
                // RGB_565 uses 2 bytes per pixel instead of 4, so twice as many sheets fit in mem.
                val img = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
                    .let { BitmapFactory.decodeFile(f.absolutePath, it) }
                    ?: run { f.delete(); throw Exception("bad image") }
                mem.put(key, img)
                // Recorded once, for the first decoded sheet.
                if (firstSheetMs < 0) { firstSheetMs = System.currentTimeMillis() - openedAt; Log.i(TAG, "first sheet ${b.id}/$sheet$firstSheetMs") }
                post()
            } catch (e: Throwable) {
                // Errors after close() come from interrupted work and are not recorded as
                // failures.
                if (!closed) { Log.w(TAG, "sheet ${b.id}/$sheet: ${e.message}"); synchronized(pending) { failedSheets.add(key) } }
            } finally { synchronized(pending) { pending.remove(key) } }
        }
    }

    // One frame at t into out: from the live DASH segment when live, else from the HLS segment covering t.
    private fun grab(h: Hls, t: Double, out: File) {
        // ffmpeg writes to a side file that is renamed onto out only when complete.
        val dst = File("${out.path}.part.jpg")
        val yt = liveYt
        if (yt != null) {
            // The segment number is t / td, e.g. t 6000 with td 5 gives sq 1200.
            val frag = (t / yt.td).toInt()
            val seg = File(out.path + ".seg")
            val conn = (URL(yt.url + "&sq=" + frag).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000
                yt.headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            if (conn.responseCode != 200) throw Exception("HTTP ${conn.responseCode}")
            conn.inputStream.use { i -> seg.outputStream().use { i.copyTo(it) } }
            try {
                ffmpeg("-i", seg.absolutePath, "-frames:v", "1",
                    "-vf", "scale=160:-2", "-q:v", "5", dst.absolutePath)
            } finally { seg.delete() }
            // A failed rename means ffmpeg produced no frame.
            if (!dst.renameTo(out)) throw Exception("no frame")
            return
        }
        if (h.names.isNotEmpty()) {
            // The segment comes from h.seg for t; rw_timeout is in microseconds, so 15 s.
            val at = h.seg(t)
            ffmpeg("-rw_timeout", "15000000", "-i", "${h.base}/${h.names[at]}",
                "-frames:v", "1", "-vf", "scale=160:-2", "-q:v", "5", dst.absolutePath)
            if (!dst.renameTo(out)) throw Exception("no frame")
        } else throw Exception("no HLS segments")
    }

    // Runs the bundled ffmpeg with the youtubedl-android package libraries on the library path.
    private fun ffmpeg(vararg args: String) {
        // The binary is libffmpeg.so from the native library dir; its libraries are found under
        // noBackupFilesDir.
        val pkg = File(app.noBackupFilesDir, "youtubedl-android/packages")
        val pb = ProcessBuilder(File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath,
            "-hide_banner", "-loglevel", "error", "-y", *args).redirectErrorStream(true)
        pb.environment()["LD_LIBRARY_PATH"] = "${pkg}/ffmpeg/usr/lib:${pkg}/python/usr/lib"
        val p = pb.start()
        // The output is read on a thread of its own, so the timed wait runs while ffmpeg works. A
        // timed-out run closes the stream under it.
        var out = ""
        // Draining the output elsewhere keeps a full pipe buffer from blocking ffmpeg during the
        // wait.
        val reader = Thread { try { out = p.inputStream.bufferedReader().readText() } catch (_: Exception) {} }
            .apply { isDaemon = true; start() }
        // A 30 s cap per run; destroy() ends the stream, so the reader returns.
        if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroy(); throw Exception("ffmpeg timeout") }
        // Joined before exitValue so out holds the full text.
        reader.join()
        if (p.exitValue() != 0) throw Exception("ffmpeg ${p.exitValue()}: ${out.takeLast(200)}")
    }

    /**
     * Downloads to a .part file and renames it, so an interrupted download never leaves a file
     * that request() would accept.
     */
    private fun download(u: String, f: File) {
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("User-Agent", DESKTOP_UA)
        }
        if (conn.responseCode != 200) throw Exception("HTTP ${conn.responseCode}")
        val tmp = File("${f.path}.part")
        conn.inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        if (!tmp.renameTo(f)) throw Exception("rename")
    }

    /* ---- http ---- */

    companion object {
        const val TAG = "Picker"
        // Decoded sheets, shared by every instance
        val mem: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
        }

        /**
         * Keyed by link and live flag; guarded by its own lock together with refs.
         */
        private val shared = HashMap<String, Storyboard>()
        fun acquire(c: Context, src: PickSource): Storyboard = synchronized(shared) {
            val k = "${src.link}|${src.live}"
            // Only a newly created instance starts its build thread.
            val sb = shared.getOrPut(k) { Storyboard(c, src).also { it.start() } }
            sb.refs++
            sb
        }
        fun release(sb: Storyboard) = synchronized(shared) {
            // Removal and close happen under the same lock, so a later acquire gets a fresh
            // instance rather than a closed one.
            if (--sb.refs <= 0) { shared.remove("${sb.src.link}|${sb.src.live}"); sb.close() }
        }

        // LIFO queue: the newest request runs first
        private fun pool(n: Int) = ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS,
            object : LinkedBlockingDeque<Runnable>() { override fun offer(r: Runnable): Boolean { offerFirst(r); return true } },
        ).apply { allowCoreThreadTimeOut(true) }

        /**
         * Hex of the SHA-1 of the trimmed string, cut to 16 chars (64 bits).
         */
        fun hash(s: String) = MessageDigest.getInstance("SHA-1").digest(s.trim().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

        fun isYouTube(l: String) = Regex("(youtube\\.com|youtu\\.be)/").containsMatchIn(l)

        /**
         * Throws on codes of 400 and above; otherwise returns the body as text.
         */
        fun get(u: String, ua: String = DESKTOP_UA): String {
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("User-Agent", ua)
                setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            }
            if (conn.responseCode >= 400) throw Exception("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        }

        /**
         * Returns the response's data object, or an empty object when it has none; an HTTP error
         * status throws from inputStream.
         */
        fun gql(q: String): JSONObject {
            val conn = (URL("https://gql.twitch.tv/gql").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; requestMethod = "POST"; doOutput = true
                setRequestProperty("Client-ID", "kimne78kx3ncx6brgo4mv6wki5h1ko")
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(JSONObject().put("query", q).toString().toByteArray()) }
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optJSONObject("data")
                ?: JSONObject()
        }

        const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36"
    }
}
