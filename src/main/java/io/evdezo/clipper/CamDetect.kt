package io.evdezo.clipper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

/**
 * Facecam locator: frames come from ffmpeg through the caller's `grab`,
 * faces from OpenCV's YuNet detector. Detections that stay in the same
 * place across the sampled frames are clustered into spots, and a steady,
 * small face near an edge of the frame is taken as the facecam.
 *
 * Convention: rects are fractions of the source frame.
 */
object CamDetect {

    data class Result(
        /** Facecam area as fractions of the source frame, or null if none was found. */
        val cam: RectF?,
        /** Face axis as 0..1 of source width. */
        val faceX: Float,
        /** A steady face taller than 30% of the frame was found and no edge cam. */
        val big: Boolean,
        /** How many sampled frames the face appeared in. */
        val hits: Int,
        /** How many frames were sampled. */
        val frames: Int,
        /** One-line reason string. */
        val note: String = "",
    )

    /**
     * Samples up to [samples] frames of [video] into [work], runs face
     * detection on them and looks for a steady face near an edge of the
     * frame. [grab] runs ffmpeg with the given arguments.
     */
    fun detect(
        video: File,
        work: File,
        grab: (Array<String>) -> Unit,
        samples: Int = 8,
    ): Result {
        lastErr = ""
        /**
         * Clears frames left over from an earlier call so they aren't counted again.
         */
        val dir = File(work, "camframes").apply {
            deleteRecursively()
            mkdirs()
        }
        // Clip length in seconds, used to spread the fallback samples over the clip.
        val mmr = MediaMetadataRetriever()
        val dur = try {
            mmr.setDataSource(video.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.div(1000.0)
        } catch (e: Exception) {
            null
        } finally {
            mmr.release()
        } ?: 15.0
        // Fast mode decodes only keyframes.
        try {
            if (fast) grab(arrayOf(
                "-skip_frame", "nokey", "-i", video.absolutePath, "-an", "-vf",
                "scale='min(1280,iw)':'min(1280,ih)':force_original_aspect_ratio=decrease:force_divisible_by=2",
                "-fps_mode", "passthrough", "-frames:v", samples.toString(), "-q:v", "3",
                File(dir, "f%02d.jpg").absolutePath,
            ))
        } catch (e: Exception) {
            lastErr = "keyframes: ${e.message?.take(60)}"
        }
        val hits = mutableListOf<Pair<FaceBox, Int>>()
        /**
         * Locale.US keeps a dot as the decimal separator in the ffmpeg filter. Clips over 15 s are
         * sampled within their first 15 s, for example 8 frames at fps 8/15.00.
         */
        val evenFps = String.format(Locale.US, "%.2f", dur.coerceIn(2.0, 15.0))
        // Too few keyframes: grab evenly spaced frames instead.
        if ((dir.listFiles()?.size ?: 0) < 4) {
            try {
                // Clears the keyframes so the two grabs never mix frames.
                dir.listFiles()?.forEach { it.delete() }
                grab(arrayOf(
                    "-i", video.absolutePath, "-an", "-vf",
                    "fps=$samples/$evenFps,scale='min(1280,iw)':'min(1280,ih)':force_original_aspect_ratio=decrease:force_divisible_by=2",
                    "-frames:v", samples.toString(), "-q:v", "3",
                    File(dir, "f%02d.jpg").absolutePath,
                ))
            } catch (e: Exception) {
                lastErr = "frame grab: ${e.message?.take(80)}"
            }
        }
        var fw = 0
        var fh = 0
        var frameIdx = 0
        (dir.listFiles() ?: emptyArray()).sortedBy { it.name }.forEach sampleLoop@{ file ->
            val frame = BitmapFactory.decodeFile(file.absolutePath)?.let { b ->
                if (b.config != Bitmap.Config.ARGB_8888) b.copy(Bitmap.Config.ARGB_8888, false) else b
            } ?: return@sampleLoop
            // fw and fh come from the last decoded frame. A value of 0 means no frame decoded.
            fw = frame.width
            fh = frame.height
            val whole = runCatching { faces(frame) }
                .onFailure { lastErr = it.message ?: it.javaClass.simpleName }.getOrDefault(emptyList())
            whole.forEach { hits.add(it to frameIdx) }
            // No face in the whole frame: retry on the four corner areas.
            if (whole.isEmpty()) {
            // The right and bottom crops start at .55 and .5, so with widths of .45 and heights of
            // .5 they reach the far edges.
            for ((ox, oy) in listOf(0f to 0f, .55f to 0f, 0f to .5f, .55f to .5f)) {
                val cw = (fw * .45f).toInt()
                val ch = (fh * .5f).toInt()
                val crop = Bitmap.createBitmap(frame, (fw * ox).toInt(),
                    (fh * oy).toInt(), cw, ch)
                // Upscale the crop so small faces reach a detectable size.
                val up = Bitmap.createScaledBitmap(crop, (cw * 2.5f).toInt(),
                    (ch * 2.5f).toInt(), true)
                val cropFaces = runCatching { faces(up) }
                    .onFailure { lastErr = it.message ?: "" }.getOrDefault(emptyList())
                for (f in cropFaces)
                    // Crop detections are fractions of the upscaled crop, which match fractions of
                    // the crop, so scale by the crop size and add the offset. For example, a face
                    // centred at x .5 in the crop at ox .55 maps to .5 * .45 + .55 = .775.
                    hits.add(FaceBox(RectF(f.rect.left * .45f + ox,
                        f.rect.top * .5f + oy,
                        f.rect.right * .45f + ox, f.rect.bottom * .5f + oy),
                        f.score) to frameIdx)
            }
            }
            // Counts only frames that decoded, so minHits is based on those.
            frameIdx++
        }
        dir.deleteRecursively()
        if (hits.isEmpty() || fw == 0)
            return Result(null, .5f, false, 0, frameIdx,
                "frames $frameIdx at ${fw}x$fh, faces 0${if (lastErr.isNotEmpty()) ", error: $lastErr" else ""}")
        // Spots: detections in the same place are clustered and their medians taken.
        fun near(a: RectF, b: RectF) =
            abs(a.centerX() - b.centerX()) < .05f && abs(a.centerY() - b.centerY()) < .07f
        /**
         * For an even count this takes the upper middle value, so [1, 2, 3, 4] gives 3.
         */
        fun median(xs: List<Float>) = xs.sorted().let { it[it.size / 2] }
        val spots = mutableListOf<Spot>()
        /**
         * Each hit seeds its own cluster, which always contains the hit itself, so median never
         * sees an empty list. A spot's hits count distinct frames.
         */
        for ((f0, _) in hits) {
            val c = hits.filter { near(f0.rect, it.first.rect) }
            val spot = Spot(median(c.map { it.first.rect.height() }),
                median(c.map { it.first.rect.width() }),
                median(c.map { it.first.rect.centerX() }),
                median(c.map { it.first.rect.centerY() }),
                median(c.map { it.first.score }),
                c.map { it.second }.toSet().size)
            // Spots whose centres are within .03 by .04 of one already kept are treated as
            // duplicates.
            if (spots.none { abs(it.fx - spot.fx) < .03f && abs(it.fy - spot.fy) < .04f })
                spots.add(spot)
        }
        // A steady face shows up in at least 3 of 4 sampled frames.
        val minHits = maxOf(1, ceil(frameIdx * 0.75).toInt())
        val steady = spots.filter {
            it.hits >= minHits && it.score >= 0.8f && it.faceH >= 0.035f }
        // Cam-like: a small face near an edge of the frame.
        val camLike = steady.filter { it.faceH <= 0.30f &&
            (minOf(it.fx, 1f - it.fx) < .25f || minOf(it.fy, 1f - it.fy) < .2f) }
        val ribbon = steady.firstOrNull { it.faceH > 0.30f }

        if (camLike.isNotEmpty()) {
            val cam = camLike.maxByOrNull { it.faceH * it.score }!!
            val ch = cam.faceH
            val cw = cam.faceW
            val cx = cam.fx
            val cy = cam.fy
            // Faces on the same row next to the cam face are part of the same cam.
            val side = steady.filter { it !== cam && abs(it.fy - cy) < ch
                    && abs(it.fx - cx) < cw * 3.5f }
            // Another edge face of comparable size means a scene, not a facecam.
            val second = camLike.filter { it !== cam && it !in side && it.faceH >= 0.6f * ch }
            if (second.isNotEmpty()) return Result(null, cx, false, cam.hits, frameIdx,
                "${second.size + 1} faces apart: a scene, not a facecam")
            val left = (side.map { it.fx - it.faceW / 2 } + (cx - cw / 2)).min()
            val right = (side.map { it.fx + it.faceW / 2 } + (cx + cw / 2)).max()

            // A face of height .1 gives camH .28. The cap of .62 applies from a face height of
            // about .22 upward.
            val camH = minOf(.62f, 2.8f * ch)
            // The box is 1.125 times as wide as it is tall in pixels. On a 16:9 frame with camH .5
            // this gives 1.125 * .5 / 1.778 = .316, unless the face span needs more room.
            // On a portrait frame the width can pass the frame's, so it is capped at 1.
            val camW = minOf(1f, maxOf(1.125f * camH / (fw.toFloat() / fh), (right - left) * 1.25f))
            val centerX = (left + right) / 2
            val camLeft: Float
            val camRight: Float
            when {
                centerX < .25f -> {
                    // Mirrors the face span's distance from the left edge so the face sits
                    // centred, with the width never above half the frame.
                    camRight = minOf(.5f, maxOf(camW, left + right))
                    camLeft = 0f
                }
                centerX > .75f -> {
                    // Mirror image of the left-edge case, with the left edge never below .5.
                    camLeft = maxOf(.5f, minOf(1f - camW, left - (1f - right)))
                    camRight = 1f
                }
                else -> {
                    camLeft = (centerX - camW / 2).coerceIn(0f, 1f - camW)
                    camRight = camW + camLeft
                }
            }
            var camTop = cy - camH * .45f
            var camBottom = camTop + camH
            val faceTop = cy - ch / 2
            // Snap the cam to the top or bottom edge when the face is close to it.
            if (faceTop < maxOf(2 * ch, .12f)) {
                // Leaves below the face the same margin that is above it, capped at .6 and never
                // shorter than camH.
                camBottom = maxOf(camH, minOf(.6f, cy + ch / 2 + faceTop))
                camTop = 0f
            } else if (1f - (cy + ch / 2) < maxOf(2 * ch, .12f)) {
                camTop = minOf(1f - camH, maxOf(.4f, faceTop - (1f - cy - ch / 2)))
                camBottom = 1f
            }
            return Result(RectF(camLeft, maxOf(0f, camTop), camRight, minOf(1f, camBottom)),
                cx, false, cam.hits, frameIdx,
                String.format("score %.2f, face %.3f", cam.score, ch))
        }
        if (ribbon != null) return Result(null, ribbon.fx, true,
            ribbon.hits, frameIdx)
        // No steady edge face: report the best candidate.
        val best = steady.maxByOrNull { it.faceH } ?: spots.maxBy { it.hits * 10 + it.faceH }
        return Result(null, best.fx, false, best.hits, frameIdx,
            String.format("no steady face at an edge (${spots.size} spots, best x %.2f y %.2f in ${best.hits}/$frameIdx)",
                best.fx, best.fy))
    }


    private var det: FaceDetectorYN? = null
    private var model: String? = null
    private class FaceBox(val rect: RectF, val score: Float)
    private class Spot(val faceH: Float, val faceW: Float, val fx: Float, val fy: Float,
        val score: Float, val hits: Int)

    // Fast mode samples keyframes only and reuses one detector.
    @Volatile
    var fast = true
    var lastErr = ""

    fun init(ctx: Context) {
        // Runs only once. faces() needs model to be set by this call first.
        if (model != null) return
        OpenCVLoader.initLocal()
        val f = File(ctx.filesDir, "yunet.onnx")
        // The asset is copied to a file because the detector loads its model from a path.
        if (!f.exists()) ctx.assets.open("face_detection_yunet_2023mar.onnx").use { i ->
            FileOutputStream(f).use { o -> i.copyTo(o) }
        }
        model = f.absolutePath
    }

    private fun faces(frame: Bitmap): List<FaceBox> {
        val mat = Mat()
        val bgr = Mat()
        Utils.bitmapToMat(frame, mat)
        Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_RGBA2BGR)
        val size = Size(frame.width.toDouble(), frame.height.toDouble())
        // Fast mode reuses the shared detector, resized to this input.
        val d = if (fast) (det ?: FaceDetectorYN.create(model!!, "", size, .5f, .3f, 50)
            .also { det = it }).also { it.setInputSize(size) }
        else FaceDetectorYN.create(model!!, "", size, .5f, .3f, 50)
        val out = Mat()
        d.detect(bgr, out)
        // Each row holds the box (x, y, w, h), five landmark points and, at index 14, the score.
        val res = (0 until out.rows()).map { i ->
            val r = FloatArray(15)
            out.get(i, 0, r)
            FaceBox(RectF(r[0] / frame.width, r[1] / frame.height,
                (r[0] + r[2]) / frame.width, (r[1] + r[3]) / frame.height), r[14])
        }
        mat.release()
        bgr.release()
        out.release()
        return res
    }
}
