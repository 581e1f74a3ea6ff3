/*
 * Shows up to eight tappable moment cards for one PickSource and fills them from three lists.
 * Background threads fill the Twitch server list and the non-live YouTube list, and a five-second
 * main-thread poll fills the chat list for live sources. Every result is assigned on the main
 * thread through the Handler and then passed to render. render merges the lists, dedupes them and
 * rebuilds the cards only when the result changes. Attach acquires a shared Storyboard and
 * registers a repaint listener, and detach stops the poll and releases it, so the two calls pair;
 * Thumb reads whichever storyboard is held when it draws.
 */
package io.evdezo.clipper.picker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import io.evdezo.clipper.HotMoment
import io.evdezo.clipper.Replayed
import io.evdezo.clipper.WatchService
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONObject

/**
 * "Suggested moments": a row of hype spots with tile previews, so the
 * viewer sees the moment, not just a timestamp. Tapping picks a point
 * 10s before the moment.
 *
 * Sources merge and dedupe:
 *  - server /moments (Twitch clip peaks)
 *  - YouTube "Most Replayed" markers via [Replayed]
 *  - live chat-surge peaks from [WatchService] for live streams
 *
 * Hidden entirely when nothing is known.
 */
class HotRow(
    ctx: Context,
    val src: PickSource,
    val onPick: (Double) -> Unit,
) : LinearLayout(ctx) {
    /**
     * px truncates to whole pixels: 16dp at density 2.75 gives 44.
     */
    private val dp = resources.displayMetrics.density
    private fun px(v: Float) = (v * dp).toInt()

    private val ui = Handler(Looper.getMainLooper())
    /**
     * chatPoll checks this so that a run queued before detach does not reschedule itself.
     */
    @Volatile private var attached = false
    private var sb: Storyboard? = null
    /**
     * load runs once per view, so re-attaching keeps the lists already fetched instead of fetching
     * again.
     */
    private var loaded = false
    private val row = LinearLayout(ctx).apply {
        orientation = HORIZONTAL
        setPadding(px(16f), 0, px(16f), 0)
    }

    /**
     * Each list is replaced whole and never mutated, so render can concatenate them and compare
     * the result by equality against shown.
     */
    private var server = emptyList<HotMoment>()
    private var replayed = emptyList<HotMoment>()
    private var chat = emptyList<HotMoment>()
    private var shown = emptyList<HotMoment>()

    init {
        orientation = VERTICAL
        visibility = GONE
        addView(TextView(ctx).apply {
            text = Ph.g(ctx, "🔥 SUGGESTED")
            textSize = 11f
            setTextColor(T.muted)
            typeface = T.mono(ctx)
            letterSpacing = 0.08f
            setPadding(px(16f), 0, px(16f), px(8f))
        })
        addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(row)
        })
    }

    /** Repaints the thumbs when the storyboard changes. */
    private val onSheet: () -> Unit = {
        for (i in 0 until row.childCount) {
            (row.getChildAt(i) as? ViewGroup)?.getChildAt(0)?.invalidate()
        }
    }

    /** Polls chat-surge peaks every 5s while attached; the watcher only
     *  has them for the link it records. */
    private val chatPoll = object : Runnable {
        override fun run() {
            if (!attached) return
            readChat()
            ui.postDelayed(this, 5_000)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // A fresh storyboard is acquired on each attach because detach releases it and clears sb.
        if (sb == null) {
            sb = Storyboard.acquire(context, src).also { it.listeners.add(onSheet) }
        }
        load()
        // post makes the first chat read happen on the next main-loop pass, and each run then
        // schedules the next one itself.
        if (src.live) ui.post(chatPoll)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        ui.removeCallbacks(chatPoll)
        // The listener is removed before release so a released storyboard no longer repaints these
        // thumbs.
        sb?.let { it.listeners.remove(onSheet); Storyboard.release(it) }
        sb = null
    }

    private fun load() {
        if (loaded) return
        loaded = true
        val link = src.link
        // A VOD link yields its numeric id; otherwise the last path segment is used, with the
        // query and trailing slash dropped and lowercased, so a link ending in /Foo/?x=1 gives
        // foo.
        if ("twitch.tv" in link) Thread({
            val id = Regex("videos/(\\d+)").find(link)?.groupValues?.get(1)
                ?: link.substringBefore("?").trimEnd('/').substringAfterLast('/').lowercase()
            // Any failure becomes an empty list, so render still runs and the row can stay hidden.
            val moments = try { serverMoments(id) } catch (e: Exception) {
                Log.w("Picker", "moments: ${e.message}")
                emptyList()
            }
            ui.post {
                server = moments
                render()
            }
        }, "hot-clips").apply { isDaemon = true }.start()

        if (Storyboard.isYouTube(link) && !src.live) Thread({
            // A heatmap array in info is used as is, and a heatmap key of any other kind gives
            // null with no fetch. Replayed.fetch runs only when the key is absent, and its
            // failures also become null.
            val heat = src.info?.optJSONArray("heatmap")
                ?: if (src.info?.has("heatmap") == true) null else
                    try { Replayed.fetch(context, link) } catch (e: Exception) { null }
            val marks = Replayed.peaks(heat)
            ui.post {
                replayed = marks
                render()
            }
        }, "hot-replayed").apply { isDaemon = true }.start()
    }

    /**
     * Blocking network call, only run off the main thread. Entries that are not objects are
     * skipped, a missing t becomes -1 and is filtered out, and clipUrl is kept only if it starts
     * with http.
     */
    private fun serverMoments(id: String): List<HotMoment> {
        val root = JSONObject(Storyboard.get(
            "https://discovery.example/moments" +
                "?platform=twitch&id=${URLEncoder.encode(id, "UTF-8")}"))
        val arr = root.optJSONArray("moments") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            HotMoment(
                streamTime = o.optDouble("t", -1.0),
                score = o.optDouble("score", 0.5),
                source = o.optString("source", "clips"),
                label = o.optString("label", "Twitch clips"),
                clipUrl = o.optString("clipUrl").let { u -> if (u.startsWith("http")) u else null },
            )
        }.filter { it.streamTime >= 0 }
    }

    /**
     * The moments are copied under their own lock so later changes by the watcher cannot alter
     * chat. render runs only when the copy differs.
     */
    private fun readChat() {
        val peaks = if (WatchService.running(src.link))
            synchronized(WatchService.moments) { WatchService.moments.toList() }
        else emptyList()
        if (peaks != chat) {
            chat = peaks
            render()
        }
    }

    /** Merges all sources best first, drops moments within 20s of a better
     *  one, keeps 8, then orders them by time (newest first when live). */
    private fun render() {
        // With scores 0.9 at 100s, 0.8 at 110s and 0.7 at 130s, the first is kept, 0.8 is dropped
        // because it is 10s away, and 0.7 is kept because it is 30s from the only kept moment. The
        // sort is stable, so equal scores keep the order chat, server, replayed.
        val merged = (chat + server + replayed)
            .sortedByDescending { it.score }
            .fold(mutableListOf<HotMoment>()) { acc, m ->
                if (acc.none { abs(it.streamTime - m.streamTime) < 20 }) acc += m
                acc
            }.take(8).let {
                if (src.live) it.sortedByDescending { m -> m.streamTime }
                else it.sortedBy { m -> m.streamTime }
            }
        // This skips rebuilding the cards and repeating the fade-in when a poll brings nothing
        // new.
        if (merged == shown) return
        shown = merged
        row.removeAllViews()
        if (merged.isEmpty()) {
            visibility = GONE
            return
        }
        for (m in merged) row.addView(card(m))
        if (visibility != VISIBLE) {
            visibility = VISIBLE
            Motion.fadeIn(this)
        }
    }

    /** For live streams, how long ago the moment happened; otherwise its
     *  position in the stream. */
    private fun timeText(m: HotMoment): String {
        val t = m.streamTime
        // liveStartEpoch takes priority, and the watcher's start time is used only when it is
        // unset.
        val anchor = when {
            src.liveStartEpoch > 0 -> src.liveStartEpoch
            WatchService.running(src.link) -> WatchService.startMs()
            else -> 0L
        }
        return if (src.live && anchor > 0) {
            // Values below 1e11 are taken as seconds. A stream started 3600s ago with t=3000 gives
            // 600, shown as "10:00 ago", and negative results clamp to 0.
            val startMs = if (anchor < 100_000_000_000L) anchor * 1000 else anchor
            val ago = ((System.currentTimeMillis() - startMs) / 1000.0 - t).toInt().coerceAtLeast(0)
            hms(ago) + " ago"
        } else hms(t.toInt())
    }

    /**
     * 3725 formats as "1:02:05" and 75 as "1:15".
     */
    private fun hms(x: Int) =
        if (x >= 3600) "%d:%02d:%02d".format(x / 3600, x % 3600 / 60, x % 60)
        else "%d:%02d".format(x / 60, x % 60)

    private fun card(m: HotMoment) = LinearLayout(context).apply {
        orientation = VERTICAL
        background = T.rect(context, T.card, T.line, 14f)
        setPadding(px(6f), px(6f), px(6f), px(8f))
        layoutParams = LayoutParams(px(140f), LayoutParams.WRAP_CONTENT).apply {
            marginEnd = px(8f)
        }
        addView(
            Thumb(context, m.streamTime),
            LayoutParams(px(128f), px(72f)),
        )
        addView(TextView(context).apply {
            text = Ph.g(context, "🔥 ${timeText(m)}")
            textSize = 13f
            setTextColor(T.main)
            typeface = T.monoBold(context)
            setPadding(px(2f), px(6f), 0, 0)
            setSingleLine(true)
        })
        addView(TextView(context).apply {
            text = m.label
            textSize = 12f
            setTextColor(T.muted)
            typeface = T.body(context)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(px(2f), px(2f), 0, 0)
        })
        contentDescription = "Suggested moment at ${timeText(m)}, ${m.label}"
        // A moment at 4s picks 0.0 rather than -6.
        setOnClickListener { onPick(kotlin.math.max(0.0, m.streamTime - 10)) }
        Motion.pressable(this)
    }

    /** Preview tile for one moment from the shared storyboard. */
    private inner class Thumb(c: Context, val t: Double) : View(c) {
        /**
         * These objects are reused on every draw; b.tile writes the source rectangle into srcR.
         */
        private val srcR = Rect()
        private val dst = RectF()
        private val clip = Path()
        private val bmpP = Paint(Paint.FILTER_BITMAP_FLAG)
        private val ph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.chip }
        private val r = 10f * dp

        override fun onDraw(cv: Canvas) {
            dst.set(0f, 0f, width.toFloat(), height.toFloat())
            // The placeholder uses the same rounded shape as a real tile.
            val b = sb ?: run { cv.drawRoundRect(dst, r, r, ph); return }
            if (b.boards.isEmpty()) { cv.drawRoundRect(dst, r, r, ph); return }
            // A cached frame, finest board first, beats a blocking fetch.
            var bm: Bitmap? = null
            for (board in b.boards.sortedByDescending { it.tileW }) {
                // Only boards whose frame is already cached are tried here, finest tileW first,
                // with the hls10 board skipped. This call passes false, where the fallback below
                // uses tile's default.
                if (board.id == "hls10" || !b.cached(board, board.frameAt(t))) continue
                bm = b.tile(board, board.frameAt(t), srcR, false)
                if (bm != null) break
            }
            if (bm == null) {
                val fine = b.boards
                    .filter { it.id != "hls10" }
                    .maxByOrNull { it.tileW }
                // If every board is hls10, the first one is used, and a null result still falls
                // back to the placeholder.
                val any = fine ?: b.boards.first()
                bm = b.tile(any, any.frameAt(t), srcR)
            }
            if (bm == null) {
                cv.drawRoundRect(dst, r, r, ph)
                return
            }
            cv.save()
            // Clipping to the rounded rectangle gives the bitmap the placeholder's corners, and
            // save and restore keep the clip from outlasting this draw.
            clip.rewind(); clip.addRoundRect(dst, r, r, Path.Direction.CW)
            cv.clipPath(clip)
            cv.drawBitmap(bm, srcR, dst, bmpP)
            cv.restore()
        }
    }

    /** Counts per source. */
    fun stats(): String =
        "clips=${server.size} replayed=${replayed.size} chat=${chat.size}"
}
