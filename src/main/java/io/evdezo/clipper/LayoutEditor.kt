/*
 * Builds a full-screen dialog where the user positions two crop rects on a frame and previews them
 * stacked into a 9:16 image. open seeds the rects from a saved Manual, an auto-detected rect or
 * fixed defaults. BoxView edits and the swap button both trigger redraw. A Manual goes back
 * through done only on confirm, and every redraw repaints one shared bitmap.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/**
 * The manual framing editor: the user places the main-content (yellow) and streamer (pink)
 * crops on a frame, sees the stacked result live, and gets the screen/cam rects back.
 */
object LayoutEditor {

  fun open(a: Activity, frame: Bitmap, start: Manual?, auto: RectF?,
           done: (Manual) -> Unit) {
    val d = a.resources.displayMetrics.density
    // With no saved layout, the third box argument is .40 when the auto rect lies right of centre,
    // or is absent (the fallback 1f exceeds .5), and .60 otherwise; copying keeps edits off the
    // caller's rects.
    var screen = start?.screen?.let { RectF(it) } ?: BoxView.box(
      frame, 1f, if ((auto?.centerX() ?: 1f) > .5f) .40f else .60f, .5f)
    // Cam falls back in order: saved rect, then the auto rect passed through BoxView.fit, then a
    // fixed box.
    var cam = start?.cam?.let { RectF(it) } ?: auto?.let { BoxView.fit(frame, it) }
      ?: BoxView.box(frame, 0.3f, .86f, 0.84f)
    var camTop = start?.camTop ?: false

    val dlg = Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen)
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val root = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(T.bg)
      setPadding(px(d, 14f), px(d, 18f), px(d, 14f), px(d, 14f))
    }
    root.addView(TextView(a).apply {
      text = "Set the layout"
      textSize = 20f
      setTextColor(T.ink)
      typeface = Typeface.DEFAULT_BOLD
    })

    val hint = TextView(a).apply {
      text = "Yellow = main content (game / screen). Pink = streamer. Drag to move, drag the dot to resize."
      textSize = 13f
      setTextColor(T.muted)
      setPadding(0, px(d, 4f), 0, px(d, 10f))
    }
    root.addView(hint)

    val preview = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    // One 270×480 (9:16) bitmap is allocated here and reused by every redraw.
    val composed = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888)
    // Reads camTop, cam and screen at call time, so it reflects the latest swap.
    fun redraw() = redraw(composed, frame, camTop, cam, screen, preview)
    val view = BoxView(a, frame, screen, cam) { redraw() }
    val holder = FrameLayout(a).apply {
      background = T.box(a)
      // At least 2 px, so the border stays visible at density 1.
      val p = px(d, 1f).coerceAtLeast(2); setPadding(p, p, p, p)
      addView(view)
    }
    root.addView(holder, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // Live composed preview of the stacked result.
    val cropRow = LinearLayout(a).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, px(d, 12f), 0, 0)
    }
    preview.background = T.box(a, Color.BLACK)
    val pp = px(d, 1f).coerceAtLeast(2); preview.setPadding(pp, pp, pp, pp)
    cropRow.addView(preview, LinearLayout.LayoutParams(px(d, 150f), px(d, 267f)))   // 9:16, compact
    val side = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(px(d, 14f), 0, 0, 0)
    }
    side.addView(TextView(a).apply {
      text = "Preview"
      textSize = 12f
      setTextColor(T.muted)
      setPadding(0, 0, 0, px(d, 6f))
    })

    // lateinit lets refreshSwap name swap before it exists; it only runs from the click handler,
    // after assignment.
    lateinit var swap: TextView
    fun refreshSwap() {
      swap.text = Ph.g(a, if (camTop) "Streamer: top ⇅" else "Streamer: bottom ⇅")
      redraw()
    }
    swap = button(a, d, "Streamer: bottom ⇅", false) {
      camTop = !camTop; refreshSwap()
    }
    // The button is built with the bottom label, so this corrects it when the saved layout already
    // had camTop.
    swap.text = Ph.g(a, if (camTop) "Streamer: top ⇅" else "Streamer: bottom ⇅")
    side.addView(swap, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(d, 10f) })
    val useButton = button(a, d, "Use this layout", true) {
      // Copies go out so the returned Manual is detached from the rects the editor still holds.
      done(Manual(RectF(screen), RectF(cam), camTop))
      dlg.dismiss()
    }
    side.addView(useButton, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(d, 10f) })
    // Cancel closes without calling done, so the caller gets no result.
    side.addView(button(a, d, "Cancel", false) { dlg.dismiss() },
      LinearLayout.LayoutParams(-1, -2))
    cropRow.addView(side, LinearLayout.LayoutParams(0, -2, 1f))
    root.addView(cropRow)
    val scroll = ScrollView(a).apply {
      setBackgroundColor(T.bg); addView(root)
    }
    T.insetPad(scroll)
    dlg.setContentView(scroll)
    dlg.window?.let { T.edge(it) }
    dlg.window?.setWindowAnimations(R.style.MotionScreen)
    T.apply(root)
    // Draw once before showing so the preview is never blank.
    redraw()
    dlg.show()
  }

  private fun redraw(out: Bitmap, src: Bitmap, camTop: Boolean, cam: RectF, screen: RectF,
                     view: ImageView) {
    val c = Canvas(out)
    c.drawColor(Color.BLACK)
    val sw = src.width; val sh = src.height
    val topCrop = if (camTop) cam else screen
    val botCrop = if (camTop) screen else cam
    // Rects are fractions of the frame; e.g. left .25 on a 1920-px width gives pixel 480,
    // truncated.
    fun src(r: RectF) = Rect((r.left * sw).toInt(), (r.top * sh).toInt(),
      (r.right * sw).toInt(), (r.bottom * sh).toInt())
    // Top half 9:8, bottom half 9:8, each filled with its panel's crop.
    c.drawBitmap(src, src(topCrop), Rect(0, 0, 270, 240), Paint(Paint.FILTER_BITMAP_FLAG))
    // Each crop is stretched into its 270×240 half regardless of its own aspect.
    c.drawBitmap(src, src(botCrop), Rect(0, 240, 270, 480), Paint(Paint.FILTER_BITMAP_FLAG))
    val seam = Paint().apply { color = 0xFFFFD400.toInt() } // yellow seam
    // The 4-px seam straddles the 240 boundary between halves.
    c.drawRect(0f, 238f, 270f, 242f, seam)
    view.setImageBitmap(out)
    // Same bitmap object each call, so invalidate forces the repaint.
    view.invalidate()
  }

  private fun button(activity: Activity, d: Float, label: String, primary: Boolean,
                     onClick: () -> Unit) = TextView(activity).apply {
    text = Ph.g(activity, label)
    textSize = 14f
    gravity = Gravity.CENTER
    setTextColor(if (primary) T.onMain else T.ink)
    typeface = Typeface.DEFAULT_BOLD
    background = T.button(activity, if (primary) T.primary else T.card)
    setPadding(px(d, 10f), px(d, 12f), px(d, 10f), px(d, 12f))
    setOnClickListener { onClick() }
  }

  /**
   * Truncates: 14 dp at density 2.75 is 38.5, giving 38 px.
   */
  private fun px(d: Float, v: Float) = (v * d).toInt()
}
