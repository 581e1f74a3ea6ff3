// Stand-in for the live chats ChatWatcher reads: Twitch's IRC over TLS (irc.chat.twitch.tv:6697)
// and YouTube's live chat page and its get_live_chat API (Twitch's GQL is Picker.kt's). Each
// viewer hears the world file's chat lines of the stream (`chat`: [t, author, text], t in seconds
// after the viewer joined) at their times.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

object ChatFeed {
    fun install(s: Stand) {
        s.route("www.youtube.com", "/live_chat") { r -> page(s.world, r.query["v"].orEmpty()) }
        s.route("www.youtube.com", "/youtubei/v1/live_chat/get_live_chat") { r -> more(s.world, r) }
        val irc = s.ssl.serverSocketFactory.createServerSocket(6697, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "stand-irc") {
            while (true) { val c = irc.accept(); thread(isDaemon = true, name = "stand-irc-viewer") { viewer(s.world, c) } }
        }
    }

    /** The world's stream of a YouTube video id or a Twitch channel login. */
    private fun stream(w: JSONObject, key: String) = Feeds.streams(w).firstOrNull { Media.key(it.optString("url")) == key }
    private fun lines(st: JSONObject?) = st?.optJSONArray("chat")?.let { a -> (0 until a.length()).map { a.getJSONArray(it) } } ?: emptyList()

    /** One IRC viewer: answers CAP, NICK, PING and JOIN, then plays the channel's chat lines. */
    private fun viewer(w: JSONObject, c: Socket) = runCatching {
        c.use {
            val out = c.getOutputStream()
            fun send(l: String) = synchronized(out) { out.write("$l\r\n".toByteArray()); out.flush() }
            var nick = "justinfan"
            val rd: BufferedReader = c.getInputStream().bufferedReader()
            while (true) {
                val l = rd.readLine() ?: break
                when {
                    l.startsWith("PING") -> send(l.replaceFirst("PING", "PONG"))
                    l.startsWith("CAP REQ") -> send(":tmi.twitch.tv CAP * ACK ${l.substringAfter("CAP REQ ")}")
                    l.startsWith("NICK ") -> { nick = l.substringAfter(' ').trim(); send(":tmi.twitch.tv 001 $nick :Welcome, GLHF!") }
                    l.startsWith("JOIN #") -> {
                        val chan = l.substringAfter('#').trim().lowercase()
                        send(":$nick!$nick@$nick.tmi.twitch.tv JOIN #$chan")
                        val lines = lines(stream(w, chan)?.takeIf { it.optBoolean("live", true) })
                        val joined = System.currentTimeMillis()
                        thread(isDaemon = true, name = "stand-irc-chat") {
                            runCatching {
                                for (m in lines) {
                                    Thread.sleep(maxOf(0L, joined + (m.getDouble(0) * 1000).toLong() - System.currentTimeMillis()))
                                    val who = m.getString(1)
                                    send("@display-name=$who;tmi-sent-ts=${System.currentTimeMillis()} :${who.lowercase()}!${who.lowercase()}@${who.lowercase()}.tmi.twitch.tv PRIVMSG #$chan :${m.getString(2)}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** The popout chat page: the innertube key and version, and the Top chat and Live chat continuations. */
    private fun page(w: JSONObject, v: String): Resp {
        val st = stream(w, v) ?: return Resp.text("<html><body>This video isn't available.</body></html>", 404, "text/html")
        if (!st.optBoolean("live", true)) return Resp.text("<html><body>Chat is disabled for this live stream.</body></html>", 200, "text/html")
        val now = System.currentTimeMillis()
        fun cont(top: Int) = "{\"reloadContinuationData\":{\"continuation\":\"${token(v, now, 0)}.$top\",\"clickTrackingParams\":\"x\"}}"
        return Resp.text("<html><head><script>ytcfg.set({\"INNERTUBE_API_KEY\":\"stand-key\",\"INNERTUBE_CLIENT_VERSION\":\"2.20250101.00.00\"});" +
            "window[\"ytInitialData\"] = {\"contents\":{\"liveChatRenderer\":{\"header\":{\"viewSelector\":{\"subMenuItems\":[" +
            "{\"title\":\"Top chat\",\"continuation\":${cont(1)}},{\"title\":\"Live chat\",\"continuation\":${cont(0)}}]}}}}};" +
            "</script></head><body></body></html>", 200, "text/html; charset=utf-8")
    }

    /** `<video>.<joined ms>.<next line>`, with `.1` after it on the Top chat token. */
    private fun token(v: String, joined: Long, next: Int) = "$v.$joined.$next"

    /** The chat lines due since the continuation was handed out, and the next continuation. */
    private fun more(w: JSONObject, r: Req): Resp {
        val p = r.json().optString("continuation").split('.')
        val st = p.getOrNull(0)?.let { stream(w, it) }?.takeIf { it.optBoolean("live", true) }
        val joined = p.getOrNull(1)?.toLongOrNull()
        if (st == null || joined == null) return Resp.json(JSONObject().put("responseContext", JSONObject()))
        val all = lines(st); var next = p.getOrNull(2)?.toIntOrNull() ?: 0
        val actions = JSONArray()
        while (next < all.size && joined + all[next].getDouble(0) * 1000 <= System.currentTimeMillis()) {
            val m = all[next++]; val at = joined + (m.getDouble(0) * 1000).toLong()
            actions.put(JSONObject().put("addChatItemAction", JSONObject().put("item", JSONObject().put("liveChatTextMessageRenderer",
                JSONObject().put("message", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", m.getString(2)))))
                    .put("authorName", JSONObject().put("simpleText", m.getString(1)))
                    .put("authorExternalChannelId", "UC" + m.getString(1).lowercase()).put("timestampUsec", "${at * 1000}")))))
        }
        return Resp.json(JSONObject().put("continuationContents", JSONObject().put("liveChatContinuation", JSONObject()
            .put("actions", actions).put("continuations", JSONArray().put(JSONObject().put("timedContinuationData",
                JSONObject().put("continuation", token(p[0], joined, next)).put("timeoutMs", 2000)))))))
    }
}
