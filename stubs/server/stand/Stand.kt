// Stand-in server for every network host the app names (its own backend, discovery, config,
// YouTube, Twitch, the clip worker, model downloads). The hosts are routed to 127.0.0.1 by the
// hosts file that stubs/prepare.sh writes; TLS uses the self-signed certificate made there.
// Answers are computed from a world file (-Dstand.world, default stubs/server/world.json).
package stand

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Req(val method: String, val host: String, val path: String, val query: Map<String, String>,
          val headers: Map<String, String>, val body: ByteArray) {
    fun text() = String(body)
    fun json() = if (body.isEmpty()) JSONObject() else JSONObject(text())
    fun header(name: String) = headers[name.lowercase()]
}

class Resp(val code: Int, val body: ByteArray, val type: String = "application/json",
           val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(o: Any, code: Int = 200) = Resp(code, o.toString().toByteArray())
        fun text(s: String, code: Int = 200, type: String = "text/plain; charset=utf-8") = Resp(code, s.toByteArray(), type)
        fun file(f: File, type: String) = Resp(200, f.readBytes(), type)
        fun error(code: Int, detail: String) = json(JSONObject().put("detail", detail), code)
    }
}

object Stand {
    val dir = File(System.getProperty("stand.dir") ?: "target/stand").apply { mkdirs() }
    val world: JSONObject by lazy {
        JSONObject(File(System.getProperty("stand.world") ?: "stubs/server/world.json").readText())
    }
    val ssl: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(File(dir, "ks.p12")).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, "changeit".toCharArray())
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
    /** Mail the stand-in "sends" (sign-in codes): read by tests and tries at /_stand/outbox. */
    val outbox = JSONArray()

    private class Route(val host: String, val prefix: String, val h: (Req) -> Resp?)
    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** Handles requests to [host] whose path starts with [prefix]; the longest prefix wins. */
    @Synchronized fun route(host: String, prefix: String, h: (Req) -> Resp?) {
        routes += Route(host, prefix, h); routes.sortByDescending { it.prefix.length }
    }

    /** Starts the server once per JVM; true when this call (or an earlier one here) owns port 443. */
    @Synchronized fun start(): Boolean {
        if (server != null) return true
        val s = try { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64) } catch (e: BindException) { return false }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand").apply { isDaemon = true } }
        s.createContext("/") { ex -> serve(ex) }
        route("", "/_stand/outbox") { Resp.json(synchronized(outbox) { JSONArray(outbox.toString()) }) }
        Feeds.install(this)
        ChatFeed.install(this)
        Api.install(this)
        Picker.install(this)
        Media.install(this)
        s.start(); server = s
        return true
    }

    /** A media file made once with ffmpeg (`ffmpeg -y <args> <file>`) and kept under the stand-in's dir. */
    @Synchronized fun made(name: String, vararg args: String): File {
        val f = File(dir, "media/$name")
        if (f.length() > 0) return f
        f.parentFile.mkdirs()
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + f.path).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ffmpeg: $log" }
        return f
    }

    fun mail(to: String, subject: String, text: String) {
        synchronized(outbox) { outbox.put(JSONObject().put("to", to).put("subject", subject).put("text", text)) }
    }

    private fun serve(ex: HttpExchange) {
        try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(ex.requestMethod, host, uri.path, query, headers, ex.requestBody.readBytes())
            val r = synchronized(this) { routes.toList() }
                .filter { (it.host == host || it.host == "") && req.path.startsWith(it.prefix) }
                .firstNotNullOfOrNull { it.h(req) } ?: Resp.error(404, "Not found")
            ex.responseHeaders.add("Content-Type", r.type)
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            ex.responseBody.use { it.write(r.body) }
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally { ex.close() }
    }

    /** Runs the stand-in server on its own until the process is stopped. */
    @JvmStatic fun main(args: Array<String>) {
        check(start()) { "port 443 is taken" }
        println("stand-in server up"); Thread.currentThread().join()
    }
}
