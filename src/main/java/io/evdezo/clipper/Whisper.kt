package io.evdezo.clipper

// Whisper speech-to-text through a JNI bridge: takes a model path and PCM
// audio, returns the text.
object Whisper {
  /**
   * The native library loads on the first access to Whisper, before either native call can run.
   */
  init { System.loadLibrary("clipperwhisper") }

  @JvmStatic
  private external fun transcribeBytes(modelPath: String, pcm: FloatArray, lang: String, threads: Int, audioCtx: Int): ByteArray
  // Detects the spoken language.
  @JvmStatic
  external fun detectLang(modelPath: String, pcm: FloatArray, threads: Int, audioCtx: Int): String

  // The native side returns UTF-8 bytes; decode them here.
  fun transcribe(modelPath: String, pcm: FloatArray, lang: String, threads: Int, audioCtx: Int = 0): String =
    transcribeBytes(modelPath, pcm, lang, threads, audioCtx).toString(Charsets.UTF_8)
}
