/*
 * A clip-time picker: a header row shows the picked time and zoom buttons, above a horizontally
 * scrolling strip of thumbnail tiles, each standing for spt seconds of the source. Attaching
 * obtains a Storyboard for the source through Storyboard.acquire and registers a listener on it.
 * Detaching removes that listener and passes the storyboard to Storyboard.release, so the two
 * calls pair up. The inner Strip reads the storyboard's boards, picks one to draw from at the
 * current zoom, and draws tiles or placeholders. It handles scroll, fling, pinch and step zoom,
 * tap-to-pick (which sets playhead and calls onPick) and a long-press preview popup.
 */
package io.evdezo.clipper.picker

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.PopupWindow
import android.widget.TextView
import io.evdezo.clipper.R
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * onPick receives the start time in seconds of the tapped tile, capped at t1.
 */
class FilmstripView(ctx: Context, val src: PickSource, private val onPick: (Double) -> Unit) : FrameLayout(ctx) {

  private val dp = resources.displayMetrics.density
  /**
   * Truncates to whole pixels; for example, 88 dp at density 2.75 gives 242 px.
   */
  private fun px(v: Float) = (v * dp).toInt()

  /**
   * Null until attached and again after detach, so strip code checks it on every use.
   */
  private var sb: Storyboard? = null
  /**
   * NaN means no pick yet; the setter refreshes the header title and repaints the strip.
   */
  var playhead = Double.NaN
    set(t) { field = t; title(); strip.invalidate() }

  /** Small rounded zoom button showing a −/+ icon. */
  private fun chip(label: String, desc: String, click: () -> Unit) = TextView(context).apply {
    text = Ph.g(context, label, "−" to R.drawable.ph_minus_bold, "+" to R.drawable.ph_plus_bold)
    textSize = 16f
    setTextColor(T.ink)
    typeface = T.monoBold(context)
    gravity = Gravity.CENTER
    contentDescription = desc
    background = T.rect(context, T.chip, T.line, 10f)
    layoutParams = LinearLayout.LayoutParams(px(36f), px(30f))
    setOnClickListener { click() }
    Motion.pressable(this)
  }

  private val title = TextView(ctx).apply {
    textSize = 11f; setTextColor(T.muted); typeface = T.mono(ctx); letterSpacing = 0.08f
    text = "FILMSTRIP"; isSingleLine = true
  }
  private val zoomText = TextView(ctx).apply {
    textSize = 11f; setTextColor(T.ink); typeface = T.mono(ctx); gravity = Gravity.CENTER
    minWidth = px(64f)
  }
  private val strip = Strip(ctx)

