// Stand-in routes the moment picker reads: YouTube's player response and watch page (storyboard
// spec, length, caption tracks), storyboard sheets and clip pages; Twitch's GQL (videos, streams
// and their archives) and seek-preview boards beside the HLS that Media serves; the Twitch clip
// worker; discovery's moments. All computed from the world file's streams; the sheets are ffmpeg
// test patterns whose hue turns with stream time.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import kotlin.math.ceil

object Picker {
    /** The Client-ID the app's GQL calls carry; other calls are refused as Twitch does. */
    const val CLIENT_ID = "kimne78kx3ncx6brgo4mv6wki5h1ko"
    private val born = System.currentTimeMillis()

    fun install(s: Stand) {
        s.route("www.youtube.com", "/youtubei/v1/player") { r -> youtube(s, r.json().optString("videoId"))?.let { Resp.text(raw(player(it)), type = "application/json") } }
        s.route("www.youtube.com", "/watch") { r -> youtube(s, r.query["v"] ?: "")?.let { Resp.text(page("ytInitialPlayerResponse", player(it)), type = "text/html; charset=utf-8") } }
        s.route("www.youtube.com", "/clip/") { r -> ytClip(s, r.path.removePrefix("/clip/")) }
        s.route("i.ytimg.com", "/sb/") { r -> ytSheet(s, r) }
        s.route("gql.twitch.tv", "/gql") { r -> gql(s, r) }
        s.route("localhost", "/hls/") { r -> boards(s, r) }
        s.route("clip-worker.example", "/clip") { r -> worker(s, r.query["slug"] ?: "") }
        s.route("discovery.example", "/moments") { r -> moments(s, r.query["id"] ?: "") }
    }

    /* ---- the world ---- */

    private fun streams(s: Stand) = Feeds.streams(s.world)
    private fun ytId(o: JSONObject) = Regex("v=([A-Za-z0-9_-]{11})").find(o.optString("url"))?.groupValues?.get(1)
    private fun youtube(s: Stand, id: String) = streams(s).firstOrNull { it.optString("platform") == "youtube" && ytId(it) == id }
    private fun twitch(o: JSONObject) = o.optString("platform") == "twitch"
    private fun login(o: JSONObject) = o.optString("channel").lowercase().replace(" ", "")
    /** A Twitch VOD by id: a past video, or the archive of a live stream. */
    private fun vod(s: Stand, id: String) = streams(s).firstOrNull {
        twitch(it) && (it.optString("vod") == id || it.optString("url").endsWith("/videos/$id"))
    }

    /** A stream's length: a video's duration, or how long a live stream has run. */
    private fun length(o: JSONObject) =
        if (o.optBoolean("live")) o.optLong("startedMinutesAgo") * 60 + (System.currentTimeMillis() - born) / 1000.0
        else (o.optInt("duration", 120) / 5 * 5).toDouble()

