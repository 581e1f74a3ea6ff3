// Stand-in routes the moment picker reads: YouTube's player response and watch page (storyboard
// spec, length), storyboard sheets, clip pages and json3 captions; Twitch's GQL (videos, streams
// and their archives), seek-preview boards, VOD and archive HLS playlists with their segments; the
// Twitch clip worker; discovery's moments. All computed from the world file's streams and videos;
// the pictures are ffmpeg test patterns whose hue turns with stream time.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.min

object Picker {
    /** The Client-ID the app's GQL calls carry; other calls are refused as Twitch does. */
    const val CLIENT_ID = "kimne78kx3ncx6brgo4mv6wki5h1ko"
    private const val VODS = "https://static-cdn.jtvnw.net/vod"
    private const val SEG = 10
    private val born = System.currentTimeMillis()

    fun install(s: Stand) {
        s.route("www.youtube.com", "/youtubei/v1/player") { r -> youtube(s, r.json().optString("videoId"))?.let { Resp.text(raw(player(it)), type = "application/json") } }
        s.route("www.youtube.com", "/watch") { r -> youtube(s, r.query["v"] ?: "")?.let { Resp.text(page("ytInitialPlayerResponse", player(it)), type = "text/html; charset=utf-8") } }
        s.route("www.youtube.com", "/clip/") { r -> ytClip(s, r.path.removePrefix("/clip/")) }
        s.route("www.youtube.com", "/api/timedtext") { r -> youtube(s, r.query["v"] ?: "")?.let { Resp.json(json3(it)) } }
        s.route("i.ytimg.com", "/sb/") { r -> ytSheet(s, r) }
        s.route("gql.twitch.tv", "/gql") { r -> gql(s, r) }
        s.route("static-cdn.jtvnw.net", "/vod/") { r -> vod(s, r) }
        s.route("clip-worker.example", "/clip") { r -> worker(s, r.query["slug"] ?: "") }
        s.route("discovery.example", "/moments") { r -> moments(s, r.query["id"] ?: "") }
    }

    /* ---- the world ---- */

    private fun all(s: Stand) = Feeds.streams(s.world) +
        (s.world.optJSONArray("videos")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList())

    private fun ytId(o: JSONObject) = Regex("v=([A-Za-z0-9_-]{11})").find(o.optString("url"))?.groupValues?.get(1)
    private fun youtube(s: Stand, id: String) = all(s).firstOrNull { it.optString("platform") == "youtube" && ytId(it) == id }
    private fun login(o: JSONObject) = o.optString("login").ifEmpty { o.optString("url").trimEnd('/').substringAfterLast('/').lowercase() }

    /** Seconds a live stream has run (from its start, fixed when the stand-in came up). */
    private fun elapsed(o: JSONObject) = o.optLong("startedMinutesAgo") * 60 + (System.currentTimeMillis() - born) / 1000.0

    /** A stream's length: a video's duration, or how long a live stream has run. */
    private fun length(o: JSONObject) = if (o.optBoolean("live")) elapsed(o) else o.optDouble("duration", 120.0)

    /** A Twitch VOD by id: a past video, or the archive of a live stream. */
    private fun twitchVod(s: Stand, id: String) = all(s).firstOrNull {
        it.optString("platform") == "twitch" && (it.optString("vod") == id || (!it.optBoolean("live") && it.optString("id") == id))
    }

    /* ---- YouTube ---- */

    private fun player(o: JSONObject): JSONObject {
        val id = ytId(o)!!; val len = length(o).toInt()
        val details = JSONObject().put("videoId", id).put("title", o.optString("title")).put("lengthSeconds", "$len")
            .put("author", o.optString("channel")).put("isLive", o.optBoolean("live"))
        // Storyboard levels: 48×27 over 100 frames, then 80×45 and 160×90 every 2 s.
        val n = ceil(len / 2.0).toInt().coerceAtLeast(1)
        val spec = "https://i.ytimg.com/sb/$id/storyboard3_L\$L/\$N.jpg?sqp=stand" +
            "|48#27#100#10#10#0#default#rs0" + "|80#45#$n#10#10#2000#M\$M#rs1" + "|160#90#$n#5#5#2000#M\$M#rs2"
        val tracks = JSONArray().apply {
            if (o.has("captions")) put(JSONObject().put("baseUrl", "https://www.youtube.com/api/timedtext?v=$id&lang=${o.optString("lang", "en")}&kind=asr")
                .put("languageCode", o.optString("lang", "en")).put("kind", "asr"))
        }
        return JSONObject().put("videoDetails", details)
            .put("storyboards", JSONObject().put("playerStoryboardSpecRenderer", JSONObject().put("spec", spec)))
            .put("captions", JSONObject().put("playerCaptionsTracklistRenderer", JSONObject().put("captionTracks", tracks)))
    }

