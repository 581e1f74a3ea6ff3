/*
 * Builds a vertical picker where the user chooses an output style from a grid of cards and places
 * game and cam crop boxes over a sample frame. Both boxes are kept as fractions of the frame in
 * game and cam. reshape seeds or re-fits them whenever the style or frame changes, and Cropper
 * changes them directly under touch. Changes go out through three callbacks: onChange receives the
 * new LayoutSpec, onBoxes receives the current Manual override, and render is asked, after a short
 * debounce, for the bitmap shown in the RESULT preview. Boxes can only be dragged, and the preview
 * only comes from a real frame, after setFrame has supplied a bitmap.
 */
package io.evdezo.clipper.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.hypot

import io.evdezo.clipper.LayoutSpec
import io.evdezo.clipper.Manual
import io.evdezo.clipper.Render

/**
 * The layout picker: a grid of style cards, then a crop editor for the chosen
 * style. The editor shows the source frame with the boxes drawn on it
 * (lime = game, pink = cam), corner handles to resize, drag the middle to move.
 * Beside it sits the RESULT preview, rendered by the caller and refreshed on a
 * short debounce.
 */
class LayoutPicker(
    private val activity: Activity,
    start: LayoutSpec,
    private val pill: (String, Boolean, () -> Unit) -> TextView,
    private val sel: (TextView, Boolean) -> Unit,
    private val small: (String) -> TextView,
    private val render: (LayoutSpec, Manual?, (Bitmap?) -> Unit) -> Unit,
    private val onBoxes: (Manual?) -> Unit,
    private val onChange: (LayoutSpec) -> Unit,
) : LinearLayout(activity) {

    /**
     * Screen density, used by px and the drawing code to turn dp values into pixels.
     */
    private val density = activity.resources.displayMetrics.density

    /**
     * Assigning a new spec re-fits the boxes to the new style's aspects and repaints. The option
     * chips are rebuilt only when the format itself changed, so changing a ratio, corner or size
     * keeps the existing chip row.
     */
    var spec: LayoutSpec = start
        set(v) {
            // Compared before field is overwritten, because afterwards both sides would hold the
            // new value.
            val formatChanged = v.format != field.format
            field = v
            // Until init sets built, the cards, cropper and option views that reshape and refresh
            // use are not all constructed yet.
            if (built) {
                reshape()
                refresh(formatChanged)
            }
        }

    /** The representative frame for this recording (may be null). */
    var frame: Bitmap? = null
        /**
         * Changed only through setFrame, which also recomputes the content box, aspect and boxes
         * that depend on it.
         */
        private set
    /** Auto mode's detected cam rectangle on [frame], or null. */
    private var autoCam: RectF? = null
    /** Where in the stream the frame came from — shown in the note. */
    private var frameAt: String? = null
    /** The visible content area of the frame, as fractions (0..1). */
    private var content = RectF(0f, 0f, 1f, 1f)
    /** The crop boxes as fractions of the frame (0..1). */
    private var game = RectF()
    /**
     * Both boxes are updated in place with set, offset or set-from-resize and are never replaced.
     * Cropper holds the dragged box by reference and compares it with === against cam, so a new
     * RectF here would break an active drag.
     */
    private var cam = RectF()
    /** True once the user dragged a box or a crop was restored. */
    var touched = false
        /**
         * Once true, reshape stops re-seeding the boxes from the auto default and only reshapes
         * them to the new aspect. The reset link clears it again.
         */
        private set
    /** The frame's aspect ratio, as width / height. */
    private var aspect = 16f / 9f

    /**
     * One icon/label pair per entry in Render.FORMATS, added in the same order, so refresh and
     * pick index it by a format's position in that list.
     */
    private val cards = mutableListOf<Pair<StyleIcon, TextView>>()

    /**
     * Created as a field initializer, so it already exists when init adds it to cropWrap.
     */
    private val crop = Cropper()
    private val placeholder: TextView
    private val cropWrap: FrameLayout
    private val note: TextView
    private val reset: TextView
    private val help: TextView
    private val preview: ImageView
    private val previewSpin: ProgressBar
    private val hint: TextView
    private val opts: LinearLayout

    /** Status line under the editor, filled in by the caller. */
    val status: TextView

    private var built = false
    /**
     * Incremented by each doPreview that calls render. A callback whose captured token no longer
     * matches is ignored, so only the newest request updates the preview.
     */
    private var previewJob = 0
    /**
     * A single Runnable instance, so schedulePreview can cancel the pending run with
     * removeCallbacks before posting again.
     */
    private val previewRun = Runnable { doPreview() }

    init {
        orientation = VERTICAL

        addView(TextView(activity).apply {
            text = "Pick a style, then place the boxes"
            textSize = 15f
            setTextColor(T.ink)
            typeface = T.heading(activity)
            setPadding(px(2f), 0, 0, px(6f))
        })

        // Indexed in parallel with Render.FORMATS: label i belongs to format i.
        val labels = listOf("Split", "Circle cam", "Game only", "Whole screen", "Big cam", "Cam box", "Cam + game")
        // Two rows of four cells give room for eight styles. A cell past the end of Render.FORMATS
        // becomes an empty weighted spacer, so the real cards keep the same width.
        repeat(2) { row ->
            addView(LinearLayout(activity).apply {
                repeat(4) { col ->
                    val i = row * 4 + col
                    if (i >= Render.FORMATS.size) {
                        addView(View(activity), LayoutParams(0, 1, 1f))
                        // Leaves only this column of the repeat, so the row still gets its
                        // remaining spacers.
                        return@repeat
                    }
                    val f = Render.FORMATS[i]
                    val cell = LinearLayout(activity).apply {
                        orientation = VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        setPadding(0, px(8f), 0, px(6f))
                        contentDescription = labels[i]
                        // f is captured per cell, so each card picks its own format.
                        setOnClickListener { pick(f) }
                    }
                    val icon = StyleIcon(f)
                    cell.addView(icon, LayoutParams(px(34f), px(60f)))
                    val t = small(labels[i]).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, px(5f), 0, 0)
                        maxLines = 1
                        textSize = 11f
                    }
                    cell.addView(t, LayoutParams(-1, -2))
                    // Pairs are appended row by row, which matches FORMATS order because i = row *
                    // 4 + col.
                    cards.add(icon to t)
                    T.press(cell)
                    val lp = LayoutParams(0, -2, 1f).apply { setMargins(px(3f), px(3f), px(3f), px(3f)) }
                    addView(cell, lp)
                }
            }, LayoutParams(-1, -2))
        }

        // ---- the editor card: the crop canvas, then the controls below ----
        placeholder = small("").apply {
            gravity = Gravity.CENTER
            setPadding(px(16f), px(16f), px(16f), px(16f))
            setTextColor(T.muted)
        }
        cropWrap = FrameLayout(activity).apply {
            background = T.rect(activity, T.raisedBg, T.line, 12f)
            setPadding(px(1f), px(1f), px(1f), px(1f))
            // Clips the cropper's bitmap to the rounded background drawable.
            clipToOutline = true
            // Wrap-content height, because Cropper.onMeasure derives its height from the width and
            // the frame aspect.
            addView(crop, FrameLayout.LayoutParams(-1, -2))
            // Stacked in the same FrameLayout as the cropper. refreshNote shows exactly one of the
            // two, depending on whether a frame exists.
            addView(placeholder, FrameLayout.LayoutParams(-1, px(150f)))
        }
        addView(cropWrap, LayoutParams(-1, -2).apply { topMargin = px(10f) })

        note = small("").apply { textSize = 11.5f }
        reset = TextView(activity).apply {
            text = "Reset to auto"
            textSize = 12.5f
            setTextColor(LIME)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(px(10f), px(6f), px(2f), px(6f))
            // Clearing touched before reshape makes reshape fall back to the auto-fitted boxes.
            // boxesChanged then reports the new override and schedules a preview, and refreshNote
            // hides this link because touched is now false.
            setOnClickListener {
                touched = false
                reshape()
                crop.invalidate()
                boxesChanged()
                refreshNote()
            }
        }
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(2f), px(8f), 0, 0)
            addView(note, LayoutParams(0, -2, 1f))
            addView(reset)
        })

        help = small("Drag a box onto the right part of the frame. Drag a corner to resize.").apply {
            textSize = 11.5f
            setTextColor(T.faint)
            setPadding(px(2f), px(2f), 0, 0)
        }
        addView(help)

        // ---- body: the RESULT preview at phone proportions, with the style's
        //      hint and options beside it ----
        preview = ImageView(activity).apply {
            // The frame below has a fixed size, so the rendered bitmap is stretched to fill it
            // exactly.
            scaleType = ImageView.ScaleType.FIT_XY
            contentDescription = "Result preview"
        }
        previewSpin = ProgressBar(activity).apply {
            indeterminateTintList = ColorStateList.valueOf(LIME)
            visibility = View.GONE
        }
        val previewFrame = FrameLayout(activity).apply {
            background = T.rect(activity, 0xFF000000.toInt(), T.line, 10f)
            setPadding(px(1f), px(1f), px(1f), px(1f))
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(previewSpin, FrameLayout.LayoutParams(px(22f), px(22f), Gravity.TOP or Gravity.END)
                .apply { setMargins(0, px(6f), px(6f), 0) })
        }
        hint = TextView(activity).apply {
            textSize = 13f
            setTextColor(T.ink)
            setPadding(0, 0, 0, px(10f))
        }
        opts = LinearLayout(activity).apply { orientation = VERTICAL }
        addView(LinearLayout(activity).apply {
            setPadding(0, px(14f), 0, 0)

            addView(LinearLayout(activity).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // 118 by 210 dp is about 0.562 wide per unit of height, close to 9:16 portrait.
                addView(previewFrame, LinearLayout.LayoutParams(px(118f), px(210f)))
                addView(small("RESULT").apply {
                    textSize = 10f
                    letterSpacing = 0.12f
                    typeface = Typeface.MONOSPACE
                    setPadding(0, px(5f), 0, 0)
                })
            })

            addView(LinearLayout(activity).apply {
                orientation = VERTICAL
                setPadding(px(14f), 0, 0, 0)
                addView(hint)
                addView(opts)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })

        status = small("").apply {
            setPadding(px(2f), px(10f), 0, 0)
        }
        addView(status)

        // From here on, assigning spec runs reshape and refresh through its setter.
        built = true
        // No frame yet, so content is the whole 0..1 rect and autoCam is null. The game box fits
        // the whole frame and the cam box takes its default bottom-right place.
        reshape()
        // Paints the cards, note and hint for the starting style.
        refresh(true)
    }

    /**
     * dp to whole pixels, truncated; for example 8 dp at density 2.75 gives 22.
     */
    private fun px(v: Float) = (v * density).toInt()

    /**
     * Set the representative frame and (optionally) the restored crop. A
     * non-null [keep] is a remembered crop and wins over the auto-fitted
     * default.
     */
    fun setFrame(b: Bitmap?, auto: RectF?, at: String?, keep: Manual? = null) {
        // Every derived value below is recomputed from this bitmap, even when b is null.
        frame = b
        // The detected cam is trimmed once here, and every later use (content box, seed, manual)
        // sees the trimmed rect.
        autoCam = auto?.let { Render.trimAuto(it) }
        // With no bitmap, the whole frame counts as content.
        content = b?.let { Render.contentBox(it, autoCam) } ?: RectF(0f, 0f, 1f, 1f)
        // For example, 1920x1080 gives about 1.778. Cropper.onMeasure and all box math use this
        // value.
        aspect = if (b != null) b.width.toFloat() / b.height else 16f / 9f
        frameAt = at
        // A remembered crop counts as touched, so reshape below only adjusts its aspect instead of
        // replacing it with the auto fit.
        touched = keep != null
        if (keep != null) {
            // set copies the values into the existing RectFs, keeping the references Cropper
            // relies on.
            game.set(keep.screen)
            cam.set(keep.cam)
        }
        reshape()
        // Needed because the cropper's measured height depends on aspect, which may have just
        // changed.
        crop.requestLayout()
        crop.invalidate()
        // Keeps the existing chips. refresh also schedules a preview: immediately when there is no
        // frame, after 120 ms otherwise.
        refresh(false)
        refreshNote()
        // Fade the crop in only when a frame actually arrives.
        if (b != null) Motion.fadeIn(cropWrap, 6f, dur = 220L)
    }

    /** The current manual override, or null when there is no frame or nothing to override. */
    fun manual(): Manual? =
        if (frame != null && (touched || autoCam != null)) {
            // Copies both boxes, so later drags do not change a Manual already handed to onBoxes
            // or render. Null is returned when there is no frame, or when nothing was touched and
            // no cam was detected.
            Manual(RectF(game), RectF(cam), false)
        } else null

    // ---- layout geometry ---------------------------------------------------

    /**
     * Re-seat both boxes after the style or content changed shape. An
     * untouched box falls back to the style's default window; a user-touched
     * box keeps its place and only takes the new aspect.
     */
    private fun reshape() {
        // Each value is the target width/height aspect for the game or cam box, or null when the
        // style has no such box. That box is then left as it is.
        val (gb, cb) = Render.boxAspects(spec)
        // A copy, so fit cannot change content itself.
        val c = RectF(content)
        if (!touched) {
            val auto = autoCam
            // The detected cam, padded slightly, as the seed for the game box.
            val seed = auto?.let {
                RectF(it.left - 0.03f, it.top - 0.02f, it.right + 0.03f, it.bottom + 0.02f)
            }
            if (gb != null) game.set(Render.fit(c, seed, gb, aspect))
            // With detection, the cam box is fitted inside the detected rect, centred horizontally
            // and 45% of the way down it. Without detection, a bottom-right default region is
            // reshaped to the cam aspect.
            if (cb != null) cam.set(
                if (auto != null) Render.fit(auto, null, cb, aspect,
                    auto.centerX(), auto.top + auto.height() * 0.45f)
                else shaped(RectF(0.68f, 0.62f, 0.98f, 0.98f), cb),
            )
            // Skips the touched branch, whose in-place reshaping would otherwise run on the
            // freshly fitted boxes.
            return
        }
        // A user-placed box keeps its centre and height and takes only the new aspect.
        if (gb != null) game.set(shaped(game, gb))
        if (cb != null) cam.set(shaped(cam, cb))
    }

    /** Re-seat one user-placed box to a new aspect without losing where it is. */
    private fun shaped(r: RectF, pw: Float): RectF {
        // w and h are frame fractions, so w/h = pw/aspect. For the default cam rect (height 0.36,
        // centre 0.83,0.80) with pw 1 and aspect 16/9: w = 0.2025, l = 0.72875, t = 0.62. Height
        // is first clamped to 0.08..1.
        var h = r.height().coerceIn(0.08f, 1f)
        var w = h * pw / aspect
        // If the width would overflow the frame, it is capped at 1 and the height recomputed; the
        // next line then caps the height the same way.
        if (w > 1f) { w = 1f; h = aspect * w / pw }
        if (h > 1f) { h = 1f; w = pw * h / aspect }
        // The box is re-centred on the old centre, then pushed back inside the frame on whichever
        // side it overflowed.
        val l = (r.centerX() - w / 2).coerceIn(0f, 1f - w)
        val t = (r.centerY() - h / 2).coerceIn(0f, 1f - h)
        return RectF(l, t, l + w, t + h)
    }

    /**
     * Runs after a drag ends and after reset: it reports the override outward and debounces a
     * fresh preview.
     */
    private fun boxesChanged() {
        onBoxes(manual())
        schedulePreview()
    }

    private fun refreshNote() {
        val has = frame != null
        // The cropper and the placeholder swap with the presence of a frame.
        crop.visibility = if (has) View.VISIBLE else View.GONE
        placeholder.visibility = if (has) View.GONE else View.VISIBLE
        placeholder.text = "Couldn't get a preview — Auto will find the cam in each clip."

        // Which boxes exist decides whether help is shown and which text it gets.
        val (gb, cb) = Render.boxAspects(spec)
        note.text = if (!has) "" else
            "Frame from the stream" + (frameAt?.let { " at $it" } ?: "") + " — boxes apply to every moment"
        // The reset link only makes sense when there is a frame and a user crop to discard.
        reset.visibility = if (has && touched) View.VISIBLE else View.GONE
        help.visibility = if (!has || (gb == null && cb == null)) View.GONE else View.VISIBLE
        help.text = when {
            gb != null && cb != null ->
                "Drag the lime GAME box onto the game and the pink CAM box onto the facecam. Drag a corner to resize."
            gb != null -> "Drag the lime GAME box onto the part of the game you want. Drag a corner to resize."
            else -> ""
        }
    }

    // ---- result preview -----------------------------------------------------

    private fun schedulePreview(delay: Long = 250) {
        // Debounce: several calls within the delay collapse into a single doPreview, run one delay
        // after the last call.
        removeCallbacks(previewRun)
        postDelayed(previewRun, delay)
    }

    private fun doPreview() {
        // Without a frame, a schematic is drawn synchronously at 216x384 (9:16) and render is not
        // called.
        if (frame == null) {
            previewSpin.visibility = View.GONE
            preview.setImageBitmap(diagram(spec, 216, 384))
            return
        }
        // Captured before calling render, so a slower earlier render finishing later is ignored.
        val token = ++previewJob
        previewSpin.visibility = View.VISIBLE
        // A null bitmap hides the spinner but leaves the previous image in place.
        render(spec, manual()) { b ->
            if (token != previewJob) return@render
            previewSpin.visibility = View.GONE
            if (b != null) preview.setImageBitmap(b)
        }
    }

    // ---- build + selection ----------------------------------------------------

    private fun pick(f: String) {
        // Tapping the current style does nothing, so no reshape, callbacks or preview run.
        if (f == spec.format) return
        // Looks up the card by the format's position, the same order cards were built in.
        Haptic.click(cards[Render.FORMATS.indexOf(f)].first)
        set(spec.copy(format = f))
        // Mark the change with a punch on the card the choice moved to and a
        // gentle settle-in of the options that belong to it.
        Motion.pop(cards[Render.FORMATS.indexOf(f)].first, 1.08f)
        Motion.fadeIn(opts, 6f, dur = 160L)
    }

    /**
     * Assigning spec runs the setter first, so reshape has already re-fitted the boxes when
     * onChange and onBoxes are called.
     */
    private fun set(s: LayoutSpec) {
        spec = s
        onChange(s)
        onBoxes(manual())
    }

    /**
     * Repaint the selected card, the hint, the note and, when [rebuildOpts],
     * the option chips for [spec], then schedule a result preview.
     */
    fun refresh(rebuildOpts: Boolean = true) {
        // cards and FORMATS share indices. Each card's cell, the icon's parent, gets a freshly
        // built background on every refresh.
        Render.FORMATS.forEachIndexed { i, f ->
            val (icon, label) = cards[i]
            val on = f == spec.format
            icon.on = on
            icon.invalidate()
            (icon.parent as View).background = GradientDrawable().apply {
                setColor(if (on) 0x1AC6FF3D else T.raisedBg)
                cornerRadius = 12 * density
                setStroke(
                    px(if (on) 2f else 1f),
                    if (on) LIME else T.line,
                )
            }
            label.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            label.setTextColor(if (on) LIME else T.muted)
        }
        // An unknown format gives index -1; coerceAtLeast(0) shows the first hint instead of
        // failing.
        hint.text = Render.HINTS[Render.FORMATS.indexOf(spec.format).coerceAtLeast(0)]

        crop.invalidate()
        refreshNote()
        if (rebuildOpts) buildOpts()
        // A diagram is cheap and local, so it runs at once. A real render waits 120 ms so quick
        // changes coalesce.
        schedulePreview(if (frame == null) 0 else 120)
    }

    /**
     * all collects every chip of the block together with its selected-predicate, across rows.
     * Tapping any chip then re-evaluates all of them. Formats other than split, cambox and circle
     * get no options.
     */
    private fun buildOpts() {
        opts.removeAllViews()
        val all = mutableListOf<Pair<TextView, () -> Boolean>>()
        when (spec.format) {
            "split" -> {
                opts.addView(head("GAME SIZE"))
                // Matched with a 0.01 tolerance because ratio is a float; for example, a ratio of
                // 0.6 highlights 60/40.
                val ratios = listOf(0.50f, 0.60f, 0.70f)
                opts.addView(chipRow(all, listOf("50/50", "60/40", "70/30"),
                    { abs(spec.ratio - ratios[it]) < 0.01f }) { set(spec.copy(ratio = ratios[it])) })
            }
            "cambox", "circle" -> {
                opts.addView(head("CAM CORNER"))
                // The codes name a vertical then a horizontal side. diagram reads the first letter
                // as t or not, and the last as l or not.
                val corners = listOf("tl", "tr", "bl", "br")
                opts.addView(chipRow(all, listOf("◤", "◥", "◣", "◢"),
                    { spec.corner == corners[it] }) { set(spec.copy(corner = corners[it])) },
                    LayoutParams(-1, -2).apply { bottomMargin = px(8f) })
                opts.addView(head("CAM SIZE"))
                // diagram finds the first character of size in "sml" to choose a scale.
                val sizes = listOf("s", "m", "l")
                opts.addView(chipRow(all, listOf("S", "M", "L"),
                    { spec.size == sizes[it] }) { set(spec.copy(size = sizes[it])) })
            }
        }
    }

    private fun head(s: String) = small(s).apply {
        textSize = 11f
        letterSpacing = 0.08f
        typeface = Typeface.MONOSPACE
        setPadding(0, px(2f), 0, px(6f))
    }

    private fun chipRow(
        all: MutableList<Pair<TextView, () -> Boolean>>,
        labels: List<String>,
        on: (Int) -> Boolean,
        tap: (Int) -> Unit,
    ): LinearLayout {
        val row = LinearLayout(activity)
        labels.forEachIndexed { i, l ->
            val t = pill(l, on(i)) {
                Haptic.click(row)
                tap(i)
                all.forEach { (tv, f) -> sel(tv, f()) }
            }
            t.text = Ph.g(activity, l)
            t.textSize = 12f
            t.setPadding(px(4f), px(8f), px(4f), px(8f))
            // The predicate is stored rather than its value, so it reflects the spec after each
            // tap.
            all.add(t to { on(i) })
            row.addView(t, LayoutParams(0, -2, 1f).apply { rightMargin = px(5f) })
        }
        return row
    }

    // ---- style card ---------------------------------------------------------

    private inner class StyleIcon(private val format: String) : View(activity) {
        /**
         * Set by refresh, which then invalidates the icon to redraw the highlighted edge and
         * remove the dimming.
         */
        var on = false
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Draws a fixed portrait thumbnail per format with all sizes in dp. spec options such as
         * ratio or corner do not change it.
         */
        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val dp = density
            val corner = 5 * dp
            val edge = 2.5f * dp
            val out = RectF(dp, dp, w - dp, h - dp)

            // Portrait frame the boxes sit inside, so each card reads as "what
            // the final video looks like".
            p.style = Paint.Style.FILL
            p.color = 0xFF0B0C0E.toInt()
            c.drawRoundRect(out, corner, corner, p)
            val inner = RectF(out.left + edge, out.top + edge, out.right - edge, out.bottom - edge)
            val ih = inner.height()
            val iw = inner.width()

            fun box(r: RectF, color: Int, circle: Boolean = false) {
                p.color = color
                if (circle) c.drawOval(r, p) else c.drawRoundRect(r, 2.5f * dp, 2.5f * dp, p)
            }
            when (format) {
                "gameplay" -> box(inner, LIME)
                "split" -> {
                    // Always drawn 50/50, whatever ratio is chosen.
                    val split = ih * 0.5f
                    val gap = edge / 2
                    box(RectF(inner.left, inner.top, inner.right, inner.top + split - gap), LIME)
                    box(RectF(inner.left, inner.top + split + gap, inner.right, inner.bottom), PINK)
                }
                "cambox" -> {
                    box(inner, LIME)
                    // Cam width is 55% of the inner width, its height 0.85 of that, lifted 10% of
                    // the inner height from the bottom. A dark rect slightly larger than the cam
                    // is drawn first as a border against the game.
                    val camW = iw * 0.55f
                    val camH = 0.85f * camW
                    val m = edge
                    val lift = ih * 0.1f
                    val camRect = RectF(inner.right - camW - m, inner.bottom - camH - lift, inner.right - m, inner.bottom - lift)
                    val border = edge * 0.8f
                    box(
                        RectF(camRect.left - border, camRect.top - border, camRect.right + border, camRect.bottom + border),
                        0xFF0B0C0E.toInt(),
                    )
                    box(camRect, PINK)
                }
                "circle" -> {
                    box(inner, LIME)
                    // The circle's diameter is half the inner width. A dark disc with a slightly
                    // larger radius sits behind it as a border.
                    val d = iw * 0.5f
                    val m = edge
                    val lift = ih * 0.1f
                    p.color = 0xFF0B0C0E.toInt()
                    c.drawCircle(inner.right - d / 2 - m, inner.bottom - d / 2 - lift, d / 2 + 0.8f * m, p)
                    box(
                        RectF(inner.right - d - m, inner.bottom - d - lift, inner.right - m, inner.bottom - lift),
                        PINK,
                        circle = true,
                    )
                }
                "bigcam" -> {
                    val split = ih * 0.60f
                    val gap = edge / 2
                    box(RectF(inner.left, inner.top, inner.right, inner.top + split - gap), PINK)
                    box(RectF(inner.left, inner.top + split + gap, inner.right, inner.bottom), LIME)
                }
                "camtop" -> {
                    box(inner, 0xFF33373C.toInt())
                    // The cam band runs from 15% to 47% of the inner height and the game band from
                    // 47% to 78%, with the grey fill showing above and below.
                    val split = ih * 0.47f
                    val gap = edge / 2
                    val top = inner.top
                    box(RectF(inner.left, top + ih * 0.15f, inner.right, top + split - gap), PINK)
                    box(RectF(inner.left, top + split + gap, inner.right, top + ih * 0.78f), LIME)
                }
                "blurfit" -> {
                    box(inner, 0xFF33373C.toInt())
                    // The clear band is 16:9 across the full inner width, centred vertically.
                    val clearH = iw * 9 / 16
                    box(RectF(inner.left, inner.centerY() - clearH / 2, inner.right, inner.centerY() + clearH / 2), LIME)
                }
            }
            // Frame edge.
            p.style = Paint.Style.STROKE
            p.strokeWidth = (if (on) 1.8f else 1.2f) * dp
            p.color = if (on) LIME else T.lineStrong
            c.drawRoundRect(out, corner, corner, p)
            // Idle cards are dimmed so the eye lands on the current choice.
            p.style = Paint.Style.FILL
            if (!on) {
                p.color = 0x55000000
                c.drawRoundRect(out, corner, corner, p)
            }
        }
    }

    // ---- cropper ------------------------------------------------------------

    /**
     * The whole editor canvas: the source frame with each box drawn on it
     * (cam circle for circle-cam). Dragging the box's middle moves it;
     * dragging a corner resizes, keeping the aspect.
     */
    private inner class Cropper : View(activity) {
        /**
         * The box being dragged, held by reference to game or cam, or null when no box is held.
         */
        private var active: RectF? = null
        /**
         * Also compared as corner < 0 to tell a move from a resize.
         */
        private var corner = -1 // 0 TL,1 TR,2 BL,3 BR; -1 = move
        private var lastX = 0f
        private var lastY = 0f
        /**
         * Set once a move or resize has actually changed a box in this gesture, ending the
         * vertical-scroll handoff check.
         */
        private var moved = false
        private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // The height follows the frame aspect, so fractions map to pixels evenly on both axes;
            // for example, 1000 px wide at 16/9 gives 562 px.
            setMeasuredDimension(w, (w / aspect).toInt())
        }

        /**
         * Turns frame fractions into view pixels, hiding the outer px(Float) inside this class.
         */
        private fun px(r: RectF) = RectF(r.left * width, r.top * height, r.right * width, r.bottom * height)

        /** The boxes drawn on screen, topmost (cam) first. */
        private fun boxes(): List<Pair<RectF, Boolean>> {
            // Cam comes first so hit tests prefer it where the boxes overlap. onDraw walks the
            // list reversed so cam is drawn on top.
            val (gb, cb) = Render.boxAspects(spec)
            val out = mutableListOf<Pair<RectF, Boolean>>()
            if (cb != null) out.add(cam to true)
            if (gb != null) out.add(game to false)
            return out
        }

        override fun onDraw(c: Canvas) {
            // Nothing is drawn without a frame; the placeholder is visible instead.
            val b = frame ?: return
            val r = RectF(0f, 0f, width.toFloat(), height.toFloat())
            c.drawBitmap(b, null, r, bitmapPaint)

            val list = boxes()
            if (list.isEmpty()) {
                // No boxes: the whole frame is used — frame it rather than
                // leave the canvas looking empty.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3 * density
                paint.color = LIME
                c.drawRect(RectF(1.5f * density, 1.5f * density, width - 1.5f * density, height - 1.5f * density), paint)
                tag(c, 1.5f * density, 1.5f * density, "WHOLE FRAME IS USED", LIME)
                return
            }

            // Dim everything outside the boxes, so what survives is legible.
            paint.style = Paint.Style.FILL
            paint.color = 0x99000000.toInt()
            c.save()
            // Clipping out every box before one full fill dims only the area outside them.
            for ((bx, _) in list) c.clipOutRect(px(bx))
            c.drawRect(r, paint)
            c.restore()

            for ((bx, cam) in list.asReversed()) { // topmost drawn last
                val p0 = px(bx)
                val col = if (cam) PINK else LIME
                // Identity comparison, since only the held box is highlighted.
                val focused = active === bx
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = (if (focused) 3f else 2.2f) * density
                paint.color = col
                c.drawRect(p0, paint)
                // For circle styles the crop is still a rectangle; the dashed oval shows the
                // visible circle within it.
                if (cam && spec.format == "circle") {
                    paint.strokeWidth = 1.2f * density
                    paint.pathEffect = DashPathEffect(floatArrayOf(5 * density, 4 * density), 0f)
                    c.drawOval(p0, paint)
                    paint.pathEffect = null
                }
                paint.style = Paint.Style.FILL
                // Each corner gets a handle: a coloured disc with a small black centre. It marks
                // the spot that ACTION_DOWN tests for resizing.
                for ((hx, hy) in listOf(p0.left to p0.top, p0.right to p0.top, p0.left to p0.bottom, p0.right to p0.bottom)) {
                    paint.color = col
                    c.drawCircle(hx, hy, 6.5f * density, paint)
                    paint.color = 0xFF000000.toInt()
                    c.drawCircle(hx, hy, 2.5f * density, paint)
                }
                tag(c, p0.left, p0.top, if (cam) "CAM" else "GAME", col)
            }
        }

        /**
         * Draws a filled label pill near the given point. A new text Paint is built on each call.
         */
        private fun tag(c: Canvas, x: Float, y: Float, s: String, col: Int) {
            val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF000000.toInt(); textSize = 10.5f * density; typeface = T.monoBold(context)
            }
            val w = t.measureText(s) + 12 * density
            // Clamped so the pill cannot run past the right or bottom edge, for example for a box
            // touching the right side.
            val px = (x + 8 * density).coerceAtMost(width - w)
            val py = (y + 8 * density).coerceAtMost(height - 18 * density)
            paint.style = Paint.Style.FILL
            paint.color = col
            c.drawRoundRect(RectF(px, py, px + w, py + 17 * density), 4 * density, 4 * density, paint)
            c.drawText(s, px + 6 * density, py + 12.5f * density, t)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Returning false without a frame lets touches pass to the parent.
            if (frame == null) return false
            // Touch position as frame fractions, the same units as the boxes.
            val fx = e.x / width
            val fy = e.y / height
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Each gesture starts fresh: nothing held, move mode, nothing moved.
                    active = null
                    corner = -1
                    moved = false
                    val list = boxes()
                    // Corners can be grabbed within a 26 dp radius.
                    val grab = 26 * density
                    for ((bx, _) in list) {
                        val p0 = px(bx)
                        // corner hit first, then body move, topmost box wins.
                        for ((i, hx, hy) in listOf(Triple(0, p0.left, p0.top), Triple(1, p0.right, p0.top),
                            Triple(2, p0.left, p0.bottom), Triple(3, p0.right, p0.bottom))) {
                            // The active == null check keeps the first corner hit within a box.
                            if (hypot((e.x - hx).toDouble(), (e.y - hy).toDouble()) < grab && active == null) {
                                active = bx; corner = i
                            }
                        }
                        // cam's corners are tested before game's, so a cam corner wins where they
                        // overlap.
                        if (active != null) break
                    }
                    if (active == null) {
                        // With no corner hit, the first box containing the touch is moved, which
                        // again prefers cam.
                        val hit = list.firstOrNull { px(it.first).contains(e.x, e.y) }
                        active = hit?.first
                    }
                    lastX = fx
                    lastY = fy
                    // The parent is kept from intercepting only while a box is held, so touches on
                    // dimmed areas still scroll the page.
                    parent?.requestDisallowInterceptTouchEvent(active != null)
                    invalidate()
                    // Returning false on a miss means this view gets no further events for the
                    // gesture.
                    return active != null
                }
                MotionEvent.ACTION_MOVE -> {
                    val r = active ?: return false
                    // Moving a full-height box: a clearly vertical pull gives
                    // the gesture back to the scroller; until the pull is
                    // clearly sideways, hold on to it without moving.
                    if (corner < 0 && !moved && r.height() >= 0.99f) {
                        val dx = abs(fx - lastX) * width
                        val dy = abs(fy - lastY) * height
                        if (dy > 8 * density && dy > dx) {
                            active = null
                            parent?.requestDisallowInterceptTouchEvent(false)
                            invalidate()
                            return false
                        }
                        if (dx < 8 * density) return true // still deciding; eat it
                    }
                    moved = true
                    if (corner >= 0) {
                        // Resizes with the aspect of whichever box is held, chosen by reference
                        // against cam.
                        resize(r, corner, fx, fy, if (r === cam) Render.boxAspects(spec).second!! else Render.boxAspects(spec).first!!)
                    } else {
                        // The delta is clamped so the box stops at the frame edge; for example,
                        // with left at 0.05 and a pull of -0.1, dx becomes -0.05.
                        val dx = (fx - lastX).coerceIn(-r.left, 1f - r.right)
                        val dy = (fy - lastY).coerceIn(-r.top, 1f - r.bottom)
                        r.offset(dx, dy)
                    }
                    lastX = fx
                    lastY = fy
                    // Any applied move marks the crop as user-placed from then on.
                    touched = true
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val was = active != null
                    active = null
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                    // touched persists across gestures, so after any earlier drag even a tap on a
                    // box reports again.
                    if (was && touched) {
                        refreshNote()
                        boxesChanged()
                    }
                    return true
                }
            }
            // Other actions, such as extra pointers, are consumed without effect.
            return true
        }

        /**
         * Corner [k] resize, anchored at the opposite corner, locked to [pw].
         * Grows from whichever direction the finger pulls, clamped to the frame.
         */
        private fun resize(r: RectF, k: Int, fx: Float, fy: Float, pw: Float) {
            // The anchor is the corner opposite k. Using abs below means pulling past the anchor
            // does not flip the box; it still extends towards k's side.
            val ax = if (k == 0 || k == 2) r.right else r.left
            val ay = if (k == 0 || k == 1) r.bottom else r.top
            // The width fraction per unit of height fraction that keeps the pixel aspect pw.
            val slack = pw / aspect
            // Example: corner 3, box 0.2..0.5 square, pw 1, aspect 16/9, so slack 0.5625. A finger
            // at (0.6, 0.5) gives max(0.3, 0.711) = 0.711. maxH = min(0.8, 1.422) leaves it, w =
            // 0.4, and the box becomes (0.2, 0.2, 0.6, 0.911). The minimum height is 0.1.
            var h = maxOf(abs(fy - ay), abs(fx - ax) / slack).coerceAtLeast(0.1f)
            // Keep the box inside the frame on the sides it grows towards.
            val maxH = minOf(if (k == 0 || k == 1) ay else 1f - ay,
                (if (k == 0 || k == 2) ax else 1f - ax) / slack)
            h = minOf(h, maxH)
            val w = h * slack
            val l = if (k == 0 || k == 2) ax - w else ax
            val t = if (k == 0 || k == 1) ay - h else ay
            r.set(l, t, l + w, t + h)
        }
    }

    companion object {
        const val LIME = 0xFFC6FF3D.toInt()
        const val PINK = 0xFFFF4FA3.toInt()

        /** A schematic of [s] for the result preview when there is no frame. */
        fun diagram(s: LayoutSpec, w: Int, h: Int): Bitmap {
            // Lengths are given in reference units on a 1080-wide canvas and scaled by sc; for
            // example, w 216 gives sc 0.2, so 900 units is 180 px.
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val wf = w.toFloat()
            val sc = wf / 1080f
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            c.drawColor(0xFF15171A.toInt())
            val all = RectF(0f, 0f, wf, h.toFloat())
            when (s.format) {
                "gameplay" -> diagramGame(p, c, sc, all)
                "bigcam" -> {
                    // The cam takes the top 60% of the height and the game the rest, with a seam
                    // on the boundary.
                    val split = h * 0.6f
                    diagramCam(p, c, sc, RectF(0f, 0f, wf, split))
                    diagramGame(p, c, sc, RectF(0f, split, wf, h.toFloat()))
                    diagramSeam(p, c, sc, w, split)
                }
                "camtop" -> {
                    // Fixed reference offsets scaled by sc, independent of h.
                    val split = 900 * sc
                    diagramCam(p, c, sc, RectF(0f, 280 * sc, wf, split))
                    diagramGame(p, c, sc, RectF(0f, split, wf, 1508 * sc))
                    diagramSeam(p, c, sc, w, split)
                }
                "blurfit" -> {
                    // The game band is 16:9 across the full width, centred vertically.
                    val gh = wf * 9 / 16
                    diagramGame(p, c, sc, RectF(0f, (h - gh) / 2, wf, (h + gh) / 2))
                }
                "split" -> {
                    // Uses the chosen ratio; for example, 0.6 of 384 px gives a 230.4 px game area
                    // over the cam.
                    val split = h * s.ratio
                    diagramGame(p, c, sc, RectF(0f, 0f, wf, split))
                    diagramCam(p, c, sc, RectF(0f, split, wf, h.toFloat()))
                    diagramSeam(p, c, sc, w, split)
                }
                else -> {
                    diagramGame(p, c, sc, all)
                    val circle = s.format == "circle"
                    val scales = if (circle) listOf(300, 400, 500) else listOf(360, 450, 540)
                    // Size s, m or l picks index 0, 1 or 2; a missing size falls back to m and an
                    // unknown letter to index 0. For example, cambox l gives 540 units, 108 px at
                    // sc 0.2.
                    val cw = scales["sml".indexOf(s.size.firstOrNull() ?: 'm').coerceAtLeast(0)] * sc
                    // A circle is square; a cam box is 8:9, height to width.
                    val ch = if (circle) cw else 8 * cw / 9
                    // Corners ending in l sit 44 units from the left, others 44 from the right.
                    // Those starting with t put the top at 380 units, others put the bottom at
                    // 1640.
                    val cx = if (s.corner.endsWith("l")) 44 * sc else wf - 44 * sc - cw
                    val cy = if (s.corner.startsWith("t")) 380 * sc else 1640 * sc - ch
                    val r = RectF(cx, cy, cx + cw, cy + ch)
                    diagramCam(p, c, sc, r, circle)
                    val ring = Paint(Paint.ANTI_ALIAS_FLAG)
                    ring.style = Paint.Style.STROKE
                    ring.strokeWidth = 12 * sc
                    ring.color = LIME
                    // A lime outline over the cam shape separates it from the game fill below.
                    if (circle) c.drawOval(r, ring) else c.drawRoundRect(r, 36 * sc, 36 * sc, ring)
                }
            }
            return b
        }

        private fun diagramGame(p: Paint, c: Canvas, sc: Float, r: RectF) {
            p.color = 0xFF2B3A12.toInt()
            c.drawRect(r, p)
            p.color = LIME
            p.textSize = 64 * sc
            p.textAlign = Paint.Align.CENTER
            p.typeface = Typeface.DEFAULT_BOLD
            // The GAME label is drawn only when the area is taller than 200 reference units.
            if (r.height() > 200 * sc) c.drawText("GAME", r.centerX(), r.centerY() + 22 * sc, p)
        }

        private fun diagramCam(p: Paint, c: Canvas, sc: Float, r: RectF, circle: Boolean = false) {
            p.color = 0xFF4A1F35.toInt()
            if (circle) c.drawOval(r, p) else c.drawRect(r, p)
            p.color = PINK
            p.textSize = 56 * sc
            p.textAlign = Paint.Align.CENTER
            p.typeface = Typeface.DEFAULT_BOLD
            c.drawText("CAM", r.centerX(), r.centerY() + 20 * sc, p)
        }

        private fun diagramSeam(p: Paint, c: Canvas, sc: Float, w: Int, y: Float) {
            p.color = LIME
            // A band 8 reference units tall, centred on the split line y.
            c.drawRect(0f, y - 4 * sc, w.toFloat(), y + 4 * sc, p)
        }
    }
}
