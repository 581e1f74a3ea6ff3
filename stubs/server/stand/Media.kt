// Stand-in routes for the video sites' media, computed from the world file's streams: the metadata
// yt-dlp reads for a link (GET <site>/_stand/ytdlp?url=…), the media it points at (a test pattern
// with a tone, or with speech where a stream has captions; YouTube videos as ranged MP4,
// YouTube live as DASH pieces with X-Head-Seqnum, Twitch as HLS), YouTube's json3 captions, and the
// caption model that Captions.model downloads from huggingface.co.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

object Media {
    // Media URLs name localhost: ffmpeg fetches some of them itself and resolves names through the system, not the JVM.
    private const val HOST = "localhost"
    private const val SEG = 5            // seconds per DASH piece and HLS segment
    private const val UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36"
    private val t0 = System.currentTimeMillis()

    fun install(s: Stand) {
        s.route("", "/_stand/ytdlp") { r ->
            val st = find(s.world, r.query["url"].orEmpty()) ?: return@route Resp.error(404, "ERROR: Unsupported URL or video unavailable: ${r.query["url"]}")
            Resp.json(info(st))
        }
        s.route(HOST, "/vod/") { r ->
            val (id, name) = r.path.removePrefix("/vod/").split('/').let { it[0] to it.getOrElse(1) { "" } }
            val st = byId(s.world, id) ?: return@route null
            val base = base(s, st)
            val f = when (name) {
                "av.mp4" -> base
                "v.mp4" -> s.made("$id-v.mp4", "-i", base.path, "-map", "0:v", "-c", "copy", "-movflags", "+faststart")
                "a.m4a" -> s.made("$id-a.m4a", "-i", base.path, "-map", "0:a", "-c", "copy", "-movflags", "+faststart", "-f", "mp4")
                else -> return@route null
            }
            ranged(r, f, if (name.endsWith(".m4a")) "audio/mp4" else "video/mp4")
        }
        s.route(HOST, "/dash/") { r -> dash(s, r) }
        s.route(HOST, "/hls/") { r -> hls(s, r) }
        s.route("www.youtube.com", "/api/timedtext") { r ->
            val st = byId(s.world, r.query["v"].orEmpty()) ?: return@route null
            Resp.json(JSONObject().put("events", JSONArray(captions(st).map { (t, text) ->
                JSONObject().put("tStartMs", (t * 1000).toLong()).put("dDurationMs", 3000)
                    .put("segs", JSONArray(text.split(' ').mapIndexed { i, w ->
                        JSONObject().put("utf8", if (i == 0) w else " $w").put("tOffsetMs", i * 350) }))
            })))
        }
        // The model: a redirect to the file, as the real host answers; the Whisper stand-in only needs it to exist.
        s.route("huggingface.co", "/ggerganov/whisper.cpp/resolve/main/") { r ->
            Resp(302, ByteArray(0), "text/plain", mapOf("Location" to "/_stand/lfs/" + r.path.substringAfterLast('/')))
        }
        s.route("huggingface.co", "/_stand/lfs/") { Resp(200, "stand-in whisper model\n".toByteArray(), "application/octet-stream") }
    }

    private fun streams(w: JSONObject) = Feeds.streams(w)
    private fun byId(w: JSONObject, id: String) = streams(w).firstOrNull { key(it.optString("url")) == id || it.optString("id") == id }
    private fun find(w: JSONObject, url: String) = key(url)?.let { k -> streams(w).firstOrNull { key(it.optString("url")) == k } }

