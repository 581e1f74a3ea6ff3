/*
 * Stand-in for the app's whisper.cpp JNI bridge (libclipperwhisper, loaded by Whisper.kt).
 * The speech is recognised by pocketsphinx with its US English model: the audio is real,
 * the words and their timings are what the recogniser heard. The whisper model path only
 * has to name a file that is there (as whisper.cpp needs); the acoustic model is pocketsphinx's.
 * transcribeBytes returns {"lang","words":[{"w","s","e"}]} (times in seconds) or {"error"};
 * detectLang returns "en", the one language this recogniser has.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static ps_decoder_t *ps;
static int frate = 100;

/* One decoder for the process, made on first use (loading the model takes a moment). */
static ps_decoder_t *decoder(void) {
  if (ps) return ps;
  cmd_ln_t *cfg = cmd_ln_init(NULL, ps_args(), TRUE,
    "-hmm", MODELDIR "/en-us/en-us", "-lm", MODELDIR "/en-us/en-us.lm.bin",
    "-dict", MODELDIR "/en-us/cmudict-en-us.dict", "-logfn", "/dev/null",
    "-remove_silence", "no", NULL);                     /* dropped silence would shift the word times */
  if (!cfg) return NULL;
  ps = ps_init(cfg);
  if (ps) frate = cmd_ln_int32_r(cfg, "-frate");
  return ps;
}

static jbyteArray bytes(JNIEnv *env, const char *s) {
  jsize n = (jsize) strlen(s);
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
  return a;
}

/* Appends s to the growing buffer, as a JSON string when quote is set. */
static void put(char **buf, size_t *len, size_t *cap, const char *s, int quote) {
  size_t need = *len + strlen(s) * 2 + 8;
  if (need > *cap) { *cap = need * 2; *buf = realloc(*buf, *cap); }
  char *o = *buf + *len;
  if (quote) *o++ = '"';
  for (; *s; s++) { if (quote && (*s == '"' || *s == '\\')) *o++ = '\\'; *o++ = *s; }
  if (quote) *o++ = '"';
  *o = 0; *len = (size_t) (o - *buf);
}

JNIEXPORT jbyteArray JNICALL Java_io_evdezo_clipper_Whisper_transcribeBytes(JNIEnv *env, jclass cls,
    jstring model, jfloatArray pcm, jstring lang, jint threads, jint audioCtx) {
  const char *path = (*env)->GetStringUTFChars(env, model, NULL);
  FILE *f = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, model, path);
  if (!f) return bytes(env, "{\"error\":\"failed to load model\"}");
  fclose(f);
  const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
  int english = !*l || !strcmp(l, "auto") || !strcmp(l, "en");
  (*env)->ReleaseStringUTFChars(env, lang, l);
  if (!english) return bytes(env, "{\"error\":\"no model for this language\"}");

  jsize n = (*env)->GetArrayLength(env, pcm);
  int16 *raw = malloc(sizeof(int16) * (n ? n : 1));
  jfloat *fl = (*env)->GetFloatArrayElements(env, pcm, NULL);
  for (jsize i = 0; i < n; i++) {
    float v = fl[i] * 32767.0f;
    raw[i] = (int16) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
  }
  (*env)->ReleaseFloatArrayElements(env, pcm, fl, JNI_ABORT);

  pthread_mutex_lock(&lock);
  ps_decoder_t *d = decoder();
  if (!d) { pthread_mutex_unlock(&lock); free(raw); return bytes(env, "{\"error\":\"recogniser failed to start\"}"); }
  ps_start_utt(d);
  ps_process_raw(d, raw, (size_t) n, FALSE, TRUE);
  ps_end_utt(d);
  free(raw);
  size_t len = 0, cap = 256;
  char *out = malloc(cap); out[0] = 0;
  put(&out, &len, &cap, "{\"lang\":\"en\",\"words\":[", 0);
  int first = 1;
  for (ps_seg_t *seg = ps_seg_iter(d); seg; seg = ps_seg_next(seg)) {
    const char *w = ps_seg_word(seg);
    if (w[0] == '<' || w[0] == '[') continue;           /* silence and noise fillers */
    char word[256], num[64];
    snprintf(word, sizeof word, "%s", w);
    char *alt = strchr(word, '(');                      /* "read(2)": an alternate pronunciation */
    if (alt && alt != word) *alt = 0;
    int sf, ef;
    ps_seg_frames(seg, &sf, &ef);
    put(&out, &len, &cap, first ? "{\"w\":" : ",{\"w\":", 0); first = 0;
    put(&out, &len, &cap, word, 1);
    int s = sf * 100 / frate, e = (ef + 1) * 100 / frate;  /* hundredths, printed without the locale */
    snprintf(num, sizeof num, ",\"s\":%d.%02d,\"e\":%d.%02d}", s / 100, s % 100, e / 100, e % 100);
    put(&out, &len, &cap, num, 0);
  }
  pthread_mutex_unlock(&lock);
  put(&out, &len, &cap, "]}", 0);
  jbyteArray r = bytes(env, out);
  free(out);
  return r;
}

JNIEXPORT jstring JNICALL Java_io_evdezo_clipper_Whisper_detectLang(JNIEnv *env, jclass cls,
    jstring model, jfloatArray pcm, jint threads, jint audioCtx) {
  return (*env)->NewStringUTF(env, "en");
}
