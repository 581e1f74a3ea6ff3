/*
 * Shows a full-screen sheet where the user picks a time range from a source and hands it back to a
 * caller. A caller runs open, which parks the source, default length and callback in companion
 * fields and stamps the open time; onCreate reads them back and builds a header, a scrolling body
 * and a pinned USE bar. The PreviewTrim owns the selection: its callbacks refresh the bar, and the
 * caption, filmstrip, HotRow and clip-link sections steer it by seeking. Confirm, quick grab and
 * the close controls all end in close. A pick is reported only after close has started, and the
 * callback is cleared first so a second done reports nothing.
 */
package io.evdezo.clipper.picker

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.evdezo.clipper.Analytics
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/**
 * Pick-a-moment screen. openedAt is written before startActivity so the time from the
 * tap until the picker UI is visible can be logged.
 */
class MomentPicker : Activity() {
    companion object {
        /**
         * Elapsed-realtime stamp from open; onCreate logs the gap between it and the first posted
         * frame.
         */
        @Volatile var openedAt: Long = 0
        /**
         * Handoff from open to onCreate; onCreate finishes at once when this is null.
         */
        @Volatile private var pending: PickSource? = null
        private var result: Result? = null
        /**
         * Fallback clip length, used by quick when the preview cannot place the grab itself.
         */
        private var pendingLen: Double = 30.0       // defaultLen of the source being picked

        /**
         * Must run before the activity starts, because onCreate reads pending and pendingLen
         * statically rather than from the Intent.
         */
        fun open(a: Activity, src: PickSource, defaultLen: Double, r: Result) {
            pending = src; pendingLen = defaultLen; result = r
            openedAt = SystemClock.elapsedRealtime()
            a.startActivity(Intent(a, MomentPicker::class.java))
            a.overridePendingTransition(0, 0)   // we animate ourselves
        }
    }
    /**
     * boxSecs is seconds-ago for live picks (at least 20), the floored absolute start for VOD
     * picks, and n + 10 for an unplaced quick grab.
     */
    interface Result { fun picked(p: Picked, boxSecs: Int, len: Double) }

