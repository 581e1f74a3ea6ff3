package io.evdezo.clipper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Hot-moments panel. On a live stream its switch starts WatchService, which counts chat in the
 *  background and notifies on spikes; the panel draws the now-vs-normal meter and the moments found.
 *  On a YouTube video its Find button lists the most-replayed parts. Renders into its own `view`. */
class HotPanel(private val activity: MainActivity) {

    private val dp = activity.resources.displayMetrics.density

    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; setPadding(0, px(10f), 0, 0) }

    private val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = T.rect(activity, T.card, T.line, 14f); setPadding(px(14f), px(12f), px(14f), px(12f)) }
    private val head = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    private val title = TextView(activity).apply { textSize = 14f; setTextColor(T.ink); typeface = T.heading(activity) }
    private val toggle = Switch(activity).apply { T.switch_(this) }
    private val find = TextView(activity).apply { text = "Find"; textSize = 13f; gravity = Gravity.CENTER; setPadding(px(14f), px(8f), px(14f), px(8f)); T.sel(this, true) }
    private val status = TextView(activity).apply { textSize = 12f; setTextColor(T.muted); setPadding(0, px(6f), 0, 0) }
    private val meter = Meter(activity)
    private val meterText = TextView(activity).apply { textSize = 11.5f; setTextColor(T.muted); typeface = T.mono(activity); setPadding(0, px(4f), 0, 0) }
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; Motion.layout(this) }
    private val note = TextView(activity).apply { textSize = 11.5f; setTextColor(T.faint); setPadding(0, px(8f), 0, 0) }

    private var link = ""
    private var live = false
    private var startSec = 0L
    // YouTube "most replayed" — fetched on demand via the Find button, cached for `link`.
    private var heat: JSONArray? = null
    private var heatSeen = false
    // Signature of the moments currently shown as rows.
    private var shownSig = ""
    private fun px(v: Float) = (v * dp).toInt()

    init {
        head.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(find); head.addView(toggle)
        box.addView(head); box.addView(status)
        box.addView(meter, LinearLayout.LayoutParams(-1, px(10f)).apply { topMargin = px(10f) })
        box.addView(meterText); box.addView(list); box.addView(note)
        view.addView(box)
        find.setOnClickListener { findReplayed() }
        toggle.setOnCheckedChangeListener { _, on ->
            if (on == WatchService.running(link)) return@setOnCheckedChangeListener   // sync, no loop
            if (on) {
                activity.askNotifications()
                // startSec is in seconds and WatchService takes milliseconds, e.g. 5400 s becomes
                // 5400000.
                WatchService.start(activity, link, startSec * 1000L, chatLink)
                status.text = "Starting…"
            } else WatchService.stop(activity)
            refresh()
        }
        // Repaint when the service reports a change.
        WatchService.onChange = { this.refresh() }
    }

    // Link whose chat is watched; for a Twitch VOD it is the channel URL built from `uploader_id`.
    private var chatLink = ""

    /** Shows the panel for live streams, YouTube videos and Twitch VODs and hides it otherwise.
     *  A YouTube [info] carries the heatmap, which is kept for the Find button. [liveStartSec] is
     *  the stream start handed to WatchService. */
    fun update(link: String, live: Boolean, youtube: Boolean, liveStartSec: Long, info: JSONObject?) {
        // Must be computed before this.link is overwritten, or every call would look like the same
        // stream.
        val sameStream = link == this.link   // repaint vs fresh stream
        this.link = link; this.live = live; this.startSec = liveStartSec
        // For a Twitch VOD with a non-empty uploader_id, chat is watched on the lowercased channel
        // URL. In every other case chatLink equals link.
        chatLink = info?.optString("uploader_id").orEmpty()
            .let { if (link.contains("twitch.tv/videos/") && it.isNotEmpty()) "https://www.twitch.tv/${it.lowercase()}" else link }
        // Clearing heat here keeps a previous video's heatmap from answering Find for the new one.
        if (!sameStream) { shownSig = ""; list.removeAllViews(); heatSeen = false; heat = null }   // new stream
        // Carry the YouTube most-replayed that info just fetched.
        if (info != null && !live && youtube) { heatSeen = true; heat = info.optJSONArray("heatmap") }
        // This sits after the state updates, so an empty link still resets the panel before hiding
        // it.
        if (link.isEmpty()) { view.visibility = View.GONE; return }
        val isTwitch = link.contains("twitch.tv")
        if (!live && !youtube) {
            if (isTwitch) {
                show(); title.text = Ph.g(activity, "🔥 Hot moments"); find.visibility = View.GONE
                toggle.visibility = View.GONE; meter.visibility = View.GONE; meterText.visibility = View.GONE
                status.text = "Twitch VODs have no replay data. The Trending tab lists clip-based hot moments for big channels."
                note.visibility = View.GONE
            } else view.visibility = View.GONE
            return
        }
        show()
        if (!live) {
            title.text = Ph.g(activity, "🔥 Find hot moments"); find.visibility = View.VISIBLE
            toggle.visibility = View.GONE; meter.visibility = View.GONE; meterText.visibility = View.GONE
            // Status is only set while no rows exist, so a repaint keeps the result text from an
            // earlier Find.
            if (list.childCount == 0) status.text = "The parts of this video people replay most (YouTube's Most replayed)."
            note.visibility = View.GONE
        } else {
            title.text = Ph.g(activity, "🔥 Watch chat for moments")
            find.visibility = View.GONE; toggle.visibility = View.VISIBLE
            note.visibility = if (isTwitch) View.VISIBLE else View.GONE
            note.text = "We count chat every 10 s and ping you when it explodes (2.5× normal). Trending also lists clip-based moments for Twitch."
            refresh()
        }
    }

    /**
     * Fades in only on the hidden-to-visible transition, so repeated update() calls don't replay
     * it.
     */
    private fun show() { if (view.visibility != View.VISIBLE) { view.visibility = View.VISIBLE; Motion.fadeIn(view) } }

    /** Finds the most-replayed parts of this YouTube video off the UI thread. Reuses the [heat]
     *  already pulled when present, otherwise fetches it. Ignored if the link changed meanwhile. */
    private fun findReplayed() {
        // Both values are captured before the thread starts. myLink tells a stale result apart,
        // and cached reports whether data existed at click time.
        val myLink = link; val cached = heatSeen
        find.isEnabled = false; status.text = "Looking for the most replayed parts…"
        thread {
            var ht: JSONArray? = null; var failed = false
            // Any fetch exception leaves ht null, which is reported as "no data". heatSeen stays
            // false then, so the next Find for this link fetches again.
            try { ht = if (heatSeen) heat else Replayed.fetch(activity, myLink) } catch (_: Exception) { failed = true }
            val peaks = Replayed.peaks(ht)
            activity.runOnUiThread {
                // The button comes back for whichever link is shown. Results for a link the panel
                // no longer shows are dropped without touching the other views.
                find.isEnabled = true
                if (myLink != link) return@runOnUiThread
                heatSeen = !failed; heat = ht
                Analytics.event("hot_find", mapOf("platform" to "youtube", "cached" to cached, "n" to peaks.size, "heat" to (ht != null)))
                status.text = when {
                    ht == null -> "YouTube has no Most-replayed data for this video (it needs more views)."
                    peaks.isNotEmpty() -> "${peaks.size} most-replayed ${if (peaks.size == 1) "part" else "parts"} — tap Use to clip from 10 s before."
                    else -> "No clear replay peaks in this video."
                }
                rows(peaks, false)
            }
        }
    }

    /** Repaints the switch, status, meter and list from WatchService. */
    fun refresh() {
        // This is a no-op unless a live stream is shown, even when WatchService.onChange fires.
        if (!live || link.isEmpty()) return
        val on = WatchService.running(link)
        // Setting the switch only when it differs avoids a redundant listener call.
        if (toggle.isChecked != on) toggle.isChecked = on
        val lastTick = WatchService.lastTick
        meter.visibility = if (on) View.VISIBLE else View.GONE
        meterText.visibility = meter.visibility
        if (on) {
            status.setTextColor(if (WatchService.statusError) T.hot else T.muted)
            val learn = if (lastTick != null && !lastTick.warm) " · learning what normal looks like (${lastTick.warmLeft}s)" else ""
            status.text = WatchService.status + learn
            // Until warm, the ratio is not meaningful, so the meter stays empty and only chatters
            // are shown.
            if (lastTick != null && !lastTick.warm) {
                meter.set(0.0, false); meterText.text = "${lastTick.chatters} chatters / 10 s · normal not known yet"
            } else if (lastTick != null) {
                meter.set(lastTick.ratio, lastTick.hot)
                meterText.text = Ph.g(activity, "now ${"%.1f".format(lastTick.ratio)}× normal · ${lastTick.chatters} chatters / 10 s" + (if (lastTick.hot) " · 🔥 HOT" else ""))
            } else { meter.set(0.0, false); meterText.text = "waiting for the first 10 s…" }
        } else {
            status.setTextColor(T.muted)
            // Show why the watch ended, but only for the stream it was watching.
            val ended = WatchService.ended?.takeIf { WatchService.watchLink == link }
            status.text = ended?.let { "Stopped — $it. Flip the switch to watch again." }
                ?: "Counts chat every 10 s and pings you when it explodes. Runs in the background (up to 3 h)."
        }
        // The list is copied under the moments lock before use. Moments from a watch on another
        // stream are never shown here.
        val ms = if (WatchService.watchLink == link) synchronized(WatchService.moments) { WatchService.moments.toList() } else emptyList()
        rows(ms, true)
    }

    private fun rows(ms: List<HotMoment>, live: Boolean) {
        // Rebuild only when the moments change; otherwise just refresh the relative times.
        val sig = ms.joinToString { "${it.streamTime.toInt()}${it.label}" }
        if (sig == shownSig) {
            // Each row's tag is the (time TextView, moment) pair set in row(). Only live rows need
            // their "ago" text re-rendered.
            if (live) for (i in 0 until list.childCount) (list.getChildAt(i).tag as? Pair<*, *>)?.let { (t, m) -> (t as TextView).text = timeText(m as HotMoment, true) }
            return
        }
        val wasEmpty = list.childCount == 0   // first fill animates in; tick replaces DON'T re-animate
        shownSig = sig
        list.removeAllViews()
        for (m in ms) list.addView(row(m, live))
        if (wasEmpty) Motion.stagger(list)
    }

    /**
     * Live rows show time relative to now, shifted by 10 s. VOD rows show the absolute position in
     * the video.
     */
    private fun timeText(m: HotMoment, live: Boolean): String =
        if (live) "${hms(HotMoment.boxSeconds(m, true, WatchService.startMs()) - 10)} ago" else hms(m.streamTime.toInt())

    /**
     * For example, 125 gives "2:05" and 3725 gives "1:02:05".
     */
    private fun hms(x: Int): String = if (x >= 3600) "%d:%02d:%02d".format(x / 3600, (x % 3600) / 60, x % 60) else "%d:%02d".format(x / 60, x % 60)

    private fun row(m: HotMoment, live: Boolean): View {
        val r = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; background = T.rect(activity, T.raisedBg, T.line, 12f); setPadding(px(12f), px(8f), px(8f), px(8f)); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) } }
        val tRow = TextView(activity).apply { text = timeText(m, live); textSize = 15f; setTextColor(T.main); typeface = T.monoBold(activity) }
        val label = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(tRow) }
        label.addView(TextView(activity).apply { text = m.label; textSize = 11.5f; setTextColor(T.muted); typeface = T.mono(activity) })
        r.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        r.addView(Heat(activity, m.score), LinearLayout.LayoutParams(px(44f), px(6f)).apply { rightMargin = px(10f) })
        r.addView(TextView(activity).apply { text = "Use"; textSize = 13f; gravity = Gravity.CENTER; setPadding(px(16f), px(8f), px(16f), px(8f)); T.sel(this, true); setOnClickListener { use(m, live) } })
        // rows() reads this tag on the cheap refresh path. Child 0 of label is tRow.
        r.tag = tRow to m
        return r
    }

    private fun use(m: HotMoment, live: Boolean) {
        Analytics.event("hot_use", mapOf("source" to m.source, "live" to live))
        HotMoment.prefill(activity, link, m, live, if (live) WatchService.startMs() else 0L)
    }

    /** Tiny filled bar 0..1. */
    private class Heat(c: Context, val value: Double) : View(c) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG); private val rect = RectF()
        override fun onDraw(cv: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            paint.color = T.chip; rect.set(0f, 0f, w, h); cv.drawRoundRect(rect, h / 2, h / 2, paint)
            // The value is clamped to 0..1. The fill is at least h wide so it stays a round dot,
            // e.g. 44 dp wide at 0.5 fills 22 dp.
            paint.color = T.main; rect.set(0f, 0f, maxOf(h, w * value.toFloat().coerceIn(0f, 1f)), h); cv.drawRoundRect(rect, h / 2, h / 2, paint)
        }
    }

    /** The now-vs-normal bar on a 0..4× scale: a track, a fill to now÷normal that turns red when hot,
     *  a 1× (normal) mark at ¼ and a 2.5× (hot) mark at ⅝, so you can read the meter without
     *  reading the number. */
    private class Meter(c: Context) : View(c) {
        private var ratio = 0.0; private var hot = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG); private val rect = RectF()
        fun set(r: Double, h: Boolean) { ratio = r; hot = h; invalidate() }
        override fun onDraw(cv: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            paint.color = T.chip; rect.set(0f, 0f, w, h); cv.drawRoundRect(rect, h / 2, h / 2, paint)
            // Ratio maps onto 0..4×. For example, 1× gives 0.25 and 2.5× gives 0.625, matching the
            // marks below, and anything above 4× fills fully.
            val frac = (ratio / 4.0).coerceIn(0.0, 1.0).toFloat()
            // The fill turns red at 2.5× even if the tick has not flagged hot yet.
            paint.color = if (hot || ratio >= 2.5) T.hot else T.main
            // maxOf(h, …) keeps a round cap at small ratios. At zero the fill is skipped, so the
            // track shows empty.
            rect.set(0f, 0f, maxOf(h, w * frac), h)
                if (frac > 0f) cv.drawRoundRect(rect, h / 2, h / 2, paint)
            paint.color = T.ink                         // 2.5× hot
            // The marks are drawn after the fill so they stay visible on top of it. Each is 2 px
            // wide, centred on its fraction.
            cv.drawRect(w * 0.625f - 1f, 0f, w * 0.625f + 1f, h, paint)
            paint.color = T.muted                       // 1× normal
            cv.drawRect(w / 4f - 1f, 0f, w / 4f + 1f, h, paint)
        }
    }
}
