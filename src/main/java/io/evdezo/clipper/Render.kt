/*
 * Plans how a source video is cropped, stacked and overlaid into a 1080x1920 vertical frame, and
 * builds the ffmpeg filter strings that do it. plan turns a LayoutSpec and normalized 0..1 cam and
 * game regions into a Plan whose baseFilter always ends in the [base] label. compose, thumb and
 * Previews.build all chain onto that label, so every layout branch must produce it. compose then
 * adds captions, a hook card from hookAt and the watermark PNG, and keeps the first encoder that
 * works in a volatile field that later renders share. saveProject stores the Plan next to the raw
 * video so previews and later renders can rebuild it without planning again.
 */
package io.evdezo.clipper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import io.evdezo.clipper.ui.T
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** Layout planning and ffmpeg filter composition for 1080x1920 vertical clips. */
object Render {

    /**
     * captionY is the output pixel row where the caption strip is overlaid. seam is the row where
     * the two stacked parts meet, and hookAt uses it for a middle hook. Layouts without a stack
     * keep 960.
     */
    class Plan(val baseFilter: String, val captionY: Int, val format: String, val seam: Int = 960) {
        /** Split and bigcam: a bottom hook card sits at a fixed low spot instead of above the captions. */
        val lowFree get() = format == "split" || format == "bigcam"
    }

    /** Where the hook card sits: top, middle (on the game/cam seam), bottom (above captions). */
    val HOOK_POS = listOf("Top", "Middle", "Bottom")

    /**
     * FORMATS, NAMES and HINTS are matched by index, so a new format needs an entry in all three.
     * In plan, any string without its own branch falls through to the rounded cam-box code.
     */
    val FORMATS = listOf("split", "circle", "gameplay", "blurfit", "bigcam", "cambox", "camtop")
    // Display names, in FORMATS order.
    val NAMES = listOf("Split", "Circle cam", "Gameplay", "Whole screen", "Big cam", "Cam box", "Cam + game")
    /**
     * Hint text, one per format, in FORMATS order.
     */
    val HINTS = listOf(
        "Game on top, you below. Pick how big the game is.",
        "Game fills the screen, you in a round bubble.",
        "Just the game, cropped to vertical. No cam.",
        "The whole picture in the middle, blurred fill above and below.",
        "You big on top, the game below.",
        "Game fills the screen, you in a rounded box.",
        "You on top, the whole game below.",
    )
    /**
     * plan turns any format that needs a cam into "gameplay" when no cam region is given.
     */
    fun needsCam(format: String) = format !in setOf("gameplay", "blurfit")

    /** Output aspect (w/h) of the game box and of the cam box for a layout; null where the
     *  layout has no such box (or, for blurfit, no cropped one). */
    fun boxAspects(s: LayoutSpec): Pair<Float?, Float?> = when (s.format) {
        "split" -> {
            // This uses the same formula as plan's split branch, so the aspects match the real
            // crops. For example, ratio 0.6 gives a game height of even(1152) = 1152 and a cam
            // height of 768, so the pair is (0.9375, 1.40625).
            val gh = even(1920 * s.ratio.coerceIn(0.4f, 0.75f)); val ch = 1920 - gh
            Pair(1080f / gh, 1080f / ch)
        }
        "bigcam" -> Pair(1080f / 768, 1080f / 1152)
        "camtop" -> Pair(1080f / 608, 1080f / 620)
        "cambox" -> {
            // The first letter of size picks s/m/l. Empty size counts as 'm', and an unknown
            // letter gives -1, which is raised to 0, the small size. For example, "l" gives a
            // width of 540, a height of even(480) = 480, and a cam aspect of 1.125.
            val base = listOf(360, 450, 540)["sml".indexOf(s.size.firstOrNull() ?: 'm').coerceAtLeast(0)]
            // In cambox the game fills the whole 9:16 screen. The cam aspect is the same
            // width/height pair that plan uses for a non-ring box.
            Pair(9f / 16, base.toFloat() / even(base * 8f / 9f))
        }
        "circle" -> Pair(9f / 16, 1f)
        "gameplay" -> Pair(9f / 16, null)
        else -> Pair(null, null)
    }

    /** w/h, or 16:9 if the file can't be read from. */
    fun aspectOf(f: File): Float {
        // Any failure, including a file that can't be opened, goes to the catch and gives 16:9.
        val r = android.media.MediaMetadataRetriever()
        return try {
            r.setDataSource(f.absolutePath)
            var w = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toFloatOrNull() ?: 0f
            var h = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toFloatOrNull() ?: 0f
            val rot = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0
            // With a 90 or 270 rotation the displayed frame is turned, so w and h swap. For
            // example, 1920x1080 with rot 90 gives 1080/1920 = 0.5625. A zero or missing size
            // gives 16:9.
            if (w > 0 && h > 0) { if (rot == 90 || rot == 270) { val t = w; w = h; h = t }; w / h } else 16f / 9f
        } catch (_: Exception) { 16f / 9f } finally { r.release() }
    }

