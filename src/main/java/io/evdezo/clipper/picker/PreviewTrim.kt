/*
 * Plays a chosen span of a stream in a loop, above a window strip (up to five minutes around the
 * span) and a trim strip (the span plus a margin). The source is chosen at construction. A past
 * YouTube video plays from a format picked out of the info. A YouTube live stream gets a LiveCut
 * on a thread, and then every committed span has its pieces fetched and joined into one local
 * file. Any other link waits for the storyboard to give an HLS base. Each route ends in ready(),
 * which stores a MediaSource factory; nothing plays until resume(). A 250 ms tick loops the span
 * and moves the playheads. release(), resume() and destroy() manage the player and the storyboard.
 * Background threads post back to the main thread and compare gen, so results of a superseded load
 * are dropped.
 */
package io.evdezo.clipper.picker

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.evdezo.clipper.LiveCut
import io.evdezo.clipper.Render
import io.evdezo.clipper.ui.T
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Preview + trim: plays the selected span of the stream in a loop (YouTube formats through
 * ranged, cached requests; Twitch HLS; a YouTube live stream from the DASH pieces [LiveCut]
 * fetches), over the clip-window strip with its frames and the fine trim strip. The selection
 * stays 5 s – 3 min long and, live, never passes the head.
 */
class PreviewTrim(private val a: Activity, private val src: PickSource, defaultLen: Double) : LinearLayout(a) {
    /**
     * Fired after every change of the selection, from select() and from either strip.
     */
    var onSelection: (() -> Unit)? = null
    /**
     * Fired when availability, duration or the live head changes, and about once a second on a
     * live stream once the head is known.
     */
    var onTimeline: (() -> Unit)? = null
    /** Whether the preview can play; [note] says why not. */
    @Volatile var available = false; private set
    /**
     * Holds the same text as msg, so callers can show why the preview is unavailable.
     */
    @Volatile var note = "Loading the preview…"; private set

    private val dp = resources.displayMetrics.density
    private fun px(v: Float) = (v * dp).toInt()
    /**
     * Runs tick on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val youtube = Storyboard.isYouTube(src.link)

    private var selS = 0.0
    /**
     * A default length of 200 becomes 180, and 2 becomes 5.
     */
    private var selE = defaultLen.coerceIn(5.0, 180.0)
    /**
     * Stays false until a span is chosen. Until then picked() is null, play() leaves the player
     * paused, and headKnown() may move the span freely.
     */
    private var placed = false
    // Live head: stream seconds at headAt (elapsed ms); -1 while unknown.
    @Volatile private var head = -1.0
    /**
     * nowT() extrapolates from this reading: a head of 500 read 3 s ago gives 503.
     */
    @Volatile private var headAt = 0L
    /**
     * The duration from the source, then from the info, else 0, which means unknown. boards() can
     * fill it in later from the storyboard.
     */
    private var dur = src.durationSec.takeIf { it > 0 } ?: src.info?.optDouble("duration", 0.0)?.takeIf { it > 0 } ?: 0.0

    private val frame = MomentsCardFrame(a).apply { background = T.rect(a, 0xFF000000.toInt(), T.line, 14f) }
    private val video = TextureView(a)
    private val msg = TextView(a).apply {
        textSize = 12f; typeface = T.mono(a); setTextColor(T.muted); gravity = Gravity.CENTER
        setPadding(px(16f), 0, px(16f), 0); text = note
    }
    private val speaker = SpeakerButton(a)
    private val window = WindowStrip(a)
    private val trim = TrimStrip(a)
    private val frames = WindowFrames(a) { window.invalidate() }
    /**
     * Acquired for this view's lifetime; destroy() removes the listener and releases it.
     */
    private val sb = Storyboard.acquire(a, src)
    private val sbListener: () -> Unit = { boards() }

    private var player: ExoPlayer? = null
    private var media: (() -> MediaSource)? = null
    /**
     * A live preview file begins at the first fetched piece, so media positions are stream times
     * minus this value. It is 0 for the other sources.
     */
    private var offset = 0.0          // stream seconds at media position 0
    private var muted = true
    private var resumed = false
    private var destroyed = false
    /**
     * Raised by each live load and by destroy(). Work started under an older value discards its
     * result.
     */
    private var gen = 0

    // The stream's parts, found once: a YouTube format (and its headers) or the Twitch HLS base.
    private var ytVideo: JSONObject? = null
    private var ytAudio: JSONObject? = null
    private var twitch: String? = null
    private var live: LiveCut? = null

