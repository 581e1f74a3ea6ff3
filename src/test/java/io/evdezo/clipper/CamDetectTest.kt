package io.evdezo.clipper

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.objdetect.FaceDetectorYN
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stand.Stand

@RunWith(RobolectricTestRunner::class)
class CamDetectTest {
    /** Detection as Create runs it, on a 4 s test pattern of that size that ffmpeg makes and grabs frames from. */
    private fun detect(name: String, size: String): CamDetect.Result {
        val app = RuntimeEnvironment.getApplication()
        NativeLibs.link(app)
        runCatching { CamDetect.init(app) }
        val video = Stand.made(name, "-f", "lavfi", "-i", "testsrc2=size=$size:rate=30:duration=4",
            "-g", "10", "-c:v", "libx264", "-pix_fmt", "yuv420p")
        val ffmpeg = File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so").path
        return CamDetect.detect(video, app.cacheDir, { args ->
            check(ProcessBuilder(listOf(ffmpeg, "-v", "error", "-y") + args).inheritIO().start().waitFor() == 0)
        })
    }

    /** The YuNet model is not shipped: OpenCV loads, the frames are grabbed and read, and no cam is found. */
    @Test fun noModelFindsNoCam() {
        val r = detect("pattern.mp4", "1280x720")
        assertNull(r.cam)
        assertEquals(0, r.hits)
        assertEquals(8, r.frames)
        assertTrue(r.note, r.note.startsWith("frames 8 at 1280x720, faces 0"))
    }

    /** A facecam on a portrait stream: a steady face near the top, centred, that the detector sees in every frame. */
    @Test fun aPortraitStreamsCamStaysInsideTheFrame() {
        val face = object : FaceDetectorYN(0) {
            override fun setInputSize(s: Size) {}
            override fun detect(img: Mat, out: Mat): Int {
                val w = img.cols().toFloat(); val h = img.rows().toFloat()
                out.create(1, 15, CvType.CV_32F)
                out.put(0, 0, FloatArray(15).apply { this[0] = .41f * w; this[1] = .05f * h; this[2] = .18f * w; this[3] = .2f * h; this[14] = .9f })
                return 1
            }
        }
        val det = CamDetect::class.java.getDeclaredField("det").apply { isAccessible = true }
        det.set(null, face)
        try {
            val cam = detect("portrait.mp4", "720x1280").cam!!
            assertTrue("$cam", cam.left >= 0f && cam.right <= 1f && cam.top == 0f)
        } finally { det.set(null, null) }
    }
}
