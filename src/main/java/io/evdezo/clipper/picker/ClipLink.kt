package io.evdezo.clipper.picker

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * "Paste a clip → full context": turns a Twitch clip link, a YouTube clip or a
 * timestamped link into the full video URL + the seconds to rewind to.
 *
 * Twitch: asks the worker (`/clip?slug=`) which resolves the clip to its source VOD plus the
 *   position the clip starts in it.
 * YouTube: the `/clip/<id>` page embeds `clipConfig` (startTimeMs/endTimeMs) and `videoDetails`
 *   (videoId); yt-dlp is the fallback when the page doesn't give both.
 * Timestamped link: the position is encoded right in the URL — parse it instead of resolving a clip.
 *
 * Cached per clip so re-pastes are instant. Uses the network — call off the main thread.
 */
object ClipLink {

    enum class Kind { TWITCH_CLIP, YOUTUBE_CLIP, TIMESTAMP }

    /** The full video to open + how far in. [live] = the clip is from the live stream; [login] = its
     *  Twitch channel, kept so a cached resolve still sets [lastLogin]. */
    data class Resolved(val link: String, val start: Double, val end: Double?, val live: Boolean, val login: String = "")

    data class Parsed(
        val kind: Kind,
        val id: String,            // Twitch slug | YouTube clipId | VOD/video id
        val link: String? = null,  // timestamped: canonical video URL
        val start: Double? = null, // timestamped: seconds
    )

    private const val UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36"

    // YouTube video id and Twitch clip slug.
    private val YT_ID = Regex("[A-Za-z0-9_-]{11}")
    private val SLUG = Regex("[A-Za-z0-9_-]+")

    /** Why the LAST resolve() returned null. Null when it resolved. */
    @Volatile var lastError: String? = null
        private set

    /** Lowercase Twitch login of the channel the last successful Twitch clip resolve came from. */
    @Volatile var lastLogin: String = ""

    /** True if [u] is a Twitch clip, YouTube clip, or timestamped link. */
    fun isClipLink(u: String): Boolean = parse(u) != null

    fun parse(raw: String): Parsed? {
        var s = raw.trim()
        // Grab the first http(s) URL in case the link is embedded in a share sentence.
        Regex("""https?://\S+""").find(s)?.let { s = it.value }
        val u = runCatching { URI(if (s.startsWith("http")) s else "https://$s") }.getOrNull() ?: return null
        val host = (u.host ?: return null).lowercase().removePrefix("www.").removePrefix("m.")
            .removePrefix("music.")
        val parts = (u.rawPath ?: "").split('/').filter { it.isNotEmpty() }.map { dec(it) }
        val q = query(u.rawQuery) + query(u.rawFragment)

        when (host) {
            "twitch.tv" -> {
                val ci = parts.indexOf("clip")
                if (ci >= 0 && ci + 1 < parts.size && SLUG.matches(parts[ci + 1]))
                    return Parsed(Kind.TWITCH_CLIP, parts[ci + 1])
                if (parts.size >= 2 && parts[0] == "videos" && parts[1].all { it.isDigit() }) {
                    val secs = seconds(q["t"]) ?: return null
                    return Parsed(Kind.TIMESTAMP, parts[1], "https://www.twitch.tv/videos/${parts[1]}", secs)
                }
            }
            "clips.twitch.tv" -> {
                val slug = if (parts.firstOrNull() == "embed") q["clip"] else parts.firstOrNull()
                if (slug != null && SLUG.matches(slug)) return Parsed(Kind.TWITCH_CLIP, slug)
            }
            "youtu.be", "youtube.com", "youtube-nocookie.com" -> {
                if (host != "youtu.be" && parts.firstOrNull() == "clip" && parts.size >= 2
                    && Regex("Ugkx[A-Za-z0-9_-]{20,}").matches(parts[1]))
                    return Parsed(Kind.YOUTUBE_CLIP, parts[1])
                val vid: String? = if (host == "youtu.be") parts.firstOrNull() else when (parts.firstOrNull()) {
                    "watch" -> q["v"]
                    "live", "embed", "v", "shorts" -> parts.getOrNull(1)
                    else -> null
                }
                if (vid != null && YT_ID.matches(vid)) {
                    val secs = seconds(q["t"]) ?: seconds(q["start"]) ?: seconds(q["time_continue"])
                        ?: return null
                    return Parsed(Kind.TIMESTAMP, vid, "https://www.youtube.com/watch?v=$vid", secs)
                }
            }
        }
        return null
    }