    // JSON as the pages carry it: slashes plain, ampersands escaped.
    private fun raw(o: JSONObject) = o.toString().replace("\\/", "/")
    private fun page(name: String, o: JSONObject) =
        "<!DOCTYPE html><html><head><title>stand-in</title></head><body><script>var $name = ${raw(o).replace("&", "\\u0026")};</script></body></html>"

    // A sheet of the storyboard: level L, sheet M (or the one "default" sheet).
    private fun ytSheet(s: Stand, r: Req): Resp? {
        val m = Regex("/sb/([A-Za-z0-9_-]{11})/storyboard3_L(\\d)/(default|M(\\d+))\\.jpg").matchEntire(r.path) ?: return null
        val o = youtube(s, m.groupValues[1]) ?: return null
        val len = length(o); val level = m.groupValues[2].toInt(); val sheet = m.groupValues[4].toIntOrNull() ?: 0
        val (w, h, side) = listOf(Triple(48, 27, 10), Triple(80, 45, 10), Triple(160, 90, 5)).getOrNull(level) ?: return null
        val every = if (level == 0) len / 100 else 2.0
        val f = sheet(s, "yt-${m.groupValues[1]}-L$level-$sheet", sheet * side * side * every, every, w, h, side, side)
        return Resp.file(f, "image/jpeg")
    }