    private lateinit var src: PickSource
    private lateinit var preview: PreviewTrim
    private lateinit var useBtn: TextView
    private lateinit var useNote: TextView
    private lateinit var sheet: View
    private val quickBtns = mutableListOf<TextView>()
    /**
     * Stays 1 until onCreate reads the display density, so px gives raw pixels before that.
     */
    private var dp = 1f
    private fun px(v: Float) = (v * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dp = resources.displayMetrics.density
        // With no parked source (open not called in this process), the screen closes without
        // building any UI.
        val s = pending ?: run { finish(); return }; src = s

        window.setBackgroundDrawable(ColorDrawable(T.bg)); T.edge(window)
        val root = FrameLayout(this).apply { setBackgroundColor(T.bg) }
        // The sheet holds the header + the scrolling body + the USE bar; the insets are
        // applied to the root so the sheet's bottom edge clears the nav bar.
        val sheet = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Pads the root by the system bar insets and returns them unconsumed, so the sheet's
        // header and USE bar stay clear of both bars.
        root.setOnApplyWindowInsetsListener { v, ins ->
            v.setPadding(0, T.insetTop(ins), 0, T.insetBottom(ins)); ins
        }

        sheet.addView(header())

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(16f), px(4f), px(16f), px(20f))
        }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(body) }
        // Zero height with weight 1 makes the scroll take all the space between the header and the
        // pinned bar.
        sheet.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        preview = PreviewTrim(this, src, pendingLen)

        // Shared "go here" for search/caption — scroll the trim into view after.
        val jump: (Double) -> Unit = { t ->
            preview.seekAndSelect(t)
            scroll.post {
                // Posted so layout has run and preview.top is real; it lands 40dp above the trim,
                // clamped at 0 when the trim is near the top.
                scroll.smoothScrollTo(0, (preview.top - px(40f)).coerceAtLeast(0))
            }
        }

        // Search/caption is shown for YouTube sources that are not live.
        if (Storyboard.isYouTube(src.link) && !src.live) body.addView(CaptionSearchView(this, src, jump), LinearLayout.LayoutParams(-1, -2))
        body.addView(FilmstripView(this, src, jump), LinearLayout.LayoutParams(-1, -2))
        body.addView(HotRow(this, src, jump), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(14f) })

        // Quick grab (only makes sense for live)
        if (src.live) {
            body.addView(label("JUST HAPPENED"))
            val q = LinearLayout(this)
            // Each button passes its seconds to quick; equal weights share the row, and every
            // button after the first gets a 6dp gap.
            listOf("Last 30 s" to 30, "1 min" to 60, "2 min" to 120, "5 min" to 300).forEachIndexed { i, (l, secs) ->
                val b = TextView(this).apply {
                    text = l; textSize = 13f; typeface = T.heading(this@MomentPicker); setTextColor(T.ink); gravity = Gravity.CENTER
                    background = T.rect(this@MomentPicker, T.chip, T.line, 12f)
                    setPadding(0, px(12f), 0, px(12f))
                    contentDescription = "Clip the $l"
                    setOnClickListener { quick(secs); Motion.pop(this) }
                    Motion.pressable(this); quickBtns += this
                }
                q.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) leftMargin = px(6f) })
            }
            body.addView(q, LinearLayout.LayoutParams(-1, -2))
        }

        // Paste any Twitch/YouTube clip link
        body.addView(label("PASTE A CLIP LINK"))
        // The Go button resolves the link off the main thread and seeks the trim only if it
        // matches this stream.
        body.addView(clipRow())

        // Preview + trim
        body.addView(label("PREVIEW + TRIM"))
        body.addView(preview, LinearLayout.LayoutParams(-1, -2))

        // USE bar — pinned in the sheet (always in reach), above the nav inset
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16f), px(10f), px(16f), px(12f)); background = T.rect(this@MomentPicker, T.card, T.line, 0f)
        }
        useNote = TextView(this).apply { textSize = 12f; setTextColor(T.muted); setTypeface(T.mono(this@MomentPicker)); setPadding(px(2f), 0, 0, px(8f)) }
        useBtn = TextView(this).apply {
            text = "Use this moment"; textSize = 17f; typeface = T.heading(this@MomentPicker); gravity = Gravity.CENTER
            setPadding(0, px(16f), 0, px(16f))
            setOnClickListener { confirm() }
            Motion.pressable(this)
        }
        bar.addView(useNote); bar.addView(useBtn, LinearLayout.LayoutParams(-1, -2))
        sheet.addView(bar, LinearLayout.LayoutParams(-1, -2))

        root.addView(sheet, FrameLayout.LayoutParams(-1, -1))
        this.sheet = sheet
        T.watch(root)
        setContentView(root)

        // Both preview callbacks and the first direct call keep the USE bar in step with the
        // current selection.
        preview.onSelection = { useUi() }
        preview.onTimeline = { useUi() }
        useUi()

        // Bottom-sheet slide-in (skipped when Motion is off → instant)
        if (Motion.on(this)) {
            // Starts a quarter screen-height lower and transparent, then slides up and fades in
            // over 220 ms.
            sheet.translationY = resources.displayMetrics.heightPixels * .25f; sheet.alpha = 0f
            sheet.animate().translationY(0f).alpha(1f).setDuration(220)
                .setInterpolator(Motion.enter).start()
        }
        // The posted runnable runs after the view is attached, so the logged gap covers the tap,
        // activity start and first layout.
        root.post { Log.i("Picker", "picker open → UI ${SystemClock.elapsedRealtime() - openedAt} ms") }
        Analytics.event("picker_open", mapOf(
            "live" to src.live,
            "platform" to (if (Storyboard.isYouTube(src.link)) "youtube" else if (src.link.contains("twitch")) "twitch" else "other")))
    }

    private fun header(): View {
        val h = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(px(8f), px(10f), px(16f), px(10f)) }
        h.addView(TextView(this).apply {
            text = Ph.g(context, "✕"); textSize = 18f; setTextColor(T.ink); gravity = Gravity.CENTER
            contentDescription = "Close"
            setOnClickListener { close() }
        }, LinearLayout.LayoutParams(px(44f), px(44f)))
        val title = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title.addView(TextView(this).apply { text = "PICK A MOMENT"; textSize = 11f; letterSpacing = .12f; typeface = T.mono(this@MomentPicker); setTextColor(T.muted) })
        title.addView(TextView(this).apply {
            // Uses the info title when present and non-blank, otherwise the raw link.
            text = src.info?.optString("title")?.takeIf { it.isNotBlank() } ?: src.link
            textSize = 16f; typeface = T.heading(this@MomentPicker); setTextColor(T.ink); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        h.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        // The badge reads "● LIVE" for live sources, "ENDED" when info says was_live, and "VIDEO"
        // otherwise; only the live badge uses the hot colours.
        val wasLive = src.info?.optString("live_status") == "was_live"
        h.addView(TextView(this).apply {
            text = if (src.live) "● LIVE" else if (wasLive) "ENDED" else "VIDEO"
            textSize = 11f; typeface = T.monoBold(this@MomentPicker); letterSpacing = .08f
            setTextColor(if (src.live) T.hot else T.muted)
            setPadding(px(10f), px(5f), px(10f), px(5f))
            background = T.rect(this@MomentPicker, if (src.live) T.hotBg else T.chip,
                if (src.live) T.hot else T.line, 999f)
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(10f) })
        return h
    }

    private fun label(t: String) = TextView(this).apply {
        text = t; textSize = 11f; letterSpacing = .12f; typeface = T.mono(this@MomentPicker); setTextColor(T.muted)
        setPadding(px(2f), px(18f), 0, px(8f))
    }

    private fun clipRow(): View {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val field = EditText(this).apply {
            hint = "Twitch / YouTube clip or a ?t= link"
            textSize = 14f; setTextColor(T.ink); setHintTextColor(T.faint)
            background = T.box(this@MomentPicker); setPadding(px(12f), px(12f), px(12f), px(12f))
            isSingleLine = true; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        row.addView(field, LinearLayout.LayoutParams(0, -2, 1f))
        val go = TextView(this).apply {
            text = "Go"; textSize = 14f; typeface = T.heading(this@MomentPicker); setTextColor(T.onMain); gravity = Gravity.CENTER
            background = T.rect(this@MomentPicker, T.main, null, 12f); setPadding(px(16f), px(12f), px(16f), px(12f))
            Motion.pressable(this)
            setOnClickListener {
                val input = field.text.toString().trim(); if (input.isEmpty()) return@setOnClickListener
                // A failed resolve, thrown or null, becomes null and shows ClipLink.lastError or a
                // default message.
                Thread {
                    val r = try { ClipLink.resolve(applicationContext, input) } catch (e: Exception) { null }
                    runOnUiThread {
                        // Skips the toast and seek if the sheet already started finishing while
                        // the resolve ran.
                        if (isFinishing) return@runOnUiThread
                        if (r == null) toast(ClipLink.lastError ?: "Couldn't read that clip link")
                        else if (!sameStream(r.link)) toast("That clip is from a different stream than this link")
                        else preview.seekAndSelect(r.start, r.end)
                    }
                }.start()
            }
        }
        row.addView(go, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
        return row
    }

    /** A pasted clip is only usable if it's from the stream being picked. */
    private fun vid(l: String) = Regex("(?:v=|youtu\\.be/|/live/|/shorts/|/videos/)([A-Za-z0-9_-]+)")
        .find(l)?.groupValues?.get(1) ?: l.substringBefore("?").trimEnd('/').substringAfterLast('/')
    /**
     * Matches when the extracted ids are equal ignoring case, or when a pasted Twitch VOD link
     * belongs to the picked channel.
     */
    private fun sameStream(l: String): Boolean {
        // Compare the video ids of both links
        val mine = vid(l); val theirs = vid(src.link)
        if (mine.equals(theirs, true)) return true
        // Twitch: a pasted VOD link counts as the same stream when the picked channel's
        // login (lowercased) is the last login known to ClipLink.
        val authorFromSrc = Regex("twitch\\.tv/([A-Za-z0-9_]+)/?\$")
            .find(src.link.substringBefore("?"))?.groupValues?.get(1)?.lowercase()
        // For a source like twitch.tv/somechannel, authorFromSrc is "somechannel"; a pasted
        // twitch.tv/videos/ link then matches only if ClipLink.lastLogin is also "somechannel".
        if (authorFromSrc != null && authorFromSrc != "videos" && l.contains("twitch.tv/videos/")
                && ClipLink.lastLogin == authorFromSrc) return true
        return false
    }

    private fun quick(n: Int) {
        Analytics.event("picker_quick", mapOf("secs" to n))
        // Preview takes it if it can; else hand back an unplaced pick of the default length.
        if (preview.quick(n)) return
        // E.g. a default of 30 stays 30 and 300 becomes 180; the -1.0 start marks the pick as
        // unplaced, and a 60 s grab reports boxSecs 70.
        val len = pendingLen.coerceIn(5.0, 180.0)
        done(Picked(-1.0, -1.0 + len), (n + 10), len)
    }

    /**
     * Disables and greys the button with no selection; the note then gives a hint, or the
     * preview's own note for an unavailable live preview.
     */
    private fun useUi() {
        val p = preview.picked()
        useBtn.isEnabled = p != null
        useBtn.background = T.button(this, if (p != null) T.main else T.disabled)
        useBtn.setTextColor(if (p != null) T.onMain else T.disabledText)
        useNote.text = when {
            p == null -> when {
                src.live && !preview.available && preview.note.isNotEmpty() -> preview.note
                src.live -> "Tap a quick button or pick a moment above"
                else -> "Drag the stream bar or pick a moment above"
            }
            // E.g. a 25 s pick starting 90 s ago reads "Clip starts 1:30 ago · 25.0 s"; if agoNow
            // gives null the note is blank.
            src.live -> preview.agoNow(p.start)?.let { "Clip starts ${hms(it)} ago · ${"%.1f".format(p.end - p.start)} s" } ?: ""
            else -> "Clip ${hms(p.start)} → ${hms(p.end)} · ${"%.1f".format(p.end - p.start)} s"
        }
    }

    private fun confirm() {
        val p = preview.picked() ?: return
        val len = p.end - p.start
        val boxSecs = if (src.live) {
            // Without an ago value a live pick cannot be expressed, so the tap does nothing.
            val ago = preview.agoNow(p.start) ?: return
            // E.g. 12.4 s ago rounds to 12 and is raised to 20; 45.6 s ago gives 46.
            Math.round(ago).toInt().coerceAtLeast(20)       // live: seconds ago, at least 20
        } else Math.floor(p.start).toInt()                  // vod: absolute start
        Analytics.event("picker_use", mapOf("live" to src.live, "len" to len.toInt()))
        done(p, boxSecs, len)
    }

    private fun done(p: Picked, boxSecs: Int, len: Double) {
        preview.release()
        // Reads then clears the callback before closing, so any later done call finds null and
        // reports nothing.
        val r = result; result = null
        close()
        r?.picked(p, boxSecs, len)
    }

    private var closing = false
    /**
     * Releases the preview before the exit animation, then slides the sheet down a fifth of the
     * screen and fades it over 160 ms before finishing.
     */
    private fun close() {
        if (closing) return; closing = true     // never finish()/animate twice (double-tap ✕)
        preview.release()
        if (Motion.on(this)) {
            sheet.animate().translationY(resources.displayMetrics.heightPixels * .2f).alpha(0f)
                .setDuration(160).setInterpolator(Motion.accel)
                .withEndAction { finish(); overridePendingTransition(0, 0) }.start()
        } else { finish(); overridePendingTransition(0, 0) }
    }
    /**
     * Back goes through close so it gets the same guard and exit animation as the ✕ button.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { close() }
    /**
     * The guard covers a pause that comes before onCreate assigned the preview, e.g. when it
     * finished early.
     */
    override fun onPause() { super.onPause(); if (::preview.isInitialized) preview.release() }
    override fun onResume() {
        super.onResume(); io.evdezo.clipper.CrashLog.screen("moment_picker")
        // No resume once closing, because close has already released the preview.
        if (::preview.isInitialized && !closing) preview.resume()
    }
    /**
     * pending and the caller's callback are cleared only on a real finish. A recreated activity
     * (e.g. on rotation) can then still read the source in onCreate.
     */
    override fun onDestroy() { super.onDestroy(); if (::preview.isInitialized) preview.destroy(); if (isFinishing) { pending = null; result = null } }

    private fun toast(m: String) = android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show()
    /**
     * Negative input clamps to 0; e.g. 75 gives "1:15" and 3725 gives "1:02:05".
     */
    private fun hms(s: Double): String {
        val si = s.toInt().coerceAtLeast(0)
        return if (si >= 3600) "%d:%02d:%02d".format(si / 3600, (si % 3600) / 60, si % 60) else "%d:%02d".format(si / 60, si % 60)
    }
}