    init {
        orientation = VERTICAL
        frame.addView(video, FrameLayout.LayoutParams(-1, -1))
        frame.addView(msg, FrameLayout.LayoutParams(-1, -1))
        frame.addView(speaker, FrameLayout.LayoutParams(px(40f), px(32f), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, px(8f), px(8f)) })
        frame.setOnClickListener { player?.let { it.playWhenReady = !it.playWhenReady } }
        speaker.set(true)
        // The preview starts muted (speaker.set(true) above), and the volume follows every toggle.
        speaker.setOnClickListener { muted = !muted; speaker.set(muted); player?.volume = if (muted) 0f else 1f }
        addView(frame, LayoutParams(-1, -2))
        window.frames = frames
        addView(window, LayoutParams(-1, px(72f)).apply { topMargin = px(10f) })
        addView(trim, LayoutParams(-1, px(52f)).apply { topMargin = px(4f) })
        // The window strip always re-lays both strips. The trim strip only does so when its drag
        // ends; see fromStrip().
        window.onChange = { s, e, commit -> fromStrip(s, e, commit, true) }
        trim.onChange = { s, e, final -> fromStrip(s, e, final, false) }
        window.onSeek = { seek(it) }
        trim.onSeek = { seek(it) }
        frames.useBoard(sb)
        sb.listeners.add(sbListener)
        // No source or end is known yet, so the window starts as a 300 s span at 0.
        strips(true)
        // A past YouTube video picks formats now, and a live one builds its LiveCut off the main
        // thread. Other links are left to boards().
        if (youtube && !src.live) formats() else if (youtube) Thread({ liveCut() }, "preview-live").apply { isDaemon = true }.start()
        // Runs once now in case the storyboard already has boards loaded.
        boards()
    }

    /* ---- what the picker asks ---- */

    fun picked(): Picked? = if (placed) Picked(selS, selE) else null

    /** Seconds from stream time [t] to now (live only). */
    fun agoNow(t: Double): Double? = nowT()?.let { it - t }

    /** Selects the clip that starts [n] + 10 s ago; false while the live head is unknown. */
    fun quick(n: Int): Boolean {
        // nowT() is null for a non-live stream, so quick() only works live.
        val now = nowT() ?: return false
        if (!available) return false
        // With the head at 1000, n=60 and a 30 s length, the span becomes 930 to 960.
        val s = max(0.0, now - n - 10)
        seekAndSelect(s, min(now, s + len()))
        return true
    }

    /** Selects [s, e] (e defaults to s + the current length), then plays from s. */
    fun seekAndSelect(s: Double, e: Double? = null) {
        // select() clamps the span first. load() does work only for a live stream, and seek() then
        // plays from the clamped start.
        select(s, e ?: (s + len()))
        load()
        seek(selS)
    }

    /**
     * The player is dropped but media is kept, so a later resume() builds a fresh player from it.
     */
    fun release() {
        player?.let { it.release(); player = null }
        ui.removeCallbacks(tick)
        resumed = false
    }

    fun resume() {
        if (destroyed) return
        // play() needs this flag, so ready() before resume() creates no player.
        resumed = true
        play()
        ui.removeCallbacks(tick); ui.post(tick)
    }

    fun destroy() {
        // Raising gen here makes any live load still running discard its result.
        release(); destroyed = true; gen++
        sb.listeners.remove(sbListener)
        frames.shutdown()
        Storyboard.release(sb)
    }

    /* ---- selection ---- */

    private fun len() = (selE - selS).coerceIn(5.0, 180.0)
    /**
     * Only defined for a live stream once the head has been read.
     */
    private fun nowT(): Double? = if (!src.live || head < 0) null else head + (SystemClock.elapsedRealtime() - headAt) / 1000.0
    // Known end: the live head, or the video's length (unbounded while unknown).
    private fun availE(): Double = if (src.live) nowT() ?: Double.MAX_VALUE else if (dur > 0) dur else Double.MAX_VALUE

    /**
     * The length is clamped to 5–180 s, then to the known end, but never below 5 s. For example,
     * with dur 100 and a request of 90 to 120, the length is 30 and the span becomes 70 to 100.
     */
    private fun select(s: Double, e: Double) {
        val hi = availE()
        val l = min((e - s).coerceIn(5.0, 180.0), max(5.0, hi))
        selS = s.coerceIn(0.0, max(0.0, hi - l)); selE = selS + l
        placed = true
        strips(true)
        onSelection?.invoke()
    }

    /**
     * The strip's values are taken as given, with no clamping.
     */
    private fun fromStrip(s: Double, e: Double, done: Boolean, fromWindow: Boolean) {
        selS = s; selE = e; placed = true
        // While the trim strip is still being dragged, only the window strip's marks move, so the
        // trim strip's range does not shift during the drag.
        if (fromWindow || done) strips(done) else window.set(window.winS, window.winE, s, e)
        // A finished change reloads a live preview and plays from the new start.
        if (done) { load(); seek(selS) }
        onSelection?.invoke()
    }

    /** Lays the strips around the selection: the window strip over five minutes that hold it, the
     *  trim strip over the selection and a margin, both within [0, known end]. */
    private fun strips(recentre: Boolean) {
        // The window covers 300 s, or the whole known end when that is shorter.
        val hi = availE()
        val span = min(300.0, hi)
        var ws = window.winS; var we = window.winE
        // The window is recentred when the span leaves it, when it runs past the end, or when its
        // width is off by more than 0.5 s. For example, a span of 100–130 gives 100 − (300−30)/2 =
        // −35, which is clamped to 0, so the window becomes 0–300.
        if (recentre && (selS < ws || selE > we || we > hi || Math.abs(we - ws - span) > 0.5)) {
            ws = (selS - (span - (selE - selS)) / 2).coerceIn(0.0, max(0.0, hi - span)); we = ws + span
        }
        // New thumbnails are fetched only when the window moved or the frame source is not active.
        val moved = ws != window.winS || we != window.winE || !frames.active()
        window.availE = hi
        window.set(ws, we, selS, selE)
        // The margin is at least 5 s or half the span. A span of 100–130 gets 15 s, so the trim
        // strip covers 85–145, kept within [0, end].
        val pad = max(5.0, (selE - selS) / 2)
        trim.set(max(0.0, selS - pad), min(hi, selE + pad), selS, selE)
        if (moved) { frames.setWindow(window.winS, window.winE); framesFromSource() }
    }

    /* ---- the stream ---- */

    // The storyboard knows the duration, the live head and the Twitch HLS.
    private fun boards() {
        if (destroyed) return
        // The storyboard end fills in the duration only while the duration is unknown.
        if (!src.live && dur <= 0 && sb.boards.isNotEmpty()) { dur = sb.t1; strips(true) }
        // Takes the storyboard's end as the head only if no head is known yet.
        if (src.live && head < 0 && sb.boards.isNotEmpty()) headKnown(sb.t1)
        if (!youtube && twitch == null) {
            // Uses the first board with a non-empty HLS base.
            val h = sb.boards.firstNotNullOfOrNull { it.hls?.base?.takeIf { b -> b.isNotEmpty() } }
            if (h != null) {
                // Keeps the base up to its last slash. Renditions are appended below: 360p30 for
                // playback and 160p30 for thumbnails.
                twitch = h.substringBeforeLast('/')
                ready { HlsMediaSource.Factory(net(false)).createMediaSource(MediaItem.fromUri("$twitch/360p30/index-dvr.m3u8")) }
            } else if (sb.failed) unavailable(sb.status.takeIf { it.isNotEmpty() } ?: "No preview for this link")
        }
        // Fired on every storyboard update, whether or not anything above changed.
        onTimeline?.invoke()
    }

    // The live head is known: an unplaced selection moves to just behind it, a placed one within it.
    private fun headKnown(h: Double) {
        head = h; headAt = SystemClock.elapsedRealtime()
        val l = len()
        // An unplaced span ends 10 s behind the head, and a placed span that passes the head ends
        // at the head. The end is never less than the length, so the start stays at 0 or above.
        // For example, a head of 1000 with a 30 s length gives 960–990 when unplaced.
        if (!placed || selE > h) { selE = max(l, if (placed) h else h - 10); selS = selE - l }
        strips(true)
    }

    private fun formats() {
        val fs = src.info?.optJSONArray("formats")
        // Keeps direct http formats and drops HLS and DASH ones.
        val all = (0 until (fs?.length() ?: 0)).mapNotNull { fs!!.optJSONObject(it) }
            .filter { it.optString("url").startsWith("http") && !it.optString("protocol").startsWith("m3u8") && !it.optString("protocol").contains("dash") }
        val v = all.filter { it.optString("vcodec", "none") != "none" && it.optInt("height") > 0 }
        val both = v.filter { it.optString("acodec", "none") != "none" }
        // Formats with both audio and video come first, and the one whose height is nearest 360 is
        // picked.
        ytVideo = (both.ifEmpty { v }).minByOrNull { Math.abs(it.optInt("height") - 360) }
        // A separate audio track is chosen only when no format carries both. It is the first after
        // the comparator chain.
        if (both.isEmpty()) ytAudio = all.filter { it.optString("vcodec", "none") == "none" && it.optString("acodec", "none") != "none" }
            .sortedWith(MomentsCardAbrComparator(MomentsCardMp4aFirstComparator(MomentsCardOriginalFirstComparator(MomentsCardDubLastComparator()))))
            .firstOrNull()
        // Without a video format the preview reports that it is unavailable and stops here.
        val fv = ytVideo ?: return unavailable("No playable format for this video")
        // A factory is stored rather than a source, so each play() gets a fresh MediaSource.
        ready {
            val f = ProgressiveMediaSource.Factory(net(true))
            val sv = f.createMediaSource(MediaItem.fromUri(fv.getString("url")))
            ytAudio?.let { MergingMediaSource(sv, f.createMediaSource(MediaItem.fromUri(it.getString("url")))) } ?: sv
        }
    }

    private fun liveCut() {
        try {
            val lc = LiveCut(src.info ?: throw Exception("No stream info"), 360)
            lc.pieceCache = File(a.cacheDir, "picker/live").apply { mkdirs() }
            val h = lc.headSeconds()
            a.runOnUiThread {
                live = lc; headKnown(h)
                available = true; note = ""; msg.text = "Pick a moment to preview it"
                onTimeline?.invoke()
            }
        } catch (e: Exception) {
            a.runOnUiThread { unavailable(e.message ?: "No preview for this stream") }
        }
    }

    private fun unavailable(why: String) {
        available = false; note = why; msg.text = why
        onTimeline?.invoke()
    }

    private fun ready(m: () -> MediaSource) {
        media = m; available = true; note = ""; msg.text = ""
        play()
        onTimeline?.invoke()
    }

    // Requests of the stream: playlists plain, media cached; YouTube's in bounded ranges.
    private fun net(chunked: Boolean): DataSource.Factory {
        // Uses the chosen format's http_headers: User-Agent goes through setUserAgent, and the
        // rest become default request properties.
        val h = (ytVideo?.optJSONObject("http_headers")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap())
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .setUserAgent(h["User-Agent"] ?: Storyboard.DESKTOP_UA).setDefaultRequestProperties(h - "User-Agent")
        val cached = CacheDataSource.Factory().setCache(cache(a))
            .setUpstreamDataSourceFactory { if (chunked) ChunkedDataSource(http.createDataSource(), CHUNK) else http.createDataSource() }
        // Each data source built pairs a plain upstream with a cached one, and RoutingDataSource
        // chooses between them.
        return DataSource.Factory { RoutingDataSource(http.createDataSource(), cached.createDataSource()) }
    }

    /** A YouTube live preview: the DASH pieces of the selection, joined into one file by ffmpeg. */
    private fun load() {
        // Does nothing unless a LiveCut exists.
        val lc = live ?: return
        // The span is captured now because the selection can change while the thread runs. File
        // names carry g, so two loads never write the same file.
        val g = ++gen; val s = selS; val e = selE
        msg.text = "Loading the live preview…"
        val dir = File(a.cacheDir, "picker").apply { mkdirs() }
        val v = File(dir, "live_v$g.mp4"); val au = File(dir, "live_a$g.mp4"); val out = File(dir, "live_$g.mp4")
        Thread({
            try {
                // Progress text is shown only for the current load. Thumbnails are fed from each
                // piece as it arrives, on this worker thread.
                val start = lc.previewPieces(s, e, v, au, { d, n -> a.runOnUiThread { if (g == gen) msg.text = "Loading the live preview… $d/$n" } },
                    { t, d, bytes -> frames.fromPiece(t, d, bytes) })
                // The streams are copied without re-encoding. When an audio file exists, the video
                // is mapped from the first input and the audio from the second.
                Render.Previews.run(a, false, null, "-v", "error", "-i", v.path, *(if (au.exists()) arrayOf("-i", au.path, "-map", "0:v", "-map", "1:a") else emptyArray()), "-c", "copy", out.path)
                v.delete(); au.delete()
                a.runOnUiThread {
                    // Dropped if a newer load started or the view was destroyed.
                    if (g != gen || destroyed) return@runOnUiThread
                    // For example, a file starting at stream time 950 with selS at 960 is played
                    // from media position 10 s.
                    offset = start; msg.text = ""
                    frames.fromFile(out, start, e)
                    // Marks the loaded span on the window strip.
                    window.loadS = start; window.loadE = e
                    ready { ProgressiveMediaSource.Factory(DefaultDataSource.Factory(a)).createMediaSource(MediaItem.fromUri(Uri.fromFile(out))) }
                    seek(selS)
                }
            } catch (x: Exception) {
                Log.w("Picker", "live preview: ${x.message}")
                a.runOnUiThread { if (g == gen) msg.text = x.message ?: "Couldn't load the live preview" }
            }
        }, "preview-pieces").apply { isDaemon = true }.start()
    }

    private fun framesFromSource() {
        val fv = ytVideo
        when {
            // A filesize of -1 means unknown. The User-Agent is passed apart from the other
            // headers.
            fv != null -> frames.fromYouTube(fv.getString("url"), fv.optLong("filesize", -1),
                (fv.optJSONObject("http_headers")?.let { o -> o.keys().asSequence().filter { it != "User-Agent" }.associateWith { o.getString(it) } } ?: emptyMap()),
                fv.optJSONObject("http_headers")?.optString("User-Agent"), net(true))
            // Twitch thumbnails come from the 160p30 rendition, bounded by the known end.
            twitch != null -> frames.fromTwitch("$twitch/160p30/index-dvr.m3u8", net(false), availE())
        }
    }

    /* ---- the player ---- */

    private fun play() {
        // Needs both a source and a prior resume().
        val m = media ?: return
        if (!resumed || destroyed) return
        // The player is kept across ready() calls. Errors are shown only while it is still the
        // current player.
        val p = player ?: ExoPlayer.Builder(a).build().also { p ->
            player = p
            p.setVideoTextureView(video)
            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { if (player === p) msg.text = "Preview error: ${error.errorCodeName}" }
            })
        }
        p.volume = if (muted) 0f else 1f
        p.setMediaSource(m())
        p.prepare()
        p.seekTo(((selS - offset) * 1000).toLong().coerceAtLeast(0))
        // Autoplays only once a span is placed.
        p.playWhenReady = placed
        framesFromSource()
    }

    private fun seek(t: Double) {
        val p = player ?: return
        p.seekTo(((t - offset) * 1000).toLong().coerceAtLeast(0)); p.playWhenReady = true
        // A live preview marks its loaded range in load(); other sources follow the seek target
        // here.
        if (live == null) window.loadS = t
    }

    // Loops the selection, moves the playheads, and follows the live head.
    private val tick = object : Runnable {
        private var n = 0
        override fun run() {
            player?.let { p ->
                val t = offset + p.currentPosition / 1000.0
                // Jumps back to the start once playback passes the span's end, which makes the
                // loop.
                if (placed && p.isPlaying && t >= selE) p.seekTo(((selS - offset) * 1000).toLong().coerceAtLeast(0))
                window.pos = t; trim.pos = t
                // A live preview's loaded range is fixed by load(); other sources show the
                // buffered position.
                if (live == null) window.loadE = offset + p.bufferedPosition / 1000.0
                window.invalidate(); trim.invalidate()
            }
            // Every fourth tick (about 1 s), a live stream with a known head pushes the new end
            // and notifies.
            if (src.live && head >= 0 && ++n % 4 == 0) { window.availE = availE(); onTimeline?.invoke() }
            // Reposts itself until release() removes it.
            ui.postDelayed(this, 250)
        }
    }

    companion object {
        /**
         * 1 shl 20 = 1,048,576 bytes.
         */
        private const val CHUNK = 1L shl 20
        /**
         * Shared by every instance in the process.
         */
        private var cache: SimpleCache? = null
        private var cacheIn: File? = null

        // One media cache per process (a folder takes one SimpleCache at a time).
        @Synchronized private fun cache(c: Context): SimpleCache {
            val d = File(c.cacheDir, "picker/media")
            // A different folder path releases the old cache before opening the new one. The cache
            // keeps at most 200 shl 20 bytes, evicting the least recently used entries.
            if (d != cacheIn) {
                cache?.release()
                cache = SimpleCache(d, LeastRecentlyUsedCacheEvictor(200L shl 20), StandaloneDatabaseProvider(c)); cacheIn = d
            }
            return cache!!
        }
    }
}
