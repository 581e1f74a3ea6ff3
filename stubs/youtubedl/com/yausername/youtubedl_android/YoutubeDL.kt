// Stand-in for youtubedl-android's yt-dlp runner (its Python and binaries run on Android only).
// It reads the video's metadata for a URL as JSON from the site's host (GET /_stand/ytdlp?url=…,
// answered by the stand-in server) and answers the --print templates the app sends from it:
// %(field)s, %(field)j, %(.{a,b})j and %(formats.:.{a,b})j.
package com.yausername.youtubedl_android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

class YoutubeDLException(message: String, cause: Throwable? = null) : Exception(message, cause)

class YoutubeDLRequest(val url: String) {
    val options = ArrayList<Pair<String, String?>>()
    fun addOption(option: String): YoutubeDLRequest { options += option to null; return this }
    fun addOption(option: String, argument: String): YoutubeDLRequest { options += option to argument; return this }
}

class YoutubeDLResponse(val out: String, val err: String)

object YoutubeDL {
    class CanceledException : Exception("canceled")

    @Volatile private var ready = false
    private val running = ConcurrentHashMap<String, HttpURLConnection>()
    private val canceled = ConcurrentHashMap.newKeySet<String>()

    @JvmStatic fun getInstance() = this

    /**
     * Unlike the library's init, which unpacks Python and yt-dlp, this only sets the flag execute
     * checks.
     */
    fun init(appContext: Context) { ready = true }

    fun destroyProcessById(id: String): Boolean {
        val c = running[id] ?: return false
        canceled += id; c.disconnect(); return true
    }

    /**
     * The callback is never called here, whereas the library reports download progress through it.
     */
    fun execute(request: YoutubeDLRequest, processId: String? = null,
                callback: ((Float, Long, String) -> Unit)? = null): YoutubeDLResponse {
        if (!ready) throw YoutubeDLException("instance not initialized")
        val u = URL(request.url)
        val c = URL("https://${u.host}/_stand/ytdlp?url=" + URLEncoder.encode(request.url, "UTF-8")).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 15000
        if (processId != null) running[processId] = c
        val info = try {
            val code = c.responseCode
            val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
            if (code != 200) throw YoutubeDLException(runCatching { JSONObject(body).getString("detail") }.getOrDefault("ERROR: HTTP $code"))
            JSONObject(body)
        } catch (e: YoutubeDLException) { throw e
        } catch (e: Exception) {
            if (processId != null && canceled.remove(processId)) throw CanceledException()
            throw YoutubeDLException("ERROR: Unable to download webpage: $e", e)
        } finally { if (processId != null) running.remove(processId) }
        val out = request.options.filter { it.first == "--print" }.joinToString("") { fill(it.second.orEmpty(), info) + "\n" }
        val err = if (request.options.any { it.first == "--verbose" })
            "[${info.optString("extractor", "generic")}] ${info.optString("id")}: Downloading webpage\n" else ""
        return YoutubeDLResponse(out, err)
    }

    /** Replaces each %(path)s / %(path)j / %(path)d in [template] with the value at path in [info]. */
    private fun fill(template: String, info: JSONObject) = Regex("%\\(([^)]*)\\)([sjd])").replace(template) { m ->
        val v = pick(info, m.groupValues[1].split('.'))
        when (m.groupValues[2]) {
            "j" -> when (v) { null -> "null"; is String -> JSONObject.quote(v); else -> v.toString() }
            "d" -> (v as? Number)?.toLong()?.toString() ?: "NA"
            else -> v?.toString() ?: "NA"
        }
    }

    /** A path of keys; "" is the object itself, ":" maps the rest over a list, "{a,b}" keeps those keys. */
    private fun pick(v: Any?, path: List<String>): Any? {
        if (v == null || v == JSONObject.NULL) return null
        if (path.isEmpty()) return v
        val k = path[0]; val rest = path.drop(1)
        return when {
            k.isEmpty() -> pick(v, rest)
            k == ":" -> (v as? JSONArray)?.let { a -> JSONArray((0 until a.length()).map { pick(a.get(it), rest) ?: JSONObject.NULL }) }
            k.startsWith("{") -> (v as? JSONObject)?.let { o ->
                JSONObject().apply { for (f in k.trim('{', '}').split(',')) pick(o.opt(f), rest)?.let { put(f, it) } }
            }
            v is JSONObject -> pick(v.opt(k), rest)
            v is JSONArray -> k.toIntOrNull()?.let { pick(v.opt(it), rest) }
            else -> null
        }
    }
}