    /** A detected cam box touching the top or bottom frame edge loses 10% of its height on the other side. */
    fun trimAuto(r: android.graphics.RectF): android.graphics.RectF {
        // The result is a copy, so the caller's rect is never changed.
        val out = android.graphics.RectF(r)
        val h = out.height()
        when {
            // The top edge is checked first, so a box touching both edges only loses height at the
            // bottom. For example, a 0.4-high box at the top has its bottom moved up by 0.04.
            r.top <= 0.01f -> out.bottom -= h * 0.10f   // touching the top edge
            r.bottom >= 0.99f -> out.top += h * 0.10f   // touching the bottom edge
        }
        return out
    }

    /**
     * Normalized box of the non-black content in a frame, trimming near-black bars around it.
     * Samples inside [avoid] are ignored. Returns the full frame when nothing sensible is found.
     */
    fun contentBox(b: android.graphics.Bitmap, avoid: android.graphics.RectF?): android.graphics.RectF {
        val none = android.graphics.RectF(0f, 0f, 1f, 1f)
        return try {
        // The frame is sampled on a fixed 160x90 grid whatever the bitmap's size. Column means are
        // built first and row means second, both from the same samples.
        val gw = 160; val gh = 90
        val w = b.width; val h = b.height
        if (w < 32 || h < 32) return none
        val cols = FloatArray(gw); val rows = FloatArray(gh)
        for (gx in 0 until gw) {
            var sum = 0; var cnt = 0
            for (gy in 0 until gh) {
                val l = contentPixel(avoid, b, w, h, (gx + 0.5f) / gw, (gy + 0.5f) / gh)
                if (l >= 0) { sum += l; cnt++ }
            }
            // A column whose samples all lie inside avoid counts as fully lit (1f). Such a column
            // can never be trimmed away as a dark bar.
            cols[gx] = if (cnt == 0) 1f else sum.toFloat() / cnt
        }
        for (gy in 0 until gh) {
            var sum = 0; var cnt = 0
            for (gx in 0 until gw) {
                val l = contentPixel(avoid, b, w, h, (gx + 0.5f) / gw, (gy + 0.5f) / gh)
                if (l >= 0) { sum += l; cnt++ }
            }
            rows[gy] = if (cnt == 0) 1f else sum.toFloat() / cnt
        }
        val thr = 0.06f   // a column/row is content when more than 6% of its samples are lit
        val left = cols.indexOfFirst { it > thr }; val right = cols.indexOfLast { it > thr }
        val top = rows.indexOfFirst { it > thr }; val bottom = rows.indexOfLast { it > thr }
        // A negative index means no column or no row passed the threshold, so the whole frame is
        // dark and the full frame is returned.
        if (left < 0 || top < 0) return none
        // right+1 and bottom+1 take in the whole last lit cell. For example, cols 8..151 lit gives
        // left 0.05 and right 0.95.
        val r = android.graphics.RectF(left / gw.toFloat(), top / gh.toFloat(), (right + 1) / gw.toFloat(), (bottom + 1) / gh.toFloat())
        // Snap edges within 4% of the frame border to the border.
        if (r.left < 0.04f) r.left = 0f
        // For example, right = 0.97 snaps to 1, while 0.95 stays as it is.
        if (r.right > 0.96f) r.right = 1f
        if (r.top < 0.04f) r.top = 0f
        if (r.bottom > 0.96f) r.bottom = 1f
        // Also covers a frame where bars were found on every side but little is left between them.
        if (r.width() < 0.25f || r.height() < 0.25f) return none  // too small: keep the full frame
        r
        } catch (_: Exception) { none }
    }

    /** 1 if the sample at normalized (x,y) is brighter than near-black, else 0; -1 inside [avoid]. */
    private fun contentPixel(avoid: android.graphics.RectF?, bmp: android.graphics.Bitmap, w: Int, h: Int, x: Float, y: Float): Int {
        if (avoid != null && avoid.contains(x, y)) return -1
        // Scaling by w-1 and h-1 keeps the pixel index inside the bitmap even at x or y = 1.
        val c = bmp.getPixel((x * (w - 1)).toInt(), (y * (h - 1)).toInt())
        // The luma is weighted 3:6:1 over 10. A result at or below 28 out of 255 counts as black
        // bar.
        return if ((android.graphics.Color.red(c) * 3 + android.graphics.Color.green(c) * 6 + android.graphics.Color.blue(c)) / 10 <= 28) 0 else 1
    }

    /**
     * Locale.US forces a '.' decimal separator, which the ffmpeg filter strings need.
     */
    private fun Float.f4() = String.format(Locale.US, "%.4f", this)
    /**
     * Rounds to the nearest even number: 481 → 240.5 → 241 → 482, and 1152.4 → 576.2 → 576 → 1152.
     */
    private fun even(v: Float) = Math.round(v / 2f) * 2