    /** The video id of a YouTube link, "v<id>" of a Twitch video, or the channel login of a Twitch stream. */
    fun key(url: String): String? =
        Regex("(?:v=|youtu\\.be/|/live/|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: Regex("twitch\\.tv/videos/(\\d+)").find(url)?.let { "v" + it.groupValues[1] }
            ?: Regex("twitch\\.tv/([A-Za-z0-9_]+)").find(url)?.groupValues?.get(1)?.lowercase()

    private fun live(st: JSONObject) = st.optBoolean("live", true)
    private fun startMs(st: JSONObject) = t0 - st.optLong("startedMinutesAgo") * 60_000
    /** Length of the stream's recording; a live stream loops it. */
    private fun dur(st: JSONObject) = st.optInt("duration", 120) / SEG * SEG
    /** The last piece already broadcast (live), or the last piece of the video. */
    private fun head(st: JSONObject) =
        if (live(st)) ((System.currentTimeMillis() - startMs(st)) / 1000 / SEG - 1).toInt() else dur(st) / SEG - 1
    private fun captions(st: JSONObject) = st.optJSONArray("captions")?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it).let { c -> c.getDouble("t") to c.getString("text") } }
    } ?: emptyList()

    /** yt-dlp's metadata for a stream (the fields the app prints). */
    fun info(st: JSONObject): JSONObject {
        val k = key(st.optString("url"))!!
        val yt = st.optString("platform") == "youtube"
        val live = live(st)
        val login = st.optString("channel").lowercase().replace(" ", "")
        val hls = "https://$HOST/hls/$k/360p30/index-dvr.m3u8"
        fun fmt(id: String, url: String, proto: String, v: String, a: String) = JSONObject().put("format_id", id).put("url", url)
            .put("protocol", proto).put("vcodec", v).put("acodec", a).put("http_headers", JSONObject().put("User-Agent", UA))
            .apply { if (v != "none") put("width", 480).put("height", 270).put("tbr", 500) else put("abr", 128).put("language", st.optString("lang")) }
        val formats = when {
            yt && live -> listOf(
                fmt("134", "https://$HOST/dash/$k/v?id=$k.1", "http_dash_segments", "avc1.4d401e", "none").put("target_duration", SEG),
                fmt("140", "https://$HOST/dash/$k/a?id=$k.1", "http_dash_segments", "none", "mp4a.40.2").put("target_duration", SEG))
            yt -> listOf(
                fmt("18", "https://$HOST/vod/$k/av.mp4", "https", "avc1.42001E", "mp4a.40.2"),
                fmt("134", "https://$HOST/vod/$k/v.mp4", "https", "avc1.4d401e", "none"),
                fmt("140", "https://$HOST/vod/$k/a.m4a", "https", "none", "mp4a.40.2").put("format_note", "medium, original (default)"))
            else -> listOf(fmt("360p30", hls, "m3u8_native", "avc1.4D401E", "mp4a.40.2"))
        }
        val heat = st.optJSONArray("heatmap")?.let { h ->
            JSONArray((0 until h.length()).map { i ->
                val p = h.getJSONArray(i)
                JSONObject().put("start_time", p.getDouble(0)).put("value", p.getDouble(1))
                    .put("end_time", if (i + 1 < h.length()) h.getJSONArray(i + 1).getDouble(0) else dur(st).toDouble())
            })
        }
        return JSONObject().put("id", k).put("title", st.optString("title")).put("extractor", if (yt) "youtube" else "twitch")
            .put("webpage_url", st.optString("url")).put("channel", st.optString("channel")).put("uploader", st.optString("channel"))
            .put("uploader_id", if (yt) "@$login" else login).put("language", st.optString("lang"))
            .put("live_status", if (live) "is_live" else if (st.has("startedMinutesAgo")) "was_live" else "not_live").put("is_live", live)
            .put("release_timestamp", startMs(st) / 1000).put("timestamp", startMs(st) / 1000)
            .put("duration", if (live) JSONObject.NULL else dur(st)).put("heatmap", heat ?: JSONObject.NULL)
            .put("formats", JSONArray(formats)).put("url", if (yt && !live) formats[0].getString("url") else hls)
            .apply {
                if (yt && captions(st).isNotEmpty()) put("automatic_captions", JSONObject().put(st.optString("lang", "en"),
                    JSONArray().put(JSONObject().put("ext", "json3").put("url", "https://www.youtube.com/api/timedtext?v=$k&fmt=json3"))))
            }
    }

    /** The stream's recording: a 480x270 test pattern with a key frame every piece, over its spoken captions or a tone. */
    private fun base(s: Stand, st: JSONObject): File {
        val id = st.optString("id")
        val caps = captions(st)
        // Speech by ffmpeg's flite voice, each line delayed to its time and mixed over silence.
        val audio = if (caps.isEmpty()) listOf("-f", "lavfi", "-i", "sine=frequency=${300 + (id.hashCode() and 0xff)}:sample_rate=44100", "-map", "1:a")
            else listOf("-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono") +
                caps.flatMap { (_, text) -> listOf("-f", "lavfi", "-i", "flite=text='${text.filter { it.isLetterOrDigit() || it == ' ' }}':voice=slt") } +
                listOf("-filter_complex", caps.indices.joinToString("") { i -> "[${i + 2}:a]adelay=${(caps[i].first * 1000).toLong()}:all=1[s$i];" } +
                    "[1:a]" + caps.indices.joinToString("") { "[s$it]" } + "amix=inputs=${caps.size + 1}:duration=first:normalize=0[a]", "-map", "[a]")
        return s.made("$id.mp4", *(listOf("-f", "lavfi", "-i", "testsrc2=size=480x270:rate=15") + audio + listOf("-map", "0:v",
            "-t", "${dur(st)}", "-c:v", "libx264", "-preset", "ultrafast", "-crf", "30", "-g", "${SEG * 15}", "-keyint_min", "${SEG * 15}",
            "-sc_threshold", "0", "-c:a", "aac", "-ar", "44100", "-movflags", "+faststart")).toTypedArray())
    }

    /** A file, or the byte range the request asks for. */
    private fun ranged(r: Req, f: File, type: String): Resp {
        val n = f.length()
        val m = Regex("bytes=(\\d+)-(\\d*)").find(r.header("range").orEmpty())
            ?: return Resp(200, if (r.method == "HEAD") ByteArray(0) else f.readBytes(), type, mapOf("Accept-Ranges" to "bytes"))
        val a = m.groupValues[1].toLong(); val b = (m.groupValues[2].toLongOrNull() ?: (n - 1)).coerceAtMost(n - 1)
        if (a >= n) return Resp(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */$n"))
        val part = ByteArray((b - a + 1).toInt())
        RandomAccessFile(f, "r").use { it.seek(a); it.readFully(part) }
        return Resp(206, part, type, mapOf("Content-Range" to "bytes $a-$b/$n", "Accept-Ranges" to "bytes"))
    }

    /** A YouTube live piece (`&sq=N`, default the head): self-initialising fMP4 whose timeline starts at N*SEG s. */
    private fun dash(s: Stand, r: Req): Resp? {
        val (id, track) = r.path.removePrefix("/dash/").split('/').let { it[0] to it.getOrElse(1) { "" } }
        val st = byId(s.world, id)?.takeIf { track == "v" || track == "a" } ?: return null
        val hd = head(st); val sq = r.query["sq"]?.toIntOrNull() ?: hd
        val h = mapOf("X-Head-Seqnum" to "$hd")
        if (sq < 0 || sq > hd) return Resp(404, ByteArray(0), "text/plain", h)
        if (r.method == "HEAD") return Resp(200, ByteArray(0), "video/mp4", h)
        val off = sq * SEG % dur(st)
        val f = s.made("dash-$id-$track-$off.mp4", "-ss", "$off", "-t", "$SEG", "-i", base(s, st).path, "-map", "0:$track", "-c", "copy",
            "-movflags", "frag_keyframe+empty_moov+default_base_moof", "-f", "mp4")
        return Resp(200, shift(f.readBytes(), sq.toLong() * SEG), "video/mp4", h)
    }

    /** Moves every fragment's base decode time (tfdt, version 1) on by [secs] of the track's timescale (mdhd). */
    private fun shift(b: ByteArray, secs: Long): ByteArray {
        val bb = ByteBuffer.wrap(b)
        fun at(tag: String, from: Int) = String(b, Charsets.ISO_8859_1).indexOf(tag, from)
        val md = at("mdhd", 0)
        val scale = bb.getInt(md + 4 + 4 + if (b[md + 4].toInt() == 1) 16 else 8).toLong()
        var i = at("tfdt", 0)
        while (i >= 0) {
            check(b[i + 4].toInt() == 1)
            bb.putLong(i + 8, bb.getLong(i + 8) + secs * scale)
            i = at("tfdt", i + 4)
        }
        return b
    }

    /** Twitch-style HLS: `<id>/<rendition>/index-dvr.m3u8` (every segment so far; ended once the video is over) and `<n>.ts`. */
    private fun hls(s: Stand, r: Req): Resp? {
        val parts = r.path.removePrefix("/hls/").split('/')
        val st = byId(s.world, parts[0]) ?: return null
        val name = parts.last()
        if (name.endsWith(".m3u8")) {
            val txt = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEG\n#EXT-X-MEDIA-SEQUENCE:0\n")
            txt.append(if (live(st)) "#EXT-X-PLAYLIST-TYPE:EVENT\n" else "#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (n in 0..head(st)) txt.append("#EXTINF:$SEG.000,\n$n.ts\n")
            if (!live(st)) txt.append("#EXT-X-ENDLIST\n")
            return Resp.text(txt.toString(), 200, "application/vnd.apple.mpegurl")
        }
        val n = name.removeSuffix(".ts").toIntOrNull()?.takeIf { it in 0..head(st) } ?: return null
        val f = s.made("hls-${st.optString("id")}-$n.ts", "-ss", "${n * SEG % dur(st)}", "-t", "$SEG", "-i", base(s, st).path,
            "-c", "copy", "-output_ts_offset", "${n * SEG}", "-f", "mpegts")
        return Resp.file(f, "video/mp2t")
    }
}
