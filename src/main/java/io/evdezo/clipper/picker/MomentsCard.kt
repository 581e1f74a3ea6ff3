package io.evdezo.clipper.picker

import android.app.Activity
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import io.evdezo.clipper.HotMoment
import io.evdezo.clipper.LiveCut
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.PlayIcon
import io.evdezo.clipper.ui.T
import java.io.File
import org.json.JSONObject

/**
 * The Create tab's moment card: what the loaded link is (title, live or not), the time box (a
 * time in the video, or how long ago on a live stream), a still preview of that moment that plays
 * on tap, and Pick, which opens the moment picker. [onMoment] fires once a moment is in the box.
 */
class MomentsCard(private val a: Activity, private val onMoment: () -> Unit) {
    private val dp = a.resources.displayMetrics.density
    private fun px(v: Float) = (v * dp).toInt()

    val view = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; visibility = View.GONE
        background = T.card(a); setPadding(px(14f), px(12f), px(14f), px(14f))
    }
    private val title = TextView(a).apply {
        textSize = 15f; typeface = T.heading(a); setTextColor(T.ink); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    private val badge = TextView(a).apply {
        textSize = 11f; typeface = T.monoBold(a); letterSpacing = .08f; setPadding(px(10f), px(5f), px(10f), px(5f))
    }
    private val frame = MomentsCardFrame(a).apply { background = T.rect(a, 0xFF000000.toInt(), T.line, 12f) }
    val video = TextureView(a)
    private val spin = ProgressBar(a).apply { visibility = View.GONE }
    private val play = ImageView(a).apply { visibility = View.GONE }
    val retry = TextView(a).apply {
        text = Ph.g(a, "↻ Retry"); textSize = 13f; setTextColor(T.onMain); gravity = Gravity.CENTER
        background = T.button(a); setPadding(px(14f), px(8f), px(14f), px(8f)); visibility = View.GONE
    }
    val timeEdit = EditText(a).apply {
        textSize = 18f; typeface = T.mono(a); setTextColor(T.ink); setHintTextColor(T.faint)
        background = T.field(a); setPadding(px(12f), px(10f), px(12f), px(10f))
        isSingleLine = true; inputType = InputType.TYPE_CLASS_PHONE
    }
    private val pick = TextView(a).apply {
        text = "Pick"; textSize = 14f; typeface = T.heading(a); setTextColor(T.onMain); gravity = Gravity.CENTER
        background = T.button(a); setPadding(px(16f), px(10f), px(16f), px(10f)); Motion.pressable(this)
    }
    private val note = TextView(a).apply { textSize = 12f; setTextColor(T.muted); setPadding(px(2f), px(6f), 0, 0) }
    val err = TextView(a).apply { textSize = 12.5f; setTextColor(T.hot); setPadding(px(2f), px(6f), 0, 0); visibility = View.GONE }
    private val status = TextView(a).apply {
        textSize = 12f; typeface = T.mono(a); setTextColor(T.main); setPadding(px(2f), px(8f), 0, 0); visibility = View.GONE
    }

    var link = ""; private set
    var info: JSONObject? = null; private set
    /** The box means "how long ago" (a live stream). */
    var live = false; private set
    /** Clip length, from the picker or the default. */
    var len = 30.0
    /** The player generation: events of an older player are dropped. */
    var gen = 0; private set
    var netErr = false
    /** 1 = playing the moment, 2 = the paused still of it. */
    var mode = 0; private set
    /** What the preview plays, for the log. */
    var kind = ""; private set
    /** The HLS playlist of a Twitch link, from yt-dlp. */
    @Volatile var hls: String? = null; private set
    private var player: ExoPlayer? = null
    private val moment = Runnable { preview(); onMoment() }

    init {
        val head = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(badge, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(10f) })
        view.addView(head)
        frame.addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        frame.addView(spin, FrameLayout.LayoutParams(px(36f), px(36f), Gravity.CENTER))
        frame.addView(play, FrameLayout.LayoutParams(px(52f), px(52f), Gravity.CENTER))
        frame.addView(retry, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        view.addView(frame, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(timeEdit, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(pick, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
        view.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        view.addView(note); view.addView(err); view.addView(status)
        timeEdit.addTextChangedListener(MomentsCardInputWatcher(this))
        frame.setOnClickListener { player?.let { p -> mode = 1; p.playWhenReady = !p.playWhenReady } }
        retry.setOnClickListener { preview() }
        pick.setOnClickListener { openPicker() }
        playUi()
    }

    /** Shows what [info] says about [link] and starts over with an empty box. */
    fun show(link: String, info: JSONObject) {
        stop(); this.link = link; this.info = info; hls = null
        live = info.optBoolean("is_live") || info.optString("live_status") == "is_live"
        val wasLive = info.optString("live_status") == "was_live"
        title.text = info.optString("title").takeIf { it.isNotBlank() && it != "null" } ?: link
        badge.text = if (live) "● LIVE" else if (wasLive) "ENDED" else "VIDEO"
        badge.setTextColor(if (live) T.hot else T.muted)
        badge.background = T.rect(a, if (live) T.hotBg else T.chip, if (live) T.hot else T.line, 999f)
        timeEdit.hint = if (live) "−m:ss ago" else "h:mm:ss"
        timeEdit.setText(""); err.visibility = View.GONE; status(null)
        view.visibility = View.VISIBLE
        if (!youtube()) Thread {
            // Twitch plays and cuts from its HLS playlist, which yt-dlp hands out.
            val u = try {
                YoutubeDL.getInstance().execute(YoutubeDLRequest(link).addOption("--no-playlist").addOption("--skip-download")
                    .addOption("--print", "%(url)s")).out.lines().firstOrNull { it.startsWith("http") }
            } catch (e: Exception) { null }
            a.runOnUiThread { if (this.link == link) { hls = u; if (u == null) err("Couldn't find this stream's video") else loadUi() } }
        }.start()
        inputNote()
    }

    /** The card for a link that couldn't be read. */
    fun fail(link: String, why: String) {
        stop(); this.link = link; info = null
        title.text = link; badge.text = ""; badge.background = null
        view.visibility = View.VISIBLE
        err(why)
    }

    fun youtube() = Storyboard.isYouTube(link)

    /** "205" → "2:05", "10205" → "1:02:05"; at most six digits. */
    fun fmtTime(digits: String): String {
        if (digits.isEmpty()) return ""
        val d = digits.trimStart('0').padStart(3, '0').take(6)
        val s = d.takeLast(2); val m = d.dropLast(2).takeLast(2); val h = d.dropLast(4)
        return if (h.isEmpty()) "${m.toInt()}:$s" else "${h.toInt()}:$m:$s"
    }

    /** The box in seconds (how long ago when [live]), or null while it is empty. */
    fun seconds(): Int? {
        val p = timeEdit.text.toString().filter { it.isDigit() || it == ':' }.split(':').map { it.toIntOrNull() ?: 0 }
        if (timeEdit.text.none { it.isDigit() }) return null
        return p.fold(0) { acc, v -> acc * 60 + v }
    }

    private fun duration() = info?.optDouble("duration", 0.0)?.takeIf { !it.isNaN() } ?: 0.0

    /** The hint under the box. */
    fun inputNote() {
        val s = seconds()
        note.text = when {
            s == null -> if (live) "Type how long ago it happened: 205 is 2:05 ago" else "Type where it is: 10205 is 1:02:05"
            live -> "Clip starts ${timeEdit.text.removePrefix("−")} ago · ${len.toInt()} s"
            duration() > 0 && s >= duration() -> "The video is only ${fmtTime(HotMoment.digits(duration().toInt()))} long"
            else -> "Clip ${fmtTime(HotMoment.digits(s))} → ${fmtTime(HotMoment.digits(s + len.toInt()))} · ${len.toInt()} s"
        }
    }

    /** Loads the moment in the box a moment after the last keystroke. */
    fun loadUi() {
        view.removeCallbacks(moment)
        val s = seconds()
        pick.isEnabled = info != null
        if (s != null && info != null && (youtube() || hls != null) && (live || duration() <= 0 || s < duration())) view.postDelayed(moment, 600)
    }

    /** The stream's format to play or cut: a video nearest [height], and the audio to go with it when that video has none. */
    fun formats(height: Int): Pair<JSONObject, JSONObject?>? {
        val fs = info?.optJSONArray("formats") ?: return null
        val all = (0 until fs.length()).map { fs.getJSONObject(it) }
            .filter { it.optString("protocol").startsWith("http") && !it.optString("protocol").contains("dash") }
        val v = all.filter { it.optString("vcodec", "none") != "none" }
            .minByOrNull { Math.abs(it.optInt("height") - height) * 2 + if (it.optString("acodec", "none") == "none") 1 else 0 } ?: return null
        if (v.optString("acodec", "none") != "none") return v to null
        return v to all.filter { it.optString("vcodec", "none") == "none" && it.optString("acodec", "none") != "none" }
            .sortedWith(MomentsCardAbrComparator(MomentsCardMp4aFirstComparator(MomentsCardOriginalFirstComparator(MomentsCardDubLastComparator()))))
            .firstOrNull()
    }

    /** Loads a paused still of the moment in the box; tapping the frame plays it. */
    private fun preview() {
        val s = seconds() ?: return
        stop(); val g = ++gen
        netErr = false; retry.visibility = View.GONE; spin.visibility = View.VISIBLE; play.visibility = View.GONE
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val yt = youtube()
        when {
            yt && live -> {
                kind = "live pieces"
                val dir = File(a.cacheDir, "moment").apply { mkdirs() }
                val v = File(dir, "v$g.mp4"); val au = File(dir, "a$g.mp4")
                Thread {
                    try {
                        val lc = LiveCut(info!!, 360)
                        val want = lc.headSeconds() - s
                        val start = lc.previewPieces(want, want + 8, v, au)
                        val f = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(a))
                        val src = f.createMediaSource(MediaItem.fromUri(Uri.fromFile(v)))
                        a.runOnUiThread {
                            if (g == gen) load(if (au.exists()) MergingMediaSource(src, f.createMediaSource(MediaItem.fromUri(Uri.fromFile(au)))) else src,
                                want - start, g)
                        }
                    } catch (e: Exception) { a.runOnUiThread { if (g == gen) { spin.visibility = View.GONE; netErr = true; retry.visibility = View.VISIBLE; err(e.message ?: "Couldn't load the live preview") } } }
                }.start()
            }
            yt -> {
                kind = "youtube"
                val (fv, fa) = formats(360) ?: return err("No playable format for this video")
                val f = ProgressiveMediaSource.Factory(http)
                val sv = f.createMediaSource(MediaItem.fromUri(fv.getString("url")))
                load(fa?.let { MergingMediaSource(sv, f.createMediaSource(MediaItem.fromUri(it.getString("url")))) } ?: sv, s.toDouble(), g)
            }
            else -> {
                kind = "hls"
                val u = hls ?: return
                // A live playlist starts with the broadcast, so now minus the start is its live edge.
                val at = if (live) System.currentTimeMillis() / 1000.0 - (info?.optLong("release_timestamp") ?: 0) - s else s.toDouble()
                load(HlsMediaSource.Factory(http).createMediaSource(MediaItem.fromUri(u)), at, g)
            }
        }
    }

    private fun load(src: MediaSource, at: Double, g: Int) {
        val p = ExoPlayer.Builder(a).build(); player = p; mode = 2
        p.setVideoTextureView(video)
        p.addListener(MomentsCardPlayerListener(g, this, p))
        p.setMediaSource(src); p.seekTo((at * 1000).toLong().coerceAtLeast(0)); p.playWhenReady = false
        p.prepare()
    }

    /** The preview of the current moment can be seen. */
    fun ready() { spin.visibility = View.GONE; playUi() }

    fun playUi() {
        val p = player
        play.visibility = if (p == null || spin.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        play.setImageDrawable(PlayIcon(a, p?.isPlaying == true))
    }

    /** Fits the video inside the 16:9 frame at its own aspect. */
    fun fitVideo(aspect: Float) {
        frame.post {
            val w = frame.width; val h = frame.height
            if (w == 0 || h == 0) return@post
            video.layoutParams = FrameLayout.LayoutParams(if (aspect > w.toFloat() / h) w else (h * aspect).toInt(),
                if (aspect > w.toFloat() / h) (w / aspect).toInt() else h, Gravity.CENTER)
        }
    }

    /** A preview that failed: network trouble offers Retry, anything else says why. */
    fun error(e: PlaybackException) {
        spin.visibility = View.GONE; playUi()
        netErr = e.errorCode in 2000..2999
        if (netErr) retry.visibility = View.VISIBLE
        err(if (netErr) "Couldn't load the preview (${e.errorCodeName})" else "This moment can't be previewed (${e.errorCodeName})")
        android.util.Log.w("Moments", "preview ($kind) failed: ${e.errorCodeName}")
    }

    private fun err(why: String) { err.text = why; err.visibility = View.VISIBLE }

    /** Progress of the clip being made, or null to hide it. */
    fun status(text: String?) { status.text = text.orEmpty(); status.visibility = if (text == null) View.GONE else View.VISIBLE }

    private fun openPicker() {
        val i = info ?: return
        MomentPicker.open(a, PickSource(link, live, i.optLong("release_timestamp"), duration(), i), len, object : MomentPicker.Result {
            override fun picked(p: Picked, boxSecs: Int, len: Double) {
                this@MomentsCard.len = len
                timeEdit.setText(HotMoment.digits(boxSecs))
            }
        })
    }

    /** Drops the player (the tab goes away, or another link comes). */
    fun stop() {
        view.removeCallbacks(moment); gen++
        player?.release(); player = null; mode = 0
        spin.visibility = View.GONE; playUi()
    }

    companion object {
        /** A dubbed audio track (not the original language), which the preview avoids. */
        fun isDub(o: JSONObject): Boolean {
            val n = o.optString("format_note")
            return n.contains("dubbed", ignoreCase = true) && !n.contains("original", ignoreCase = true)
        }
    }
}