    /** Parse a time value to seconds; null unless it is positive. */
    fun seconds(v: String?): Double? {
        val t = (v ?: return null).trim().lowercase()
        if (t.isEmpty()) return null
        if (t.matches(Regex("\\d+(\\.\\d+)?s?"))) return t.removeSuffix("s").toDouble().takeIf { it > 0 }
        if (t.matches(Regex("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+(?:\\.\\d+)?)s)?"))) {
            val mm = Regex("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+(?:\\.\\d+)?)s)?").find(t)!!
            val h = mm.groupValues[1].toDoubleOrNull() ?: 0.0
            val m = mm.groupValues[2].toDoubleOrNull() ?: 0.0
            val s = mm.groupValues[3].toDoubleOrNull() ?: 0.0
            return (h * 3600 + m * 60 + s).takeIf { it > 0 }
        }
        if (t.matches(Regex("\\d+(?::\\d{1,2}){1,2}"))) {
            var acc = 0.0
            for (p in t.split(':')) acc = acc * 60 + p.toDouble()
            return acc.takeIf { it > 0 }
        }
        return null
    }

    private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun query(q: String?): Map<String, String> = (q ?: "").split('&').mapNotNull { pair ->
        val i = pair.indexOf('=')
        if (i <= 0) null else Pair(pair.substring(0, i), dec(pair.substring(i + 1)))
    }.toMap()

    fun clock(t: Double): String {
        val s = t.toLong(); return if (s / 3600 > 0) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format((s / 60) % 60, s % 60)
    }

    // ---- resolution ---------------------------------------------------------------------------

