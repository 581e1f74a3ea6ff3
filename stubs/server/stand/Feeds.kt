// Stand-in routes for the discovery feed (Trending) and the remote config (Gate), computed from
// the world file's streams and config.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

object Feeds {
    fun install(s: Stand) {
        s.route("config-host.example", "/config") { Resp.json(s.world.optJSONObject("config") ?: JSONObject()) }
        s.route("discovery.example", "/trending") { trending(s.world, it) }
        s.route("discovery.example", "/thumb/") { r ->
            val id = r.path.removePrefix("/thumb/").removeSuffix(".jpg")
            val hue = (id.hashCode() and 0xff) * 360 / 256
            Resp.file(s.made("thumb-$id.jpg", "-f", "lavfi", "-i", "testsrc2=size=320x180", "-vf", "hue=h=$hue", "-frames:v", "1"), "image/jpeg")
        }
    }

    /** Streams of the world, live first then by viewers, narrowed to `platform` and cut to `limit`. */
    fun trending(world: JSONObject, r: Req): Resp {
        val platform = r.query["platform"] ?: "all"
        val limit = r.query["limit"]?.toIntOrNull() ?: 50
        val now = System.currentTimeMillis()
        val items = streams(world)
            .filter { platform == "all" || it.optString("platform") == platform }
            .sortedWith(compareBy({ !it.optBoolean("live", true) }, { -it.optLong("viewers") }))
            .take(limit)
            .map { o ->
                JSONObject().apply {
                    for (k in listOf("platform", "url", "title", "channel", "game", "gameKey", "lang", "viewers", "live")) if (o.has(k)) put(k, o.get(k))
                    put("thumb", "https://discovery.example/thumb/${o.optString("id")}.jpg")
                    put("startedAt", Instant.ofEpochMilli(now - o.optLong("startedMinutesAgo") * 60_000).toString())
                    o.optJSONArray("moments")?.let { put("moments", it) }
                }
            }
        return Resp.json(JSONObject().put("items", JSONArray(items)).put("updated", now))
    }

    fun streams(world: JSONObject): List<JSONObject> =
        world.optJSONArray("streams")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
}