    private fun ytClip(s: Stand, id: String): Resp {
        val hit = all(s).firstNotNullOfOrNull { o ->
            o.optJSONArray("clips")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("id") == id } }?.let { o to it }
        } ?: return Resp.text(page("ytInitialData", JSONObject()), type = "text/html; charset=utf-8")
        val (o, c) = hit
        val data = JSONObject()
            .put("clipConfig", JSONObject().put("postId", "stand-$id")
                .put("startTimeMs", "${(c.getDouble("start") * 1000).toLong()}").put("endTimeMs", "${(c.getDouble("end") * 1000).toLong()}"))
            .put("videoDetails", JSONObject().put("videoId", ytId(o)).put("title", o.optString("title")).put("isLive", o.optBoolean("live")))
        return Resp.text(page("ytInitialPlayerResponse", data), type = "text/html; charset=utf-8")
    }

    // Automatic captions: one event per line of the world's captions, each word at its own offset.
    private fun json3(o: JSONObject): JSONObject {
        val lines = o.optJSONArray("captions") ?: JSONArray()
        val events = JSONArray()
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            val words = l.optString("text").split(' ').filter { it.isNotEmpty() }
            val segs = JSONArray()
            words.forEachIndexed { k, w -> segs.put(JSONObject().put("utf8", if (k == 0) w else " $w").apply { if (k > 0) put("tOffsetMs", k * 400) }) }
            events.put(JSONObject().put("tStartMs", (l.getDouble("t") * 1000).toLong()).put("dDurationMs", words.size * 400 + 600).put("segs", segs))
        }
        return JSONObject().put("wireMagic", "pb3").put("events", events)
    }

    /* ---- Twitch ---- */

    private fun gql(s: Stand, r: Req): Resp {
        if (r.header("client-id") != CLIENT_ID) return Resp.json(JSONObject().put("error", "Bad Request").put("status", 400)
            .put("message", "The \"Client-ID\" header is missing from the request."), 400)
        val q = r.json().optString("query")
        val data = JSONObject()
        Regex("video\\(id:\"(\\d+)\"\\)").find(q)?.let { m ->
            val id = m.groupValues[1]
            data.put("video", twitchVod(s, id)?.let { JSONObject().put("seekPreviewsURL", previews(id)).put("lengthSeconds", length(it).toInt()) } ?: JSONObject.NULL)
        }
        Regex("user\\(login:\"([^\"]+)\"\\)").find(q)?.let { m ->
            val ch = all(s).filter { it.optString("platform") == "twitch" && login(it) == m.groupValues[1].lowercase() }
            val live = ch.firstOrNull { it.optBoolean("live") }
            data.put("user", if (ch.isEmpty()) JSONObject.NULL else JSONObject().put("stream", live?.let { o ->
                JSONObject().put("createdAt", Instant.ofEpochMilli(born - o.optLong("startedMinutesAgo") * 60_000).toString())
                    .put("archiveVideo", o.optString("vod").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", it).put("seekPreviewsURL", previews(it)) } ?: JSONObject.NULL)
            } ?: JSONObject.NULL))
        }
        return Resp.json(JSONObject().put("data", data))
    }

    private fun previews(id: String) = "$VODS/$id/storyboards/$id-info.json"

    // Storyboards of a past video ("low" 10×10 of 80×45, "high" 5×5 of 160×90), its HLS
    // playlists (any rendition; a live archive grows and has no end) and 10 s segments.
    private fun vod(s: Stand, r: Req): Resp? {
        val parts = r.path.removePrefix("/vod/").split('/')
        val o = twitchVod(s, parts[0]) ?: return null
        val len = length(o)
        val every = maxOf(2.0, ceil(len / 200))
        val n = ceil(len / every).toInt()
        val boards = listOf(Triple("low", 80, 10), Triple("high", 160, 5))
        return when {
            parts.size == 3 && parts[1] == "storyboards" && parts[2] == "${parts[0]}-info.json" -> {
                if (o.optBoolean("live") || !o.optBoolean("storyboards", true)) return Resp.error(403, "Access Denied")
                Resp.json(JSONArray(boards.map { (q, w, side) ->
                    JSONObject().put("quality", q).put("width", w).put("height", w * 9 / 16).put("cols", side).put("rows", side)
                        .put("count", n).put("interval", every)
                        .put("images", JSONArray(List((n + side * side - 1) / (side * side)) { "${parts[0]}-$q-$it.jpg" }))
                }))
            }
            parts.size == 3 && parts[1] == "storyboards" -> {
                val m = Regex("\\d+-(low|high)-(\\d+)\\.jpg").matchEntire(parts[2]) ?: return null
                val (_, w, side) = boards.first { it.first == m.groupValues[1] }
                val sheet = m.groupValues[2].toInt()
                Resp.file(sheet(s, "tw-${parts[0]}-${m.groupValues[1]}-$sheet", sheet * side * side * every, every, w, w * 9 / 16, side, side), "image/jpeg")
            }
            parts.size == 3 && parts[2] == "index-dvr.m3u8" -> {
                val live = o.optBoolean("live")
                val segs = if (live) (len / SEG).toInt() else ceil(len / SEG).toInt()
                val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEG\n#EXT-X-PLAYLIST-TYPE:${if (live) "EVENT" else "VOD"}\n#EXT-X-MEDIA-SEQUENCE:0\n")
                for (k in 0 until segs) sb.append("#EXTINF:%.3f,\n$k.ts\n".format(java.util.Locale.US, min(SEG.toDouble(), len - k * SEG)))
                if (!live) sb.append("#EXT-X-ENDLIST\n")
                Resp.text(sb.toString(), type = "application/vnd.apple.mpegurl")
            }
            parts.size == 3 && parts[2].endsWith(".ts") -> {
                val k = parts[2].removeSuffix(".ts").toIntOrNull() ?: return null
                if (k * SEG >= len) return Resp.error(404, "Not found")
                Resp.file(segment(s, k, min(SEG.toDouble(), len - k * SEG)), "video/mp2t")
            }
            else -> null
        }
    }

    private fun worker(s: Stand, slug: String): Resp {
        val hit = all(s).firstNotNullOfOrNull { o ->
            o.optJSONArray("clips")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("slug") == slug } }?.let { o to it }
        } ?: return Resp.json(JSONObject().put("ok", false).put("error", "clip not found"))
        val (o, c) = hit
        val live = o.optBoolean("live")
        val video = if (live) o.optString("vod") else o.optString("id")
        return Resp.json(JSONObject().put("ok", true).put("videoId", video)
            .put("vodOffset", if (video.isEmpty()) JSONObject.NULL else c.getDouble("t"))
            .put("duration", c.optDouble("duration", 30.0)).put("login", login(o)).put("live", live))
    }

    private fun moments(s: Stand, id: String): Resp {
        val o = all(s).firstOrNull { it.optString("platform") == "twitch" && (it.optString("vod") == id || it.optString("id") == id || (it.optBoolean("live") && login(it) == id)) }
        return Resp.json(JSONObject().put("moments", o?.optJSONArray("moments") ?: JSONArray()))
    }

    /* ---- media ---- */

    private fun hue(t0: Double) = "hue=H=2*PI*(t+$t0)/600"

    // One picture of cols×rows tiles, one every `every` seconds from t0.
    private fun sheet(s: Stand, name: String, t0: Double, every: Double, w: Int, h: Int, cols: Int, rows: Int) =
        s.made("sb/$name.jpg", "-f", "lavfi", "-i", "testsrc2=size=${w}x$h:rate=1000/${(every * 1000).toLong()}:duration=${cols * rows * every}",
            "-vf", "${hue(t0)},tile=${cols}x$rows", "-frames:v", "1", "-q:v", "5")

    // HLS segment k: `dur` seconds of pattern and tone, time-stamped from k×10 s.
    private fun segment(s: Stand, k: Int, dur: Double) =
        s.made("hls/$k-${(dur * 1000).toLong()}.ts", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=15:duration=$dur",
            "-f", "lavfi", "-i", "sine=frequency=${330 + k % 6 * 55}:duration=$dur", "-vf", hue(k * SEG.toDouble()),
            "-c:v", "libx264", "-preset", "ultrafast", "-crf", "30", "-g", "15", "-c:a", "aac", "-b:a", "64k",
            "-output_ts_offset", "${k * SEG}", "-f", "mpegts")
}
