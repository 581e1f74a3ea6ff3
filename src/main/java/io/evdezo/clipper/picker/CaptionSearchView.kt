/*
 * Shows a panel that lets the user search a video's captions and jump to a spot where a phrase is
 * spoken. The captions come from the cached CaptionIndex if there is one. Failing that, the panel
 * shows a known "no captions" message, or else loads the index on a daemon thread and hands the
 * index or the error back on the UI thread. Every edit to the search box reruns search(), which
 * does nothing until an index exists, so ready() runs it once more to catch text typed while
 * loading. Each hit becomes a tappable row that passes the hit's time to onPick.
 */
package io.evdezo.clipper.picker

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/**
 * "Search what was said" for a past YouTube video: loads the captions through [CaptionIndex]
 * off the main thread, lists the runs of words that match what is typed, and a tap on one
 * jumps there through [onPick].
 */
class CaptionSearchView(private val a: Activity, private val src: PickSource, private val onPick: (Double) -> Unit) : LinearLayout(a) {
    private val dp = resources.displayMetrics.density
    private fun px(v: Float) = (v * dp).toInt()

    /**
     * Stays null until a load succeeds, and search() returns early while it is null.
     */
    private var index: CaptionIndex? = null
    private val field = EditText(a).apply {
        hint = "Search what was said"
        textSize = 14f; setTextColor(T.ink); setHintTextColor(T.faint)
        background = null; isSingleLine = true; setPadding(px(8f), px(12f), px(12f), px(12f))
    }
    private val status = TextView(a).apply {
        textSize = 12f; setTextColor(T.muted); typeface = T.mono(a); setPadding(px(2f), px(8f), 0, 0)
        text = "Loading captions…"
    }
    private val hits = LinearLayout(a).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(TextView(a).apply {
            text = "SEARCH WHAT WAS SAID"; textSize = 11f; letterSpacing = .12f; typeface = T.mono(a); setTextColor(T.muted)
            setPadding(px(2f), px(18f), 0, px(8f))
        })
        val box = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = T.box(a); setPadding(px(12f), 0, 0, 0) }
        box.addView(TextView(a).apply { text = Ph.g(a, "\uD83D\uDD0E"); textSize = 15f; setTextColor(T.muted) })
        box.addView(field, LayoutParams(0, -2, 1f))
        addView(box, LayoutParams(-1, -2))
        addView(status)
        addView(hits, LayoutParams(-1, -2))
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { search() }
        })
        load()
    }

    private fun load() {
        val c = a.applicationContext
        // The let lambda is inline, so this return leaves load() and no thread is started.
        CaptionIndex.cached(c, src.link)?.let { index = it; ready(); return }
        // The returned text is the whole outcome here: no index is set, so search() never lists
        // anything.
        CaptionIndex.knownEmpty(c, src.link)?.let { status.text = it; return }
        Thread({
            // One value carries either outcome, the index or the caught exception, over to the UI
            // thread. Only Exception is caught, so any other Throwable ends the thread with the
            // status left at "Loading captions…".
            val r = try { CaptionIndex.load(c, src.link, src.info) } catch (e: Exception) { e }
            a.runOnUiThread {
                if (r is CaptionIndex) { index = r; ready() } else status.text = (r as Exception).message ?: "Couldn't read the captions"
            }
        }, "caption-search").apply { isDaemon = true }.start()
    }

    private fun ready() {
        // ready() runs only after index is set, so the 0 fallback is not reached on the shown
        // paths.
        status.text = "${index?.size ?: 0} words · type to search"
        search()
    }

    private fun search() {
        val i = index ?: return
        val q = field.text.toString()
        hits.removeAllViews()
        // A blank query clears the rows and restores the word count.
        if (q.isBlank()) { status.text = "${i.size} words · type to search"; return }
        val found = i.search(q)
        status.text = if (found.isEmpty()) "No matches" else "${found.size} match${if (found.size == 1) "" else "es"}"
        // The status counts every hit but at most 30 rows are built: 45 hits show "45 matches" and
        // 30 rows.
        for (h in found.take(30)) hits.addView(row(i, h))
    }

    private fun row(i: CaptionIndex, h: CaptionIndex.Hit) = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(px(10f), px(10f), px(10f), px(10f))
        background = T.rect(a, T.card, T.line, 12f)
        layoutParams = LayoutParams(-1, -2).apply { topMargin = px(6f) }
        addView(TextView(a).apply {
            text = hms(h.t); textSize = 13f; typeface = T.monoBold(a); setTextColor(T.main); minWidth = px(64f)
        })
        // The snippet spans four words before the hit and six after it, cut to the bounds of the
        // word list. With h.i=10, h.n=2 and 100 words, it shows words 6 to 17 and bolds 10 and 11.
        // It gets a leading "…" because 6 > 0 and a trailing one because 18 < 100.
        val from = maxOf(0, h.i - 4); val to = minOf(i.size, h.i + h.n + 6)
        val snip = SpannableStringBuilder(if (from > 0) "…" else "")
        for (k in from until to) {
            // s is taken before the append, so the spans cover the word but not its trailing
            // space.
            val s = snip.length; snip.append(i.words[k]).append(' ')
            if (k >= h.i && k < h.i + h.n) {
                snip.setSpan(StyleSpan(Typeface.BOLD), s, s + i.words[k].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                snip.setSpan(ForegroundColorSpan(T.ink), s, s + i.words[k].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        if (to < i.size) snip.append('…')
        addView(TextView(a).apply {
            text = snip; textSize = 13f; typeface = T.body(a); setTextColor(T.muted); maxLines = 2
        }, LayoutParams(0, -2, 1f))
        // Screen readers get the time and only the matched words, not the whole snippet.
        contentDescription = "Said at ${hms(h.t)}: ${(h.i until h.i + h.n).joinToString(" ") { i.words[it] }}"
        setOnClickListener { onPick(h.t) }
        Motion.pressable(this)
    }

    /**
     * Drops the fraction and clamps negatives to 0. For example, 3725.9 becomes "1:02:05" and 125
     * becomes "2:05".
     */
    private fun hms(s: Double): String {
        val si = s.toInt().coerceAtLeast(0)
        return if (si >= 3600) "%d:%02d:%02d".format(si / 3600, (si % 3600) / 60, si % 60) else "%d:%02d".format(si / 60, si % 60)
    }
}