  init {
    val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val header = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(px(16f), 0, px(16f), px(6f))
      addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // zoomStep(1) moves to the next larger seconds-per-picture level (zoom out), and -1 moves to
      // a smaller one.
      addView(chip("−", "Zoom out") { strip.zoomStep(1) })
      addView(zoomText)
      addView(chip("+", "Zoom in") { strip.zoomStep(-1) })
    }
    col.addView(header)
    // The strip has a fixed height of wantH: top margin, tile, label row and 4 dp.
    col.addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, strip.wantH))
    addView(col)
  }

  /**
   * Held in a field so that the same lambda instance can be removed from listeners on detach.
   */
  private val onSheet = { strip.boardsChanged(); strip.invalidate(); strip.sheetArrived() }

  private fun title() {
    title.text = if (playhead.isNaN()) "FILMSTRIP" else "FILMSTRIP · " + label(playhead)
  }

  private fun label(t: Double): String {
    // Uses its own buffer so it never overwrites the strip's tsBuf during a draw.
    val cs = CharArray(12)
    val n = strip.fmt(t, cs)
    return String(cs, 0, n)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (sb == null) {
      // Acquired only once; a view that is attached again keeps the storyboard it already has.
      sb = Storyboard.acquire(context, src).also { it.listeners.add(onSheet); it.openedAt = System.currentTimeMillis() }
    }
    // Runs on every attach so the zoom and board choice follow whatever the storyboard holds now.
    strip.boardsChanged()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Dismisses the popup before the storyboard goes away.
    strip.hidePreview()
    sb?.let { it.listeners.remove(onSheet); Storyboard.release(it) }
    sb = null
  }

  /** Debug summary of the storyboard and strip state. */
  fun stats(): String {
    val b = sb ?: return "-"
    return "first=${b.firstSheetMs}ms board=${strip.cur?.id} overview=${strip.base?.id} spt=${strip.spt} boards=${b.boards.map{it.id}} ${b.status}"
  }

  /** Long-press magnified preview: frame + timestamp. */
  private class Preview(c: Context) : View(c) {
    private val dp = c.resources.displayMetrics.density
    private var sb: Storyboard? = null; private var t = 0.0; private var lbl = ""
    private val srcR = Rect(); private val dst = RectF()
    private val bmpP = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.card }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main; style = Paint.Style.STROKE; strokeWidth = 2 * dp }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main; textSize = 13f * c.resources.displayMetrics.scaledDensity; typeface = T.monoBold(c) }
    private val clip = Path()
    fun set(s: Storyboard, t: Double, label: String) { sb = s; this.t = t; lbl = label; invalidate() }
    override fun onDraw(cv: Canvas) {
      val b = sb ?: return
      val rr = 10 * dp
      // The bottom 22 dp is left for the timestamp; showPreview adds the same 22 dp to the popup
      // height.
      dst.set(1 * dp, 1 * dp, width - 1 * dp, height - 22 * dp - 1 * dp)
      cv.drawRoundRect(dst, rr, rr, bg)
      // Widest-tile board first (hls10 ranked last); else any board with this frame cached.
      val hi = b.boards.maxByOrNull { if (it.hls != null && it.id == "hls10") 0 else it.tileW }
      // b.tile can return null, for example while a sheet is still loading; the loop below then
      // only tries boards that report this frame as cached.
      var bmp: Bitmap? = hi?.let { b.tile(it, it.frameAt(t), srcR) }
      if (bmp == null) {
        for (x in b.boards) {
          if ((x.hls != null && x.id == "hls10") || !b.cached(x, x.frameAt(t))) continue
          bmp = b.tile(x, x.frameAt(t), srcR, false)
          if (bmp != null) break
        }
      }
      // Clips to the rounded rect so the bitmap corners match the card background.
      if (bmp != null) { cv.save(); clip.rewind(); clip.addRoundRect(dst, rr, rr, Path.Direction.CW); cv.clipPath(clip)
        cv.drawBitmap(bmp, srcR, dst, bmpP); cv.restore() }
      cv.drawRoundRect(dst, rr, rr, edge)
      cv.drawText(lbl, 4 * dp, height - 5 * dp, txt)
    }
  }

  /**
   * Tile i is drawn at x = side + i * pitch - off, and covers source time t0 + i * spt onward.
   */
  inner class Strip(c: Context) : View(c) {
    val tileW = px(88f).toFloat(); val tileH = px(50f).toFloat()
    val gap = px(3f).toFloat(); val pitch = tileW + gap
    val top = px(8f).toFloat(); val labelH = px(18f).toFloat()
    val side = px(16f).toFloat()
    val wantH = (top + tileH + labelH + px(4f)).toInt()
    private val r = px(6f).toFloat()

    var spt = 60.0                  // seconds per picture
    var base: Board? = null          // overview fallback
    var cur: Board? = null
    private val minSpt get() = if (src.live) 30.0 else 10.0
    /**
     * Seconds per tile when the whole span fits on screen. For example, at 1080 px width with side
     * 44, gap 8 and pitch 250, (1080 - 88 + 8) / 250 gives 4 tiles, so a 3600 s span gives 900.
     */
    private val maxSpt get() = max(minSpt, span / max(1, ((width - 2 * side + gap) / pitch).toInt()))
    /**
     * Horizontal scroll in pixels, kept within 0..maxOff by clampOff.
     */
    private var off = 0f
    private val scroller = OverScroller(c)

    // Draw-path state is reused across frames.
    private val srcR = Rect(); private val dst = RectF()
    /**
     * The tile rect minus a rounded rect, leaving only the four corners; painting it in the
     * background colour over a bitmap rounds the bitmap without clipping.
     */
    private val corners = Path().also { it.op(Path().apply { addRect(0f, 0f, tileW, tileH, Path.Direction.CW) },
      Path().apply { addRoundRect(0f, 0f, tileW, tileH, px(6f).toFloat(), px(6f).toFloat(), Path.Direction.CW) },
      Path.Op.DIFFERENCE) }
    private val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.bg }
    private val bmpP = Paint(Paint.FILTER_BITMAP_FLAG)
    private val ph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.chip }
    private val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.muted; textSize = 10f * resources.displayMetrics.scaledDensity; typeface = T.mono(c) }
    private val labOn = Paint(lab).apply { color = T.main; typeface = T.monoBold(c) }
    private val lime = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main; strokeWidth = 2 * dp }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main; style = Paint.Style.STROKE; strokeWidth = 2 * dp }
    private val msg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.faint; textSize = 12f * resources.displayMetrics.scaledDensity; typeface = T.mono(c) }
    /**
     * Shared by onDraw labels and showPreview so that formatting allocates nothing.
     */
    private val tsBuf = CharArray(16)

    /** Writes t as [−]H:MM:SS or M:SS into b (live sources: time behind now) and
     *  returns the length; no String allocation per label per frame. */
    fun fmt(t: Double, b: CharArray): Int {
      // Live time counts back from t1 - 15. With t1 = 1000 and t = 900, total is 85, shown as
      // "−1:25". A non-live 3725 gives h = 1, m = 2, sec = 5, which prints as "1:02:05". Negative
      // values clamp to 0.
      val total = max(0, (if (src.live) Math.round(t1 - 15 - t) else Math.round(t)).toInt())
      var n = 0
      if (src.live) { if (total == 0) { for (c in "now") { b[n] = c; n++ }; return n }; b[n] = '−'; n++ }
      val h = total / 3600; val m = total % 3600 / 60; val sec = total % 60
      // Zero-padded digits written straight into b.
      fun num(v: Int, min: Int) { val d = if (v >= 100) 3 else if (v >= 10) 2 else 1
        repeat(max(min, d) - d) { b[n++] = '0' }; if (v >= 100) b[n++] = '0' + (v / 100 % 10);
        if (v >= 10) b[n++] = '0' + (v / 10 % 10); b[n++] = '0' + v % 10 }
      if (h > 0) { num(h, 1); b[n++] = ':'; num(m, 2) } else num(m, 1)
      b[n++] = ':'; num(sec, 2)
      return n
    }

    private var placed = false
    /**
     * The default zoom is applied only on the first non-zero width; every size change still
     * re-clamps and re-picks the board.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { if (w > 0 && !placed) { placed = true; spt = defaultSpt() } ; boardsChanged() }

    private var spanKnown = false
    private val t0 get() = sb?.t0 ?: 0.0
    /**
     * Before a storyboard exists, the span runs from 0 to the source duration, and is never
     * shorter than 1 s.
     */
    private val t1 get() = sb?.t1 ?: max(1.0, src.durationSec)
    private val span get() = max(1.0, t1 - t0)
    private val tiles get() = max(1, ceil(span / spt).toInt())
    /**
     * Content width (tiles * pitch - gap + 2 * side) minus the view width. In the example above, 4
     * * 250 - 8 + 88 - 1080 gives 0, so there is no scroll.
     */
    private val maxOff get() = max(0f, tiles * pitch - gap + 2 * side - width)
    private fun defaultSpt(): Double = if (src.live) minSpt else maxSpt
    fun boardsChanged() {
      // First data: default zoom; live sources start at the newest end.
      val b = sb
      // spanKnown makes this default zoom and position apply once, when boards first appear.
      if (width > 0 && b != null && b.boards.isNotEmpty() && !spanKnown) {
        spanKnown = true
        spt = defaultSpt()
        off = if (src.live) maxOff else 0f
      }
      // Keep a live strip that sits at the end pinned there as time advances.
      else if (width > 0 && src.live && off >= maxOff - pitch) off = maxOff
      clampOff(); pickBoard(); zoomLabel()
    }

    /** Board choice: the widest-tile board no coarser than the zoom whose
     *  visible sheets stay within budget; else the cheapest board no coarser
     *  than the zoom; else the finest board. The overview backs it up. */
    fun pickBoard() {
      val b = sb ?: return
      val all = b.boards
      if (all.isEmpty()) { cur = null; base = null; return }
      // vis is the number of tiles on screen plus 2, and vSpan is the source time they cover.
      // sheetsVis estimates how many sheets that time touches, capped at vis.
      val vis = (width / pitch).toDouble() + 2
      val vSpan = spt * vis
      fun sheetsVis(x: Board) = min(vis, vSpan / (if (x.perSheet == 1) x.step else x.sheetSpan) + 1)
      // The 1.01 lets a board whose step equals spt pass despite float error.
      val best = all.filter { it.step <= spt * 1.01 }
        .filter { sheetsVis(it) * it.cost <= 8.0 }  // bitmaps per screenful (decode cost)
        .maxByOrNull { it.tileW }
        ?: all.filter { it.step <= spt * 1.01 }.minByOrNull { sheetsVis(it) * it.cost }
        ?: all.minByOrNull { it.step }
      cur = best
      val o = b.overview()
      // Dropped when it equals cur, so the fallback is never the same board drawn twice.
      base = if (o != null && o !== cur) o else null
    }

    override fun onDraw(cv: Canvas) {
      val b = sb
      if (b != null && b.boards.isNotEmpty()) {
        val cur = cur; val base = base
        // Indices of the first and last tiles that touch the viewport; last never exceeds tiles -
        // 1.
        val first = max(0, ((off - side) / pitch).toInt())
        val last = min(tiles - 1, ((off - side + width) / pitch).toInt())
        // Tell the storyboard which time range is on screen.
        b.wantFrom = t0 + first * spt; b.wantTo = t0 + (last + 1) * spt
        // Prefetch the tiles just past each edge.
        if (cur != null && cur.hls == null) {
          // The returned bitmaps are discarded; these calls only ask for the neighbouring tiles
          // ahead of time.
          if (first > 0) b.tile(cur, cur.frameAt(t0 + (first - 1) * spt), srcR)
          if (last + 1 < tiles) b.tile(cur, cur.frameAt(t0 + (last + 1) * spt), srcR)
        }
        // Index of the tile holding the playhead, or -1 so no tile matches.
        val ph = if (playhead.isNaN()) -1 else ((playhead - t0) / spt).toInt()
        for (i in first..last) {
          val x = side + i * pitch - off
          val tTile = t0 + i * spt
          dst.set(x, top, x + tileW, top + tileH)
          // Uses the overview board when the chosen board has no bitmap for this tile yet.
          val bmp = cur?.let { b.tile(it, it.frameAt(tTile), srcR) } ?: base?.let { b.tile(it, it.frameAt(tTile), srcR) }
          // Translates so the corner mask, built at the origin, lands on this tile.
          if (bmp != null) { cv.drawBitmap(bmp, srcR, dst, bmpP); cv.translate(x, top); cv.drawPath(corners, bgP); cv.translate(-x, -top) }
          else cv.drawRoundRect(dst, r, r, this.ph)
          if (i == ph) cv.drawRoundRect(dst, r, r, ring)
          val n = fmt(tTile, tsBuf)
          cv.drawText(tsBuf, 0, n, x + px(2f), top + tileH + labelH - px(5f), if (i == ph) labOn else lab)
        }
        // Playhead marker.
        if (!playhead.isNaN()) {
          // The fractional tile position of the playhead times pitch; it is drawn only while
          // within 4 px of the view.
          val px2 = (side + (playhead - t0) / spt * pitch - off).toFloat()
          if (px2 > -4 && px2 < width + 4) { cv.drawLine(px2, top - px(4f), px2, top + tileH + px(2f), lime); cv.drawCircle(px2, top - px(3f), 3.5f * dp, lime) }
        }
      } else {
        // Placeholder tiles and status while nothing is loaded.
        val status = b?.status?.takeIf { it.isNotEmpty() } ?: "Loading previews…"
        var x = side
        // Enough placeholders to fill the width plus one, never fewer than 1.
        val last = max(1, (width / pitch).toInt() + 1)
        repeat(last) { dst.set(x, top, x + tileW, top + tileH); cv.drawRoundRect(dst, r, r, this.ph); x += pitch }
        cv.drawText(status, side, top + tileH + labelH - px(4f), msg)
      }
    }

    /**
     * Advances a running fling one frame and keeps requesting frames until the scroller finishes.
     */
    override fun computeScroll() { if (scroller.computeScrollOffset()) { off = scroller.currX.toFloat(); clampOff(); postInvalidateOnAnimation() } }
    fun clampOff() { off = off.coerceIn(0f, max(0f, tiles * pitch - gap + 2 * side - width)) }

    private var scaling = false
    private val gd = GestureDetector(c, object : GestureDetector.SimpleOnGestureListener() {
      // A new touch stops any fling or zoom glide; returning true keeps the detector sending the
      // rest of the gesture.
      override fun onDown(e: MotionEvent): Boolean { scroller.forceFinished(true); zoomAnim?.cancel(); return true }
      override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        // Scrolling is ignored during a pinch so the focal anchoring in zoomTo is not disturbed.
        if (scaling) return true
        off += dx; clampOff(); invalidate(); return true
      }
      override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        if (scaling) return true
        // Velocity is negated because off grows as the content moves left.
        scroller.fling(off.toInt(), 0, -vx.toInt(), 0, 0, max(0f, tiles * pitch - gap + 2 * side - width).toInt(), 0, 0)
        postInvalidateOnAnimation(); return true
      }
      override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Truncation toward zero maps a tap in the left margin, within one pitch, to tile 0.
        val i = ((off - side + e.x) / pitch).toInt()
        if (i in 0 until tiles && sb != null) {
          val t = min(t1, t0 + i * spt)
          playhead = t
          performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
          onPick(t); return true
        }
        return false
      }
      override fun onLongPress(e: MotionEvent) {
        if (sb?.boards?.isNotEmpty() == true) {
          // From here on, onTouchEvent sends moves to the preview instead of the detectors.
          previewing = true
          performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); showPreview(e.x)
        }
      }
    })

    private val sgd = ScaleGestureDetector(c, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScaleBegin(d: ScaleGestureDetector): Boolean { scaling = true; scroller.forceFinished(true); return true }
      override fun onScale(d: ScaleGestureDetector): Boolean {
        // Spreading the fingers gives scaleFactor > 1, which lowers spt (zoom in).
        zoomTo(spt / d.scaleFactor, d.focusX)
        return true
      }
      override fun onScaleEnd(d: ScaleGestureDetector) {
        // Re-picks the board at pinch end, even when the last scale step left spt unchanged.
        pickBoard()
        invalidate()
      }
    })
    private var previewing = false
    private var zoomAnim: ValueAnimator? = null
    private val levels = doubleArrayOf(10.0, 20.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1200.0, 1800.0, 3600.0, 7200.0, 14400.0)

    /** +/− steps through fixed zoom levels, gliding in log space unless
     *  reduced motion is on; pinch owns the free continuous zoom. */
    fun zoomStep(dir: Int) {
      // Keeps levels inside the allowed range and appends maxSpt as the top. With minSpt 10 and
      // maxSpt 900, this gives 10, 20, 30, 60, 120, 300, 600 and 900.
      val levels = this.levels.filter { it > minSpt * 0.99 && it < maxSpt * 0.95 }.plus(maxSpt)
        .distinct().sorted()
      // The 1% margins stop the current level being chosen again; at either end the first or last
      // level is returned, which then equals spt and exits.
      val target = if (dir < 0) (levels.lastOrNull { it < spt * 0.99 } ?: levels.first())
                   else (levels.firstOrNull { it > spt * 1.01 } ?: levels.last())
      if (target == spt) return
      // Lock the zoom to the playhead if it's visible, else screen center.
      val fx = if (!playhead.isNaN()) { val x = (side + (playhead - t0) / spt * pitch - off).toFloat(); if (x in 0f..width.toFloat()) x else width / 2f } else width / 2f
      zoomAnim?.cancel()
      val a = spt
      // With reduced motion, the zoom jumps straight to the target.
      if (!Motion.on(context)) { zoomTo(target, fx); return }
      zoomAnim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 200; interpolator = Motion.enter
        addUpdateListener {
          val k = it.animatedValue as Float
          // Interpolates ln(spt) so every frame zooms by the same ratio; 60 to 600 passes about
          // 189.7 halfway. The last frame uses target exactly.
          zoomTo(if (k >= 1f) target else Math.exp(ln(a) + (ln(target) - ln(a)) * k), fx)
        }
      }
      zoomAnim?.start()
    }

    /** Zoom focal policy: the source second under the focus finger must
     *  end under that finger after every scaleFactor. */
    fun zoomTo(newSpt: Double, focusX: Float) {
      val v = newSpt.coerceIn(minSpt, maxSpt)
      if (v == spt) return
      // Source time under focusX. off is then solved so that time stays under focusX. With side
      // 44, pitch 250, off 0, focusX 294 and spt 60, the anchor is t0 + 60; at spt 30, off becomes
      // 44 + 500 - 294 = 250.
      val anchorSec = t0 + (off - side + focusX) / pitch * spt
      spt = v
      off = (side + (anchorSec - t0) / spt * pitch - focusX).toFloat()
      clampOff()
      pickBoard(); zoomLabel(); invalidate()
    }

    // Label = the time covered by one picture.
    fun zoomLabel() { zoomText.text = if (spt >= maxSpt * 0.98 && !src.live) "whole" else when { spt < 60 -> "${Math.round(spt)} s"; spt < 3600 -> "${Math.round(spt / 60)} min"; else -> "%.1f h".format(spt / 3600).replace(".0 h", " h") }; zoomText.contentDescription = "Zoom: ${zoomText.text} per picture" }

    private var pop: PopupWindow? = null; private var pv: Preview? = null
    fun showPreview(x: Float) {
      val b = sb ?: return
      // Source time under the finger, clamped to the span.
      val t = (t0 + (off - side + x) / pitch * spt).coerceIn(t0, t1)
      // One Preview view is created lazily and reused for every popup.
      val p = pv ?: Preview(context).also { pv = it }
      val n = fmt(t, tsBuf); p.set(b, t, String(tsBuf, 0, n))
      // The popup is a 256 × 144 dp frame plus the 22 dp label row that Preview reserves.
      val pw = px(256f); val ph = px(144f) + px(22f)
      val loc = IntArray(2); getLocationInWindow(loc)
      // Centres the popup on the finger, kept 8 px inside the root view's width.
      val popX = (loc[0] + x - pw / 2).toInt().coerceIn(px(8f), max(px(8f), rootView.width - pw - px(8f)))
      // Shown above the strip when there is room, otherwise below it.
      val popY = if (loc[1] - ph - px(8f) > 0) loc[1] - ph - px(8f) else loc[1] + height + px(8f)
      // Move the open popup rather than reopening it.
      pop?.let { it.update(popX, popY, pw, ph) } ?: PopupWindow(p, pw, ph, false).apply {
        // Not touchable, so the moves continue to reach the strip and steer the preview.
        isClippingEnabled = false; isTouchable = false; showAtLocation(this@Strip, Gravity.NO_GRAVITY, popX, popY); pop = this }
    }
    fun hidePreview() { pop?.dismiss(); pop = null }

    /** A new sheet loaded: repaint the open preview. */
    fun sheetArrived() { if (pop != null) pv?.invalidate() }

    override fun onTouchEvent(e: MotionEvent): Boolean {
      // Stops a scrolling parent from stealing the gesture; the block after the detectors lifts
      // this on up or cancel.
      if (e.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
      if (previewing) { when (e.actionMasked) { MotionEvent.ACTION_MOVE -> showPreview(e.x); MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { previewing = false; hidePreview() } }; return true }
      // The scale detector runs first, so scaling is already set when gd sees the same event.
      sgd.onTouchEvent(e); gd.onTouchEvent(e)
      if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
        if (scaling) { scaling = false }
        parent?.requestDisallowInterceptTouchEvent(false)
      }
      return true
    }

    init {
      contentDescription = "Filmstrip: swipe to scroll, pinch to zoom, tap a picture to pick that moment"
      isHapticFeedbackEnabled = true  // tap/long-press confirmations
    }
  }
}