    /** Largest out-aspect box inside region, dodging taboo rect; cx/cy = framing focus. */
    fun fit(reg: RectF, avoid: RectF?, aspect: Float, scale: Float,
            cx: Float = reg.centerX(), cy: Float = reg.centerY()): RectF {
        // When avoid overlaps the region, four candidate strips are tried: left of, right of,
        // above and below avoid. Strips under 0.08 wide or high are dropped. If none remain, the
        // whole region is used and the overlap is accepted.
        val parts = if (avoid != null && RectF.intersects(reg, avoid)) {
            listOf(
                RectF(reg.left, reg.top, minOf(reg.right, avoid.left), reg.bottom),
                RectF(maxOf(reg.left, avoid.right), reg.top, reg.right, reg.bottom),
                RectF(reg.left, reg.top, reg.right, minOf(reg.bottom, avoid.top)),
                RectF(reg.left, maxOf(reg.top, avoid.bottom), reg.right, reg.bottom),
            ).filter { it.width() > .08f && it.height() > .08f }.ifEmpty { listOf(reg) }
        } else listOf(reg)
        // Each strip starts full height with a normalized width of h*aspect/scale, and shrinks to
        // the strip's width if that is too wide. For example, h 1, aspect 0.5625 and scale 1.7778
        // give w 0.3164. The box is centred on (cx, cy) and clamped inside the strip. The largest
        // area wins; area is weighted by 1000, so distance from cx only settles near-equal areas.
        return parts.map { p ->
            var h = p.height(); var w = h * aspect / scale
            if (w > p.width()) { w = p.width(); h = w * scale / aspect }
            val x = max(p.left, min(cx - w / 2, p.right - w))
            val y = max(p.top, min(cy - h / 2, p.bottom - h))
            RectF(x, y, x + w, y + h)
        }.maxBy { it.width() * it.height() * 1000f - abs(it.centerX() - cx) }
    }

    /**
     * Crop width and height are rounded down to even source pixels, with the offset as a fraction
     * of iw/ih. The crop is then scaled to w x h, and setsar=1 marks the pixels square.
     */
    private fun crop(r: RectF, w: Int, h: Int) =
        "crop=w='trunc(iw*${r.width().f4()}/2)*2':h='trunc(ih*${r.height().f4()}/2)*2'" +
        ":x='iw*${r.left.f4()}':y='ih*${r.top.f4()}',scale=$w:$h,setsar=1"

    /** A PNG looped forever at 30 fps as the labelled filter input. */
    private fun still(f: File, label: String) =
        "movie=${f.absolutePath},loop=loop=-1:size=1,setpts=N/30/TB[$label]"