    private fun clip(s: Stand, key: String, value: String) = streams(s).firstNotNullOfOrNull { o ->
        o.optJSONArray("clips")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString(key) == value } }?.let { o to it }
    }

    /* ---- YouTube ---- */

    private fun player(o: JSONObject): JSONObject {
        val id = ytId(o)!!; val len = length(o).toInt()
        // Storyboard levels: 48×27 over 100 frames, then 80×45 and 160×90 every 2 s.
        val n = ceil(len / 2.0).toInt().coerceAtLeast(1)
        val spec = "https://i.ytimg.com/sb/$id/storyboard3_L\$L/\$N.jpg?sqp=stand" +
            "|48#27#100#10#10#0#default#rs0|80#45#$n#10#10#2000#M\$M#rs1|160#90#$n#5#5#2000#M\$M#rs2"
        val tracks = JSONArray()
        if (o.has("captions")) tracks.put(JSONObject().put("languageCode", o.optString("lang", "en")).put("kind", "asr")
            .put("baseUrl", "https://www.youtube.com/api/timedtext?v=$id&lang=${o.optString("lang", "en")}&kind=asr"))
        return JSONObject()
            .put("videoDetails", JSONObject().put("videoId", id).put("title", o.optString("title")).put("lengthSeconds", "$len")
                .put("author", o.optString("channel")).put("isLive", o.optBoolean("live")))
            .put("storyboards", JSONObject().put("playerStoryboardSpecRenderer", JSONObject().put("spec", spec)))
            .put("captions", JSONObject().put("playerCaptionsTracklistRenderer", JSONObject().put("captionTracks", tracks)))
    }

    // JSON as the pages carry it: slashes plain, ampersands escaped.
    private fun raw(o: JSONObject) = o.toString().replace("\\/", "/")
    private fun page(name: String, o: JSONObject) =
        "<!DOCTYPE html><html><head><title>stand-in</title></head><body><script>var $name = ${raw(o).replace("&", "\\u0026")};</script></body></html>"

    // Sheet M of storyboard level L (or its one "default" sheet).
    private fun ytSheet(s: Stand, r: Req): Resp? {
        val m = Regex("/sb/([A-Za-z0-9_-]{11})/storyboard3_L(\\d)/(default|M(\\d+))\\.jpg").matchEntire(r.path) ?: return null
        val o = youtube(s, m.groupValues[1]) ?: return null
        val level = m.groupValues[2].toInt(); val sheet = m.groupValues[4].toIntOrNull() ?: 0
        val (w, h, side) = listOf(Triple(48, 27, 10), Triple(80, 45, 10), Triple(160, 90, 5)).getOrNull(level) ?: return null
        val every = if (level == 0) length(o) / 100 else 2.0
        return Resp.file(sheet(s, "yt-${m.groupValues[1]}-L$level-$sheet", sheet * side * side * every, every, w, h, side, side), "image/jpeg")
    }

    private fun ytClip(s: Stand, id: String): Resp {
        val (o, c) = clip(s, "id", id) ?: return Resp.text(page("ytInitialData", JSONObject()), type = "text/html; charset=utf-8")
        val data = JSONObject()
            .put("clipConfig", JSONObject().put("postId", "stand-$id")
                .put("startTimeMs", "${(c.getDouble("start") * 1000).toLong()}").put("endTimeMs", "${(c.getDouble("end") * 1000).toLong()}"))
            .put("videoDetails", JSONObject().put("videoId", ytId(o)).put("title", o.optString("title")).put("isLive", o.optBoolean("live")))
        return Resp.text(page("ytInitialPlayerResponse", data), type = "text/html; charset=utf-8")
    }

    /* ---- Twitch ---- */

    private fun gql(s: Stand, r: Req): Resp {
        if (r.header("client-id") != CLIENT_ID) return Resp.json(JSONObject().put("error", "Bad Request").put("status", 400)
            .put("message", "The \"Client-ID\" header is missing from the request."), 400)
        val q = r.json().optString("query")
        val data = JSONObject()
        Regex("video\\(id:\"(\\d+)\"\\)").find(q)?.let { m ->
            val id = m.groupValues[1]
            data.put("video", vod(s, id)?.let { JSONObject().put("seekPreviewsURL", previews(it, id)).put("lengthSeconds", length(it).toInt()) } ?: JSONObject.NULL)
        }
        Regex("user\\(login:\"([^\"]+)\"\\)").find(q)?.let { m ->
            val ch = streams(s).filter { twitch(it) && login(it) == m.groupValues[1].lowercase() }
            val live = ch.firstOrNull { it.optBoolean("live") }
            data.put("user", if (ch.isEmpty()) JSONObject.NULL else JSONObject().put("stream", live?.let { o ->
                JSONObject().put("createdAt", Instant.ofEpochMilli(born - o.optLong("startedMinutesAgo") * 60_000).toString())
                    .put("archiveVideo", o.optString("vod").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", it).put("seekPreviewsURL", previews(o, it)) } ?: JSONObject.NULL)
            } ?: JSONObject.NULL))
        }
        return Resp.json(JSONObject().put("data", data))
    }

    // Beside the video's HLS (Media's /hls/<key>/…), as Twitch keeps them beside its renditions.
    private fun previews(o: JSONObject, id: String) = "https://localhost/hls/${Media.key(o.optString("url"))}/storyboards/$id-info.json"

    // A past video's boards ("low" 10×10 of 80×45, "high" 5×5 of 160×90) and their sheets; a live
    // archive, or a video marked "storyboards": false, has none.
    private fun boards(s: Stand, r: Req): Resp? {
        val p = Regex("/hls/[^/]+/storyboards/(\\d+)-(info\\.json|(low|high)-(\\d+)\\.jpg)").matchEntire(r.path) ?: return null
        val id = p.groupValues[1]
        val o = vod(s, id) ?: return null
        if (o.optBoolean("live") || !o.optBoolean("storyboards", true)) return Resp.error(403, "Access Denied")
        val len = length(o); val every = maxOf(2.0, ceil(len / 200)); val n = ceil(len / every).toInt()
        val kinds = listOf(Triple("low", 80, 10), Triple("high", 160, 5))
        if (p.groupValues[3].isEmpty()) return Resp.json(JSONArray(kinds.map { (q, w, side) ->
            JSONObject().put("quality", q).put("width", w).put("height", w * 9 / 16).put("cols", side).put("rows", side)
                .put("count", n).put("interval", every)
                .put("images", JSONArray(List((n + side * side - 1) / (side * side)) { "$id-$q-$it.jpg" }))
        }))
        val (q, w, side) = kinds.first { it.first == p.groupValues[3] }
        val sheet = p.groupValues[4].toInt()
        return Resp.file(sheet(s, "tw-$id-$q-$sheet", sheet * side * side * every, every, w, w * 9 / 16, side, side), "image/jpeg")
    }

    private fun worker(s: Stand, slug: String): Resp {
        val (o, c) = clip(s, "slug", slug) ?: return Resp.json(JSONObject().put("ok", false).put("error", "clip not found"))
        val live = o.optBoolean("live")
        val video = if (live) o.optString("vod") else o.optString("url").substringAfterLast('/')
        return Resp.json(JSONObject().put("ok", true).put("videoId", video)
            .put("vodOffset", if (video.isEmpty()) JSONObject.NULL else c.getDouble("t"))
            .put("duration", c.optDouble("duration", 30.0)).put("login", login(o)).put("live", live))
    }

    private fun moments(s: Stand, id: String): Resp {
        val o = vod(s, id) ?: streams(s).firstOrNull { twitch(it) && it.optBoolean("live") && login(it) == id }
        return Resp.json(JSONObject().put("moments", o?.optJSONArray("moments") ?: JSONArray()))
    }

    // One picture of cols×rows tiles, one every `every` seconds from t0.
    private fun sheet(s: Stand, name: String, t0: Double, every: Double, w: Int, h: Int, cols: Int, rows: Int) =
        s.made("sb/$name.jpg", "-f", "lavfi", "-i", "testsrc2=size=${w}x$h:rate=1000/${(every * 1000).toLong()}:duration=${cols * rows * every}",
            "-vf", "hue=H=2*PI*(t+$t0)/600,tile=${cols}x$rows", "-frames:v", "1", "-q:v", "5")
}
