package io.evdezo.clipper

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stand.Stand

@RunWith(RobolectricTestRunner::class)
class CamDetectTest {
    /** The YuNet model is not shipped: OpenCV loads, the frames are grabbed and read, and no cam is found. */
    @Test fun noModelFindsNoCam() {
        val app = RuntimeEnvironment.getApplication()
        NativeLibs.link(app)
        runCatching { CamDetect.init(app) }
        val video = Stand.made("pattern.mp4", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30:duration=4",
            "-g", "10", "-c:v", "libx264", "-pix_fmt", "yuv420p")
        val ffmpeg = File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so").path
        val r = CamDetect.detect(video, app.cacheDir, { args ->
            check(ProcessBuilder(listOf(ffmpeg, "-v", "error", "-y") + args).inheritIO().start().waitFor() == 0)
        })
        assertNull(r.cam)
        assertEquals(0, r.hits)
        assertEquals(8, r.frames)
        assertTrue(r.note, r.note.startsWith("frames 8 at 1280x720, faces 0"))
    }
}