    /** Plan the filter graph for a layout. cam/game are normalized source regions (null = none);
     *  a layout that needs a cam falls back to gameplay without one. camTop stacks the cam above
     *  the game in split; exact drops the margin kept clear around the cam when framing the game. */
    fun plan(spec: LayoutSpec, cam: RectF?, game: RectF?, faceX: Float, scale: Float,
             assets: File, camTop: Boolean = false, exact: Boolean = false): Plan {
        // A null game region means the whole source frame is used for the game.
        val g = game ?: RectF(0f, 0f, 1f, 1f)
        // The taboo rect pads the cam by 3% of width and 2% of height. fit then keeps the game
        // crop off the cam area in the source.
        val taboo = if (exact || cam == null) null else
            RectF(cam.left - .03f, cam.top - .02f, cam.right + .03f, cam.bottom + .02f)
        val fmt = if (cam == null && needsCam(spec.format)) "gameplay" else spec.format
        // assets must exist before shape writes mask and ring PNGs into it.
        assets.mkdirs()
        when (fmt) {
            "gameplay" -> {
                // The framing column is faceX only when neither region is known. Otherwise it is
                // the game region's centre.
                val f0 = fit(g, taboo, 9f / 16, scale, if (cam == null && game == null) faceX else g.centerX())
                return Plan("[0:v]fps=30,${crop(f0, 1080, 1920)}[base]", 1150, fmt, 960)
            }
            "bigcam" -> {
                // The cam takes the top 1152 rows and the game the 768 below, stacked in that
                // order by [c][g].
                val ch = 1152; val gh = 1920 - ch
                val camC = crop(camFit(cam!!, scale, 1080f / ch), 1080, ch)
                val fG = fit(g, taboo, 1080f / gh, scale)
                val gameC = crop(fG, 1080, gh)
                // An 8-pixel bar is centred on the seam (y = ch-4 to ch+4). Captions go 150 rows
                // above the seam, at 1002.
                val br = "drawbox=x=0:y=${ch - 4}:w=1080:h=8:color=0xC6FF3D@1:t=fill"
                return Plan("[0:v]fps=30,split=2[a][b];[b]$camC[c];[a]$gameC[g];[c][g]vstack=inputs=2,$br[base]", ch - 150, fmt, ch)
            }
            "camtop" -> {
                // Cam box at y=280, full-width game strip at y=900, over a blurred copy of the frame.
                val camH = 620; val gh = 608
                // Background blur done cheaply: shrink to 144x256, blur and darken, then scale
                // back to 1080x1920.
                val bg = "scale=144:256:force_original_aspect_ratio=increase:flags=fast_bilinear,crop=144:256,boxblur=6:2,eq=brightness=-0.18,scale=1080:1920:flags=fast_bilinear,setsar=1"
                val camC = crop(camFit(cam!!, scale, 1080f / camH), 1080, camH)
                val fB = fit(g, taboo, 1080f / gh, scale)
                val gameC = crop(fB, 1080, gh)
                val br = "drawbox=x=0:y=${900 - 4}:w=1080:h=8:color=0xC6FF3D@1:t=fill"
                // The cam spans 280..900 and the game strip 900..1508 over the blurred background.
                // Captions sit at 1520, just below the strip, and the seam is 900.
                return Plan("[0:v]fps=30,split=3[a][b][d];[d]$bg[bg];[b]$camC[c];[a]$gameC[g];[bg][c]overlay=0:280[t];[t][g]overlay=0:900,$br[base]", 1520, fmt, 900)
            }
            "blurfit" -> {
                // The picture height is 1080/scale rounded to even. For example, scale 1.7778
                // gives 607.5 → 608, capped at 1920.
                val ph = even(1080 / scale).coerceAtMost(1920)
                val bg = ";[a]scale=144:256:force_original_aspect_ratio=increase:flags=fast_bilinear," +
                        "crop=144:256,boxblur=6:2,eq=brightness=-0.18,scale=1080:1920:flags=fast_bilinear," +
                        "setsar=1[bg];[b]scale=1080:$ph,setsar=1[fg];[bg][fg]overlay=0:(H-h)/2"
                // Captions go just under the centred picture. With ph 608 that is 970+304 = 1274,
                // capped at 1600.
                return Plan("[0:v]fps=30,split=2[a][b]$bg[base]", (970 + ph / 2).coerceAtMost(1600), fmt, 960)
            }
            "split" -> {
                // Same ratio clamp and rounding as boxAspects, so the 0.4..0.75 game share is
                // always an even height.
                val gh = even(1920 * spec.ratio.coerceIn(0.4f, 0.75f))
                val ch = 1920 - gh
                val fG = fit(g, taboo, 1080f / gh, scale)
                val camC = crop(camFit(cam!!, scale, 1080f / ch), 1080, ch)
                val gameC = crop(fG, 1080, gh)
                // The divider and the seam follow the stack order: the cam height when the cam is
                // on top, else the game height.
                val br = "drawbox=x=0:y=${(if (camTop) ch else gh) - 4}:w=1080:h=8:color=0xC6FF3D@1:t=fill"
                val stack = if (camTop) "[c][g]" else "[g][c]"
                // For example, ratio 0.6 with the game on top gives a seam at 1152 and captions at
                // 1002.
                return Plan("[0:v]fps=30,split=2[a][b];[a]$gameC[g];[b]$camC[c];$stack" +
                    "vstack=inputs=2,$br[base]", (if (camTop) ch else gh) - 150, fmt, if (camTop) ch else gh)
            }
            else -> {}
        }
        // circle / cambox: the cam in a masked, outlined box over the full-screen game
        val ring = fmt == "circle"
        // Same size index rule as boxAspects: an unknown letter gives small, empty gives medium.
        val sIdx = "sml".indexOf(spec.size.firstOrNull() ?: 'm').coerceAtLeast(0)
        // Circle diameters are 300/400/500. Cam-box widths are 360/450/540.
        val x = if (ring) intArrayOf(300, 400, 500)[sIdx] else intArrayOf(360, 450, 540)[sIdx]
        // A box is 8/9 as high as it is wide; a circle is as high as it is wide. pad is the
        // outline ring's thickness.
        val y = if (ring) x else even(x * 8f / 9f); val pad = if (ring) 8 else 7
        // A corner ending in "l" puts the box 44 px from the left. Otherwise its right edge sits
        // at 1036.
        val bx = if (spec.corner.endsWith("l")) 44 else 1036 - x
        // A corner starting with "t" puts the box at y 380. Otherwise its bottom sits at 1640. For
        // example, a medium cam box at "br" is 450x400 at (586, 1240).
        val by = if (spec.corner.startsWith("t")) 380 else 1640 - y
        val mask = shape(assets, ring, x, y, 0, true)
        // The ring image is 2*pad larger each way and is overlaid at (bx-pad, by-pad), so it
        // surrounds the masked cam.
        val ringPng = shape(assets, ring, x + 2 * pad, y + 2 * pad, pad, false)
        val camC = crop(camFit(cam!!, scale, x.toFloat() / y), x, y)
        // With a top corner captions stay at 1150. With a bottom corner they move above the box
        // when needed: by 1240 gives min(1150, 1010) = 1010.
        val cy = if (spec.corner.startsWith("t")) 1150 else min(1150, by - 230)
        // The mask still becomes the cam's alpha through alphamerge. shortest=1 ends each overlay
        // when the game stream ends, because the looped stills never end. The final format drops
        // alpha again.
        val chain = "[0:v]fps=30,split=2[a][b];[a]${crop(fit(g, taboo, 0.5625f, scale), 1080, 1920)}[g];" +
            "[b]$camC,format=yuva420p[c0];${still(mask, "m0")};[m0]format=gray[m];[c0][m]alphamerge[c];" +
            "${still(ringPng, "r")};" +
            "[g][c]overlay=$bx:$by:shortest=1[g2];[g2][r]overlay=${bx - pad}:${by - pad}:shortest=1," +
            "format=yuv420p[base]"
        return Plan(chain, cy, fmt, 960)
    }

    /** Fits the aspect inside the cam box, framed on its centre column, 45% down from its top. */
    private fun camFit(cam: RectF, scale: Float, aspect: Float) =
        fit(cam, null, aspect, scale, cam.centerX(), cam.top + cam.height() * 0.45f)

