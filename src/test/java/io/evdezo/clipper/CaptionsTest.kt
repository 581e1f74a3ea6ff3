/*
 * Runs Captions end to end on a short spoken phrase. A 16 kHz mono float32 PCM file is made from
 * text, language detection and transcription both run with a model file that holds only a few
 * bytes, and the resulting words are checked for their text, time bounds and order.
 */
package io.evdezo.clipper

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stand.Stand

@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
    @Test fun speechBecomesTimedWords() {
        val pcm = Stand.made("welcome.f32", "-f", "lavfi", "-i", "flite=text='welcome back to the stream':voice=rms",
            "-ar", "16000", "-ac", "1", "-f", "f32le")
        val model = File(RuntimeEnvironment.getApplication().filesDir, "ggml-base.bin").apply { writeText("model") }
        assertEquals("en", Captions.language(model, pcm))
        val (lang, words) = Captions.transcribe(model, pcm, "en", false)
        assertEquals("en", lang)
        assertEquals(listOf("welcome", "back", "to", "the", "stream"), words.map { it.w })
        // Each sample is four bytes and there are 16000 samples per second, so for example 64000
        // bytes is 1.0 s.
        val seconds = pcm.length() / 4 / 16000.0
        assertTrue(words.first().s >= 0 && words.last().e <= seconds + 0.05)
        // Each word must have positive length and must end no more than 10 ms after the next word
        // starts.
        words.zipWithNext { a, b -> assertTrue("$a before $b", a.s < a.e && a.e <= b.s + 0.01) }
    }
}