    // Bounded LRU (access order) of resolved clips, so a re-paste skips everything.
    private val mem = Collections.synchronizedMap(object : LinkedHashMap<String, Resolved>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Resolved>) = size > 32
    })

    /** Resolve a Twitch/YouTube clip or a timestamped link to [Resolved]. Timestamped links resolve
     *  offline from the URL itself. Null for non-clip links or when the clip can't be resolved
     *  ([lastError] says why). */
    fun resolve(ctx: Context, url: String): Resolved? {
        lastError = null
        val p = parse(url) ?: run {
            lastError = "Not a clip or timestamp link"
            return null
        }

        // Timestamped links: the position is already in the URL.
        if (p.kind == Kind.TIMESTAMP) return Resolved(p.link!!, p.start!!, null, false)

        val key = "${p.kind}:${p.id}"
        mem[key]?.let { return known(it) }

        val f = File(ctx.filesDir, "cache/picker/clip_${Integer.toHexString(key.hashCode())}.json")
        runCatching {
            if (f.exists()) JSONObject(f.readText()).let { o ->
                val r = Resolved(
                    o.getString("link"),
                    o.getDouble("start"),
                    o.optDouble("end").let { if (it.isNaN()) null else it },
                    false,
                    o.optString("login"),
                )
                mem[key] = r
                return known(r)
            }
        }

        val r = runCatching {
            if (p.kind == Kind.TWITCH_CLIP) twitch(p.id) else youtube(ctx, p.id)
        }.getOrElse { e ->
            // Keep a more specific error if the resolver already set one; otherwise use the
            // exception's message (truncated).
            lastError = lastError ?: "Couldn't read this clip (${e.message?.take(60)})"
            null
        }
        if (r != null) {
            mem[key] = r
            // Live resolves stay in memory only; everything else is persisted to disk.
            if (!r.live) runCatching {
                f.parentFile?.mkdirs()
                f.writeText(
                    JSONObject().put("link", r.link).put("start", r.start)
                        .put("end", r.end ?: Double.NaN).put("login", r.login).toString(),
                )
            }
        }
        return r
    }

    private fun known(r: Resolved) = r.also { if (it.login.isNotEmpty()) lastLogin = it.login }

    // Worker that resolves Twitch clips.
    const val WORKER =
        "https://clip-worker.example"

    private fun get(u: String, max: Int = 1 shl 20, cookie: Boolean = false,
                    stop: ((StringBuilder) -> Boolean)? = null): String {
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 10_000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            // Consent cookie for the YouTube clip page.
            if (cookie) setRequestProperty("Cookie", "SOCS=CAI; CONSENT=YES+")
        }
        return try {
            if (c.responseCode !in 200..299) throw Exception("HTTP ${c.responseCode}")
            val sb = StringBuilder(); val buf = CharArray(16384)
            c.inputStream.bufferedReader().use { r ->
                while (sb.length < max) { val n = r.read(buf); if (n < 0) break
                    sb.append(buf, 0, n)
                    if (stop != null && stop(sb)) break }
            }
            sb.toString()
        } finally { c.disconnect() }
    }

    private fun twitch(slug: String): Resolved? {
        val o = JSONObject(get("$WORKER/clip?slug=$slug", max = 65536))
        if (!o.optBoolean("ok")) {
            // Message picked from the worker's error.
            lastError = if (o.optString("error") == "clip not found")
                "That Twitch clip doesn't exist (deleted?)"
            else "Couldn't read this Twitch clip, try again"
            return null
        }
        val video = o.optString("videoId")
        val start = if (o.isNull("vodOffset")) Double.NaN else o.optDouble("vodOffset", Double.NaN)
        if (video.isEmpty() || start.isNaN()) {
            lastError = if (o.optBoolean("live"))
                "This clip is from the live stream but its VOD isn't ready yet, use the Live buttons"
            else "This channel didn't save the VOD, so the full stream isn't available"
            return null
        }
        val dur = o.optDouble("duration", 30.0).let { if (it > 0) it else 30.0 }
        lastLogin = o.optString("login").lowercase()
        return Resolved("https://www.twitch.tv/videos/$video", start, start + dur, o.optBoolean("live"), lastLogin)
    }

    private val CLIP_CFG = Regex("\"clipConfig\":\\{\"postId\":\"[^\"]*\",\"startTimeMs\":\"(\\d+)\",\"endTimeMs\":\"(\\d+)\"")
    private val VIDEO_ID = Regex("\"videoDetails\":\\{\"videoId\":\"([A-Za-z0-9_-]{11})\"")

    // One bounded GET of the clip page + regex scans for the clip config and the video id.
    private fun youtube(ctx: Context, id: String): Resolved? {
        try {
            var cm: MatchResult? = null; var vm: MatchResult? = null
            // Stop reading as soon as both markers are found. Each chunk is scanned together with
            // the last 300 chars before it, so a marker split across chunks is still caught.
            var from = 0
            val body = get("https://www.youtube.com/clip/$id", 4 shl 20, cookie = true) { sb ->
                val window = sb.substring(maxOf(0, from - 300)); from = sb.length
                if (cm == null) cm = CLIP_CFG.find(window)
                if (vm == null) vm = VIDEO_ID.find(window)
                cm != null && vm != null
            }
            // Re-scan the whole buffer for anything the streaming scan missed.
            if (cm == null) cm = CLIP_CFG.find(body)
            if (vm == null) vm = VIDEO_ID.find(body)
            val cfg = cm; val vid = vm
            if (cfg != null && vid != null) {
                val live = Regex("\"videoDetails\":\\{[^}]{0,4000}?\"isLive\":true").containsMatchIn(body)
                return Resolved(
                    "https://www.youtube.com/watch?v=${vid.groupValues[1]}",
                    cfg.groupValues[1].toDouble() / 1000,
                    cfg.groupValues[2].toDouble() / 1000,
                    live,
                )
            }
        } catch (e: Exception) { /* yt-dlp fallback below */ }

        // Fallback: yt-dlp prints the clip's section start/end and live status.
        val req = com.yausername.youtubedl_android.YoutubeDLRequest("https://www.youtube.com/clip/$id")
            .addOption("--skip-download").addOption("--verbose").addOption("--socket-timeout", "15")
            .addOption("--print", "%(section_start)s|%(section_end)s|%(live_status)s")
        runCatching { com.yausername.youtubedl_android.YoutubeDL.getInstance().init(ctx.applicationContext) }
        val res = com.yausername.youtubedl_android.YoutubeDL.getInstance().execute(req)
        // Last output line with exactly two `|` holds the printed fields.
        val line = res.out.lines().map { it.trim() }.lastOrNull { ln -> ln.count { it == '|' } == 2 }
            ?: run { lastError = "Couldn't read this YouTube clip"; return null }
        val (startS, endS, liveStatus) = line.split('|')
        val vid = Regex("\\[youtube\\] ([A-Za-z0-9_-]{11}):")
            .find(res.err + "\n" + res.out)?.groupValues?.get(1)
        val start = startS.toDoubleOrNull()
        // Missing offset / video id = null, never a guessed 0s.
        if (vid != null && start != null) return Resolved(
            "https://www.youtube.com/watch?v=$vid", start, endS.toDoubleOrNull(), liveStatus == "is_live")
        lastError = "Couldn't find the full video for this clip"
        return null
    }
}