    /** circle=true → ellipse, else rounded box; mask = white shape on black, else an outline ring.
     *  Cached in dir by shape and size. */
    private fun shape(dir: File, circle: Boolean, w: Int, h: Int, pad: Int, mask: Boolean): File {
        // The cache name records shape, kind and size but not pad. An existing file with that name
        // is returned as is and never redrawn.
        val f = File(dir, "${if (circle) "circle" else "rbox"}_${if (mask) "mask" else "ring"}_${w}x$h.png")
        if (f.exists()) return f
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // A mask is a white shape on opaque black. A ring is only a stroke on a transparent
        // bitmap.
        if (mask) { c.drawColor(0xFF000000.toInt()); p.color = 0xFFFFFFFF.toInt() }
        else { p.color = T.main; p.style = Paint.Style.STROKE; p.strokeWidth = 2f * pad }
        // With stroke width 2*pad centred on an inset of pad, the ring runs from the bitmap edge
        // to 2*pad inside it. Placed at bx-pad, it therefore overlaps the cam by pad.
        val r = RectF(pad.toFloat(), pad.toFloat(), (w - pad).toFloat(), (h - pad).toFloat())
        // Rounded boxes use a fixed 36 px corner radius.
        if (circle) c.drawOval(r, p) else c.drawRoundRect(r, 36f, 36f, p)
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /**
     * x and y are the card's top-left corner in the output frame. capY is null when captions need
     * not move.
     */
    class HookAt(val bmp: Bitmap, val x: Int, val y: Int, val capY: Int?)

    /** PNG card: word-wrapped caps, dark on white, rounded, at most 1040 px wide. */
    fun hookBitmap(text: String, font: Int = Captions.font): Bitmap {
        /**
         * k scales both the text size and the line height to the chosen caption font.
         */
        val k = Captions.sizeK(font)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF0C0C10.toInt(); textSize = 60f * k; typeface = Captions.face(font); textAlign = Paint.Align.CENTER }
        val words = text.trim().uppercase().split(Regex("\\s+"))
        val lines = mutableListOf<String>(); var cur = ""
        for (w in words) {
            val t = if (cur.isEmpty()) w else "$cur $w"
            // Wrapping is greedy at 900 px. A word that alone is wider still starts its own line,
            // because cur is empty then.
            if (p.measureText(t) > 900f && cur.isNotEmpty()) { lines.add(cur); cur = w } else cur = t
        }
        if (cur.isNotEmpty()) lines.add(cur)
        /**
         * The card height is 44 plus 76*k per line. For example, k 1 with two lines gives 196.
         */
        val lh = 76 * k; val pad = 22; val h = (pad * 2 + lines.size * lh).toInt()
        val w0 = lines.maxOf { p.measureText(it) }
        /**
         * The card is 35 px wider than the widest line on each side, capped at 1040.
         */
        val wCard = (w0 + 70).coerceAtMost(1040f).toInt()
        val bmp = Bitmap.createBitmap(wCard, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawRoundRect(RectF(0f, 0f, wCard.toFloat(), h.toFloat()), 26f, 26f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() })
        /**
         * Each line's vertical centre is placed at the middle of its lh slot. The ascent/descent
         * term moves the baseline so the glyphs, not the baseline, are centred.
         */
        val fm = p.fontMetrics; val base0 = pad + lh / 2f - (fm.ascent + fm.descent) / 2f
        /**
         * With CENTER alignment, x is the card's middle.
         */
        lines.forEachIndexed { i, ln -> c.drawText(ln, wCard / 2f, base0 + i * lh, p) }
        return bmp
    }

    /** Hook card position for pos (0 top, 1 middle, 2 bottom), plus the caption y to use while
     *  the card shows when the captions would otherwise run into it (null = no change). */
    fun hookAt(text: String, font: Int, pos: Int, captionY: Int, seam: Int, lowFree: Boolean): HookAt {
        val bmp = hookBitmap(text, font); val h = bmp.height
        // For example, pos 2 with captionY 1150 and h 196 gives 1034, so the card ends 80 px below
        // the caption row.
        val y = when (pos) {
            1 -> seam - h / 2                                    // centred on the seam
            2 -> if (lowFree) 1560 - h / 2                       // split/bigcam: fixed low spot
                 else captionY + 80 - h                          // else: bottom edge just above the captions
            else -> 150 - h / 2                                  // top: centred 150 px from the top
        }.coerceIn(40, 1700 - h)
        // Captions reaching into the card move below it if that fits, else above it.
        val capY = if (captionY + 210 >= y - 6 && captionY + 90 <= y + h + 6) {
            if (y + h + 128 <= 1720) y + h - 82 else y - 218
        } else null
        // x centres the card on the 1080-wide frame.
        return HookAt(bmp, 540 - bmp.width / 2, y, capY)
    }

    /** Draw the watermark pill onto [c] starting at (x,y); returns the pill width.
     *  The text uses the heading face when the bundled font loads, else the default bold face. */
    fun drawWatermark(ctx: android.content.Context, c: Canvas, x: Float, y: Float): Float {
        // The resource lookup only tests whether the bundled font loads. The typeface itself comes
        // from T.heading.
        val heading = try { ctx.resources.getFont(io.evdezo.clipper.R.font.space_grotesk) } catch (_: Exception) { null }
        // h is the pill height and must match the 84 px bitmap in watermarkPng. logo is the
        // 26-unit logo width at the 46/38 scale.
        val pad = 22f; val logo = 26f * 46f / 38f; val g = 16f; val h = 84f
        val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 42f
            typeface = if (heading != null) T.heading(ctx) else android.graphics.Typeface.DEFAULT_BOLD }
        // Width is left pad, logo, gap, text, and 28 px on the right.
        val wPx = pad + logo + g + fp.measureText("clutchclip") + 28
        // A corner radius of h/2 gives fully round ends.
        c.drawRoundRect(RectF(x, y, x + wPx, y + h), h / 2, h / 2,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB80E0F11.toInt() })
        // logo: four corner brackets and a play triangle, scaled from a 38 px design
        val s = 46f / 38; val lx = x + pad - 37 * s; val ly = y + 38f / 2 - 31 * s
        // Draws an open polyline from x,y pairs in the 38-unit design space, scaled by s and
        // shifted by lx, ly. It needs at least one pair.
        fun strk(vararg pairs: Float) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 5f * s
                strokeCap = Paint.Cap.SQUARE; color = T.main }
            val path = android.graphics.Path().apply {
                moveTo(lx + pairs[0] * s, ly + pairs[1] * s)
                for (i in 2 until pairs.size step 2) lineTo(lx + pairs[i] * s, ly + pairs[i + 1] * s) }
            c.drawPath(path, p) }
        strk(37f,41f, 37f,31f, 47f,31f); strk(53f,31f, 63f,31f, 63f,41f)  // top corners
        strk(63f,59f, 63f,69f, 53f,69f); strk(47f,69f, 37f,69f, 37f,59f)  // bottom corners
        // A filled triangle, drawn in the same accent colour as the brackets.
        val play = android.graphics.Path().apply { moveTo(lx+45f*s, ly+42f*s); lineTo(lx+58f*s, ly+50f*s); lineTo(lx+45f*s, ly+58f*s); close() }
        c.drawPath(play, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.main })

        // The baseline sits 15 px below the pill's middle.
        val tx = x + pad + logo + g; val ty = y + h / 2f + 15
        c.drawText("clutch", tx, ty, fp)
        fp.color = T.main
        // The second part starts where the first part's measured width ends, and is drawn in the
        // accent colour.
        c.drawText("clip", tx + fp.measureText("clutch"), ty, fp)
        return wPx
    }

    /** The watermark pill as a PNG sized to fit it, cached in filesDir. */
    fun watermarkPng(ctx: android.content.Context): File {
        // Cached by a fixed name, so an existing file is reused and never redrawn.
        val out = File(ctx.filesDir, "watermark_cc3.png")
        if (out.exists()) return out
        // The first call draws off-canvas on a 1x1 bitmap only to get the width. The +1 covers the
        // fractional part.
        val wPx = drawWatermark(ctx, Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), -2000f, -2000f).toInt() + 1
        val b = Bitmap.createBitmap(wPx, 84, Bitmap.Config.ARGB_8888)
        drawWatermark(ctx, Canvas(b), 0f, 0f)
        FileOutputStream(out).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /**
     * Written once by the first successful compose and read by later calls, possibly from other
     * threads.
     */
    @Volatile
    private var encoder: List<String>? = null

    /** Composite captions, hook card and watermark over the base filter. Encoders are tried in
     *  order until one works; the first that works is kept for later renders. */
    fun compose(ctx: android.content.Context, raw: File, baseFilter: String, captions: File?, captionY: Int,
                hook: String, watermark: Boolean, out: File, tmp: File, ffmpeg: (Array<String>) -> Unit,
                log: (String) -> Unit = {}, hookPos: Int = 0, font: Int = 0, seam: Int = 960,
                lowFree: Boolean = false): File {
        // Input 0 is the raw clip. n is the index the next added input will get.
        val inputs = mutableListOf("-i", raw.absolutePath)
        val fc = StringBuilder(baseFilter); var prev = "base"; var n = 1
        // A blank hook adds no card, and captions then never move.
        val hk = if (hook.isBlank()) null else hookAt(hook, font, hookPos, captionY, seam, lowFree)
        if (captions != null) {
            // The captions file is read through the concat demuxer. -safe 0 allows any path in its
            // list.
            inputs += listOf("-f", "concat", "-safe", "0", "-i", captions.absolutePath)
            // While the card shows (first 3 s) captions use the card's capY, if it has one.
            val cy = hk?.capY?.let { "'if(lt(t,3),$it,$captionY)'" } ?: "$captionY"
            // eof_action=pass keeps showing the video underneath once the caption stream ends.
            fc.append(";[$prev][${n++}:v]overlay=0:$cy:eof_action=pass[k]"); prev = "k"
        }
        if (hk != null) {
            // The card PNG is written into tmp under the output's name, so concurrent renders to
            // different outputs don't clash.
            val card = File(tmp, out.nameWithoutExtension + ".hook.png")
            FileOutputStream(card).use { hk.bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            inputs += listOf("-loop", "1", "-i", card.absolutePath)
            // The card is a looped still, shown only while t < 3 s. This matches the 3-second
            // caption shift above.
            fc.append(";[$prev][${n++}:v]overlay=${hk.x}:${hk.y}:enable='lt(t,3)':shortest=1[h]"); prev = "h"
        }
        if (watermark) { inputs += listOf("-loop", "1", "-i", watermarkPng(ctx).absolutePath)
            // The watermark always sits at (36, 250).
            fc.append(";[$prev][${n++}:v]overlay=36:250:shortest=1[w]"); prev = "w" }
        // A null filter relabels the last stage to [v], so the -map stays the same whatever was
        // added.
        fc.append(";[$prev]null[v]")
        // The trailing ? makes audio optional, so silent clips still render.
        val filterArgs = inputs + listOf("-filter_complex", fc.toString(), "-map", "[v]", "-map", "0:a?")
        // The looped image inputs never end: shortest=1 on their overlays ends the video with the
        // clip, and -shortest the audio with it.
        val tail = arrayOf("-c:a", "aac", "-b:a", "160k", "-shortest", "-movflags", "+faststart", out.absolutePath)
        // Once an encoder is cached, only it is tried.
        val encs = encoder?.let { listOf(it) } ?: listOf(
            listOf("-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast", "-crf", "21", "-threads", "0"),
            listOf("-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-q:v", "3"))
        var err: Exception? = null
        for (enc in encs) {
            try {
                ffmpeg((filterArgs + enc + tail).toTypedArray())
                // Only the first success is cached. The log shows the codec name that follows
                // -c:v.
                if (encoder == null) { encoder = enc; log("  encoder: ${enc[enc.indexOf("-c:v") + 1]}") }
                err = null
            } catch (e: Exception) {
                // Only while no encoder is known yet, and not after a cancel, try the next one.
                if (encoder == null && e.message != "cancelled") {
                    log("  ${enc[enc.indexOf("-c:v") + 1]} not usable: ${e.message.orEmpty().takeLast(300)}")
                    err = e
                    continue
                }
                // After a cancel, or with an encoder already cached, the error is kept and the
                // loop stops without trying another.
                err = e
            }
            // Reached after a success or after a final failure.
            break
        }
        err?.let { throw it }
        return out
    }

    /** One 216x384 frame of the layout, rendered from a still image. */
    fun thumb(frame: File, baseFilter: String, out: File, ffmpeg: (Array<String>) -> Unit) {
        // The still is looped for 0.2 s, run through the layout, and scaled to one fifth
        // (216x384). Only one frame is written.
        ffmpeg(arrayOf("-loop", "1", "-t", "0.2", "-i", frame.absolutePath, "-filter_complex",
            "$baseFilter;[base]scale=216:384[v]", "-map", "[v]", "-frames:v", "1", out.absolutePath))
    }

    // ── project files ─────────────────────

    /** Downscaled (540x960) preview renders of saved projects, written next to their raw video. */
    object Previews {
        fun file(dir: File) = File(dir, "preview.mp4")

        /**
         * A preview counts only if it is non-empty and no older than the raw video, so a replaced
         * raw forces a rebuild.
         */
        fun ready(dir: File, raw: File): Boolean {
            val f = file(dir)
            return f.exists() && f.length() > 0 && f.lastModified() >= raw.lastModified()
        }

        /** Dirs with a preview build in progress; a second build for the same dir is refused. */
        private val running = java.util.Collections.synchronizedSet(HashSet<String>())
        fun isRunning(dir: File) = running.contains(dir.absolutePath)

        fun build(ctx: android.content.Context, dir: File, raw: File, baseFilter: String,
                  nice: Boolean, onTime: ((Double) -> Unit)? = null): Boolean {
            // Set.add returns false when the dir is already in the set, so a parallel build
            // returns false at once.
            if (!running.add(dir.absolutePath)) return false
            try {
            // Checked after taking the dir's slot, so a preview finished by an earlier build is
            // not redone.
            if (ready(dir, raw)) return true
            val tmp = File(dir, "preview.tmp.mp4")
            // Half the output size. format=yuv420p keeps both encoders' input the same.
            val filters = "$baseFilter;[base]scale=540:960:flags=fast_bilinear,format=yuv420p[pv]"
            // libx264 first, mpeg4 as fallback; -g 15 puts a keyframe every 15 frames.
            var err: Exception? = null
            for (enc in listOf(arrayOf("-c:v", "libx264", "-preset", "ultrafast", "-tune", "fastdecode", "-crf", "28", "-g", "15"),
                               arrayOf("-c:v", "mpeg4", "-q:v", "6", "-g", "15"))) {
                try {
                    val a = arrayOf("-i", raw.absolutePath, "-filter_complex", filters,
                        "-map", "[pv]", "-map", "0:a?") + enc +
                        arrayOf("-c:a", "aac", "-b:a", "96k", "-movflags", "+faststart",
                                "-progress", "pipe:1", "-nostats", tmp.absolutePath)
                    // break ends the encoder loop after the first success.
                    run(ctx, nice, onTime, *a); err = null; break
                } catch (e: Exception) { err = e }
            }
            // A failed run leaves no partial temp file behind.
            err?.let { tmp.delete(); throw it }
            // Encoding goes to a temp name and is renamed at the end, so ready never sees a
            // half-written preview.
            tmp.renameTo(file(dir))
            return true
            } finally { running.remove(dir.absolutePath) }
        }

        /** Builds missing previews for the given project dirs one after another on a
         *  minimum-priority background thread, under nice. */
        fun warm(ctx: android.content.Context, dirs: List<File>) {
            // An empty list starts no thread.
            if (dirs.isEmpty()) return
            Thread {
                for (d in dirs) try {
                    // The raw and baseFilter keys are the ones saveProject writes. The catch skips
                    // a broken project without stopping the rest.
                    val meta = JSONObject(File(d, "project.json").readText())
                    build(ctx, d, File(d, meta.optString("raw", "raw.mp4")), meta.getString("baseFilter"), nice = true)
                } catch (_: Exception) {}
            }.apply { priority = Thread.MIN_PRIORITY }.start()
        }

        /** Runs the bundled ffmpeg binary (under nice when asked and available), passing
         *  -progress out_time to onTime in seconds; throws with the output's tail on failure. */
        internal fun run(ctx: android.content.Context, nice: Boolean, onTime: ((Double) -> Unit)?, vararg args: String) {
            // The shared libraries ffmpeg needs are loaded from packages under noBackupFilesDir,
            // through LD_LIBRARY_PATH below.
            val pkg = File(ctx.noBackupFilesDir, "youtubedl-android/packages")
            val bin = File(ctx.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath
            // When asked for, and only if the system nice binary exists, the run gets niceness 10.
            val cmd = (if (nice && File("/system/bin/nice").exists()) listOf("/system/bin/nice", "-n", "10") else emptyList()) +
                listOf(bin, "-hide_banner", "-y") + args
            // stderr is merged into stdout, so progress lines and the log come through one stream.
            val pb = ProcessBuilder(cmd).redirectErrorStream(true)
            pb.environment()["LD_LIBRARY_PATH"] = "${pkg}/ffmpeg/usr/lib:${pkg}/python/usr/lib"
            val proc = pb.start()
            val tail = ArrayDeque<String>()  // last output lines, for the error message
            // The output is read to its end before waitFor, so the process is not left blocked on
            // a full pipe.
            proc.inputStream.bufferedReader().forEachLine { line ->
                when {
                    // out_time_us is in microseconds: 2500000 becomes 2.5 s.
                    line.startsWith("out_time_us=") -> line.substringAfter('=').toLongOrNull()?.let { onTime?.invoke(it / 1_000_000.0) }
                    else -> { tail.addLast(line); if (tail.size > 12) tail.removeFirst() }
                }
            }
            val exit = proc.waitFor()
            // The message holds the exit code and at most the last 400 characters of the kept
            // lines.
            if (exit != 0) throw Exception("video processing failed ($exit): ${tail.joinToString("\n").takeLast(400)}")
        }
    }

    /** Saves a clip's project into dir: raw.mp4 plus project.json with everything needed to
     *  render it again (layout, filter, captions, hook, watermark). Prunes old projects after. */
    fun saveProject(ctx: android.content.Context, dir: File, clipId: String, output: String, raw: File,
                    duration: Double, spec: LayoutSpec, plan: Plan, captionStyle: Int,
                    words: List<Captions.W>, hook: String, watermark: Boolean,
                    hookPos: Int = 0, font: Int = 0) {
        dir.mkdirs()
        // Move raw into the project; when renameTo fails, copy and delete instead.
        val rawTarget = File(dir, "raw.mp4")
        // renameTo can fail, for example across file systems. The copy-then-delete path covers
        // that.
        if (!raw.renameTo(rawTarget)) { raw.copyTo(rawTarget, overwrite = true); raw.delete() }
        // Each word keeps its text and its s and e values under short keys.
        val wordsArr = JSONArray().apply { for (w in words) put(JSONObject().put("w", w.w).put("s", w.s).put("e", w.e)) }
        // The layout is stored with plan.format, which is "gameplay" when plan replaced a cam
        // layout for lack of a cam. hookLow stores the plan's lowFree flag.
        val meta = JSONObject().put("v", 1).put("clipId", clipId).put("output", output).put("raw", "raw.mp4")
            .put("duration", duration).put("layout", spec.copy(format = plan.format).json())
            .put("baseFilter", plan.baseFilter).put("captionY", plan.captionY).put("captionStyle", captionStyle)
            .put("words", wordsArr).put("hook", hook).put("watermark", watermark)
            .put("hookPos", hookPos).put("font", font).put("seam", plan.seam).put("hookLow", plan.lowFree)
        File(dir, "project.json").writeText(meta.toString(2))
        // Runs after the new project is written. Being the newest, it survives this pruning.
        cleanProjects(ctx)
    }

    fun projectsDir(ctx: android.content.Context) = File(ctx.filesDir, "projects")

    /** Keeps only the 10 newest project dirs, and none older than 24 hours. */
    fun cleanProjects(ctx: android.content.Context) {
        val older = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // Dirs are sorted newest first. Any at index 10 or beyond, or modified before the 24-hour
        // cutoff, are deleted. Plain files in projects are left alone.
        projectsDir(ctx).listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.lastModified() }?.forEachIndexed { i, d ->
                if (i >= 10 || d.lastModified() < older) d.deleteRecursively()
            }
    }
}
