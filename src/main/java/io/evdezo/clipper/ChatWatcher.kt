package io.evdezo.clipper

import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlin.collections.ArrayDeque

/**
 * Live clip detection from VIEWER CHAT. Watches the live chat text and marks
 * hot chat bursts (hype words, emoji, shouting) as moments: Twitch via
 * anonymous read-only IRC (login justinfan#####) and YouTube via the public
 * innertube endpoint.
 *
 * Quality rules:
 *  1. Meaningfulness weight — each hype word or emoji (capped at 3) and a
 *     mostly-caps message raise a single message above 1 "normal", so a
 *     reaction burst weighs more than plain chatter.
 *  2. Baseline = median of quiet history, floored at MIN_BASE (so a near-zero
 *     chat can't fake a spike), and a spike needs the score ratio to reach
 *     THRESHOLD together with MIN_MSGS messages and MIN_CHATTERS authors.
 *  3. Listed bots, !commands and links are ignored, and an author's extra
 *     messages in one tick count only a quarter each.
 */
class ChatWatcher(
    private val link: String,
    startMs: Long,
    private val listener: Listener,
) {
    interface Listener {
        fun onMoment(m: HotMoment, ratio: Double, isNew: Boolean)
        fun onStatus(s: String, error: Boolean = false)
        fun onTick(t: Tick)
        fun onEnded(why: String)
    }

    /**
     * Written by the chat-live thread and read by the tick thread in streamTime, hence volatile.
     */
    @Volatile var startMs = startMs  // corrected to true go-live via Twitch GQL
    val twitch = link.contains("twitch.tv")
    val channel: String = if (twitch) {
        // "twitch.tv/Foo?x" gives "foo". A YouTube link without an 11-character id leaves the
        // channel empty, and youtubeLoop then stops at once.
        link.substringAfter("twitch.tv/").split('/', '?', '#')[0].lowercase()
    } else Regex("""(?:v=|youtu\.be/|/live/|/shorts/)([A-Za-z0-9_-]{11})""")
        .find(link)?.groupValues?.get(1) ?: ""

    // When WE saw the chat open — the fallback clock origin until the real
    // broadcast start (Twitch createdAt) arrives.
    private val began = System.currentTimeMillis()

    data class Tick(
        val msgs: Int, val chatters: Int, val score: Double, val base: Double,
        val ratio: Double, val warm: Boolean, val warmLeft: Int, val hot: Boolean,
    )

    // ---- message store: struct-of-arrays, locked, doubling capacity and
    // hard-capped below — when we hit the cap new messages are dropped.
    private val lock = Any()
    private var ts = LongArray(1024)
    private var who = IntArray(1024)     // author key per message
    private var wt = FloatArray(1024)    // meaningfulness weight per message
    private var n = 0
    private fun add(t: Long, author: Int, w: Float) {
        synchronized(lock) {
            if (n == ts.size) {
                // Capacity only grows from 1024 by doubling, so this check first bites at 262,144
                // messages, not 200,000. Messages stay dropped until the next tick compacts the
                // arrays.
                if (n >= 200_000) return            // hard memory cap
                ts = ts.copyOf(n * 2); who = who.copyOf(n * 2); wt = wt.copyOf(n * 2)
            }
            ts[n] = t; who[n] = author; wt[n] = w; n++
        }
    }
    private val history = ArrayDeque<Double>()   // recent QUIET score ticks
    private var hot = false
    private var hotBase = 0.0
    private var hotStartedMs = 0L          // when THIS burst opened — the 60s cap
    private var onset = 0L                 // chat-clock ms when the current spike began
    private var peak = 0.0
    private var last: HotMoment? = null
    private var lastEnd = 0L               // chat-clock ms when the most recent burst ended
    private var lastRatio = 0.0
    private val momentList = java.util.ArrayList<HotMoment>()
    /** Moments found so far. */
    val moments: List<HotMoment> get() = momentList
    // Messages before this time are damped (raid / gifted-sub storms).
    @Volatile private var dampUntil = 0L
    @Volatile private var sock: javax.net.ssl.SSLSocket? = null
    @Volatile private var stop = false

    companion object {
        /** Hard stop after this (battery saver) — 3 hours. */
        const val MAX_MS = 3 * 60 * 60 * 1000L
        /** Onset of a spike is ~this long before chat notices it (read + react). */
        const val LEAD_IN = 20.0
        /** Chat's lag behind the stream, in seconds. */
        const val CHAT_DELAY = 10.0

        const val BASELINE = 300              // seconds of quiet history kept for the baseline
        const val WARMUP = 120                // seconds of quiet history needed before spikes can fire
        const val TICK = 10                   // seconds — fixed-bucket score cadence
        const val THRESHOLD = 2.5
        const val SUSTAIN = 1.5               // hot = usual x this (hysteresis)
        const val MERGE = 45                  // chat-sec gap that joins spikes
        const val MAX_HOT = 60                // no moment spans more than 60s
        const val MIN_BASE = 3.0
        const val MIN_MSGS = 8                // messages per tick needed for a spike
        const val MIN_CHATTERS = 5            // distinct authors per tick needed for a spike
        const val DELAY = 10                  // chat fan-out/read lag, seconds

        /** Words (lower-case) that mark a hype message. */
        private val HYPE_WORDS = setOf(
            "lol", "lmao", "lmfao", "omg", "kekw", "lul", "lulw", "omegalul", "w",
            "ww", "www", "pog", "poggers", "pogchamp", "clip", "clipit", "bhai", "kya",
            "op", "wtf", "noway", "hahaha", "haha", "xd", ":face-with-tears-of-joy:",
            ":skull:", ":fire:")
        private val HYPE_EMOJI = arrayOf("💀", "😂", "🔥", "🤣", "😭")
        val BOTS = setOf("nightbot", "streamelements", "streamlabs", "moobot", "fossabot",
            "wizebot", "sery_bot", "botrix")
        private val URL_RE = Regex("""https?://|www\.|\.com/|discord\.gg""", RegexOption.IGNORE_CASE)

        /** Meaningfulness weight of one message, in "normal" units: 1, plus
         *  0.75 per hype word, hype emoji or "clip it" request (at most 3 in
         *  total), plus 0.5 for a mostly-uppercase message of 4+ letters. */
        fun weight(text: String): Float {
            var hype = 0
            var letters = 0; var upper = 0
            val n = text.length; var i = 0
            // Stops once three hype words are found. Letters after that point are not counted for
            // the shouting test.
            while (i < n && hype < 3) {
                // A word is a run of letters, digits, ':' and '-'; anything else
                // separates words and is skipped.
                while (i < n && !text[i].isLetterOrDigit() && text[i] != ':') i++
                val ws = i
                while (i < n && (text[i].isLetterOrDigit() || text[i] == ':' || text[i] == '-')) {
                    if (text[i].isLetter()) { letters++; if (text[i].isUpperCase()) upper++ }
                    i++
                }
                // A run longer than 24 characters never counts as a hype word.
                if (i > ws && i - ws <= 24) {
                    if (text.substring(ws, i).lowercase() in HYPE_WORDS) hype++
                }
            }
            // Emoji aren't letters, so the loop above never sees them — scan raw
            // (capped, so a spray of skulls can't swamp the weight either).
            if (hype < 3) for (e in HYPE_EMOJI) if (text.contains(e) && ++hype >= 3) break
            // The literal phrase "clip it" is a direct request for a clip; one extra,
            // bounded bump (shares the 3-word/emoji cap).
            if (hype < 3 && text.contains("clip it", ignoreCase = true)) hype++
            var w = 1f + 0.75f * hype.coerceAtMost(3)
            // More than 80 % uppercase. "OMG LOL" has 6 of 6 letters uppercase and two hype words:
            // 1 + 1.5 + 0.5 = 3.0.
            if (letters >= 4 && upper * 10 > letters * 8) w += 0.5f   // SHOUTING burst
            return w
        }
    }

    fun start() {
        thread(isDaemon = true, name = "chat-src") {
            if (twitch) twitchLoop() else youtubeLoop()
        }
        thread(isDaemon = true, name = "chat-tick") { tickLoop() }
        // Stream-end detection for Twitch runs separately: a GraphQL poll every
        // 3 min tells "offline" apart from a dropped chat connection.
        if (twitch) thread(isDaemon = true, name = "chat-live") { twitchLiveLoop() }
    }

    fun stop() {
        // Closing the socket unblocks the Twitch thread's readLine, so it sees stop at once.
        stop = true; try { sock?.close() } catch (_: Exception) {}
    }

    private fun tickLoop() {
        var nextTick = System.currentTimeMillis() + TICK * 1000L
        while (!stop) {
            val sleep = nextTick - System.currentTimeMillis()
            if (sleep > 0) try { Thread.sleep(sleep) } catch (_: InterruptedException) {}
            if (stop) break
            // Score the window that ended DELAY seconds ago, so messages that arrive late or carry
            // server timestamps still land in their own bucket. With TICK 10 and DELAY 10, a wake
            // at 12:00:20 scores 12:00:00–12:00:10.
            val tickEnd = nextTick - DELAY * 1000L; nextTick += TICK * 1000L
            // A failing tick, including one thrown by the listener, is skipped so that the clock
            // keeps running.
            try { tick(tickEnd) } catch (_: Exception) {}
            // Battery saver: a 3h+ chat session is done by definition.
            if (System.currentTimeMillis() - began > MAX_MS) {
                listener.onEnded("after 3 hours (battery saver)"); stop(); break
            }
        }
    }

    private fun tick(tMs: Long) {
        val winStart = tMs - TICK * 1000L
        val perAuthor = HashMap<Int, FloatArray>()  // author -> [maxWeight, sum of the other weights]
        var lastCount = 0
        synchronized(lock) {
            // Sweep in place: score the messages of [winStart, tMs), drop
            // everything older than tMs and keep the newer ones.
            var w = 0
            for (i in 0 until n) {
                val t = ts[i]
                // Messages older than winStart arrived after their bucket was scored and are
                // discarded unscored. Messages at or after tMs are moved to the front for later
                // ticks.
                if (t < tMs) {
                    if (t >= winStart) {
                        lastCount++
                        val cell = perAuthor.getOrPut(who[i]) { FloatArray(2) }
                        // Keeps each author's heaviest weight in [0] and the sum of the rest in
                        // [1]. Weights 1, 2.5, 1 end as [2.5, 2.0], which scores 2.5 + 0.5 = 3.0.
                        if (wt[i] > cell[0]) { cell[1] += cell[0]; cell[0] = wt[i] } else cell[1] += wt[i]
                    }
                } else { ts[w] = t; who[w] = who[i]; wt[w] = wt[i]; w++ }
            }
            n = w
        }
        // Score in "normal msg" units: each author's heaviest message counts in
        // full and their other messages 0.25x each, so a handful of spammers
        // copy-pasting can't read as a broad chat burst.
        var s = 0.0
        for (cell in perAuthor.values) s += cell[0] + cell[1] * 0.25
        // Needs WARMUP / TICK = 12 quiet ticks. Hot ticks never add to history, so a burst delays
        // warm-up.
        val warm = history.size >= WARMUP / TICK
        // An empty or quiet history is floored at MIN_BASE. A median of 1.2 becomes 3.0, so a
        // spike needs s ≥ 7.5.
        val avg = maxOf(MIN_BASE, median(history))
        val ratio = s / avg

        if (hot) {
            if (s > peak) peak = s
            // Measured against the baseline frozen at onset. With hotBase 4 the burst stays hot
            // while s ≥ 6.
            val persists = s >= hotBase * SUSTAIN
            // Counted from hotStartedMs, which may sit one tick before the triggering window. That
            // tick then uses up part of the 60 s.
            if (!persists || tMs - hotStartedMs >= MAX_HOT * 1000L) {
                hot = false; lastEnd = tMs
                // When the burst ends, upgrade its moment if the peak beat the
                // reported ratio by more than 0.4.
                val sp = last
                if (sp != null) {
                    // Peak over the onset baseline. A peak of 20 on hotBase 4 gives 5.0, which
                    // replaces a reported 3.0 because 5.0 > 3.4.
                    val ppeak = peak / hotBase
                    if (ppeak > lastRatio + 0.4) {
                        lastRatio = ppeak
                        val m = sp.copy(score = norm(ppeak), label = label(ppeak))
                        replace(sp, m); last = m
                        listener.onMoment(m, ppeak, false)
                    }
                }
            }
        } else if (warm && ratio >= THRESHOLD && lastCount >= MIN_MSGS &&
            perAuthor.size >= MIN_CHATTERS) {
            // If the previous quiet tick was already climbing, the burst began
            // one tick earlier than this window.
            val burstStart = if (history.isNotEmpty() && history.last() >= 1.5 * avg)
                winStart - TICK * 1000L else winStart
            hot = true; hotBase = avg; onset = burstStart; hotStartedMs = burstStart; peak = s
            val c = streamTime(burstStart)
            val sp = last
            // A burst soon after the previous one belongs to that moment and
            // only upgrades it when it is a TALLER step up.
            if (sp != null && burstStart - lastEnd < MERGE * 1000L) {
                if (ratio > lastRatio) {
                    lastRatio = ratio
                    val m = sp.copy(score = norm(ratio), label = label(ratio))
                    replace(sp, m); last = m
                    listener.onMoment(m, ratio, false)
                }
            } else {
                lastRatio = ratio
                val m = HotMoment(c, norm(ratio), "chat", label(ratio))
                synchronized(momentList) { momentList.add(m) }
                last = m
                listener.onMoment(m, ratio, true)
            }
        }
        // A tick that just closed a burst has hot false again, so its score is kept as quiet
        // history.
        if (!hot) {                      // spike ticks never poison the baseline
            // Keeps at most BASELINE / TICK = 30 scores.
            history.addLast(s); while (history.size > BASELINE / TICK) history.removeFirst()
        }
        listener.onTick(Tick(lastCount, perAuthor.size, s, avg, ratio, warm,
            maxOf(0, (WARMUP / TICK - history.size) * TICK), hot))
    }

    /** Seeds a synthetic chat moment without any chat activity. */
    fun fakeSpike() {
        val tMs = System.currentTimeMillis() - DELAY * 1000L
        val ratio = 4.0
        // The moment is stamped DELAY before tMs, and streamTime then takes DELAY and LEAD_IN off
        // that.
        val m = HotMoment(streamTime(tMs - DELAY * 1000L), norm(ratio), "chat", label(ratio))
        synchronized(momentList) { momentList.add(m) }
        // Setting lastEnd lets a real burst within MERGE seconds fold into this moment.
        last = m; lastEnd = tMs; lastRatio = ratio
        listener.onMoment(m, ratio, true)
    }

    /** Swap a moment for its updated copy in the master list. */
    private fun replace(old: HotMoment, new: HotMoment) {
        synchronized(momentList) { val i = momentList.indexOf(old); if (i >= 0) momentList[i] = new }
    }

    private fun label(r: Double): String =
        "Chat ${"%.1f".format(r).removeSuffix(".0")}× normal"

    /** Score (over the quiet baseline) -> 0.1..1. 1.3x => 0.10, 6x => 1.0. */
    private fun norm(r: Double) = ((r - 1) / 5).coerceIn(0.1, 1.0)

    /**
     * Example: a message 120 s after the origin maps to 120 - 10 - 20 = 90 s. Anything earlier
     * than 30 s clamps to 0.
     */
    fun streamTime(chatMs: Long) =
        maxOf(0.0, (chatMs - (if (startMs > 0) startMs else began)) / 1000.0 - DELAY - LEAD_IN)

    private fun median(d: ArrayDeque<Double>): Double {
        if (d.isEmpty()) return 0.0
        val s = d.toDoubleArray().sorted()
        // An even count averages the two middle values: [2, 3, 5, 9] gives 4.0.
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }

    private fun onMsg(tMs: Long, author: String, textIn: String) {
        // Drop '!commands and URL/Discord-invite spam before they touch velocity.
        if (textIn.isEmpty() || textIn[0] == '!') return
        if (author.lowercase() in BOTS || URL_RE.containsMatchIn(textIn)) return
        val w = weight(textIn)
        // Right after a raid or a gifted-sub storm the chat is an engineered
        // flood, not a highlight — DAMP its weight (don't drop the message).
        val damped = if (tMs < dampUntil) w * 0.4f else w
        // An author without a name gets a unique key (its timestamp) so the
        // message still counts as its own chatter.
        add(tMs, if (author.isEmpty()) tMs.toInt() else author.hashCode(), damped)
    }

    // ---- Twitch: anonymous read-only IRC -------------------------------

    private fun twitchLoop() {
        listener.onStatus("Connecting to Twitch chat…")
        var backoff = 3000L
        while (!stop) {
            try { twitchSession(); backoff = 3000L } catch (_: Exception) {
                if (stop) return
                listener.onStatus("Twitch chat dropped — reconnecting…", true)
            }
            // Backoff runs 3, 6, 12, 24, 48 and then 60 s. It resets only when a session returns
            // without throwing.
            if (!stop) try { Thread.sleep(backoff); backoff = minOf(60000L, 2 * backoff) } catch (_: InterruptedException) {}
        }
    }

    private fun twitchSession() {
        val s = (SSLSocketFactory.getDefault()
            .createSocket("irc.chat.twitch.tv", 6697) as javax.net.ssl.SSLSocket)
        sock = s
        // The try starts here, so a failed handshake closes the socket too.
        try {
            // After 90 s of silence readLine times out. The session then sends a PING and keeps
            // reading instead of reconnecting.
            s.soTimeout = 90_000
            val out = s.getOutputStream()
            // The tags capability supplies display-name and msg-id. The commands capability
            // delivers USERNOTICE and RECONNECT.
            out.write(("CAP REQ :twitch.tv/tags twitch.tv/commands\r\n" +
                "NICK justinfan${10000 + (Math.random() * 89999).toInt()}\r\n" +
                "JOIN #$channel\r\n").toByteArray())
            out.flush()
            val rd = s.getInputStream().reader().buffered(16_384)
            while (!stop) {
                val line = try { rd.readLine() } catch (_: java.net.SocketTimeoutException) {
                    out.write("PING :keepalive\r\n".toByteArray()); out.flush(); continue
                } ?: throw Exception("closed")
                when {
                    // Echoing the server's PING payload as PONG keeps the server from closing the
                    // connection.
                    line.startsWith("PING") -> { out.write((line.replaceFirst("PING", "PONG") + "\r\n").toByteArray()); out.flush() }
                    " PRIVMSG #" in line -> parseTwitch(line)
                    // A raid or gift-sub storm floods chat: damp weights for 30s.
                    " USERNOTICE #" in line -> if (
                        "msg-id=raid" in line || "msg-id=submysterygift" in line)
                        dampUntil = System.currentTimeMillis() + 30_000
                    " RECONNECT" in line -> throw Exception("reconnect")
                    " JOIN #" in line -> listener.onStatus("Watching #$channel chat")
                }
            }
        } finally { try { s.close() } catch (_: Exception) {} }
    }

    private fun parseTwitch(line: String) {
        var rest = line; var user = ""
        if (rest.startsWith("@")) {
            val sp = rest.indexOf(' '); val tags = rest.substring(1, sp)
            rest = rest.substring(sp + 1)
            val dn = tags.indexOf("display-name=")
            // Skips the 13 characters of "display-name=". An empty value falls back to the nick in
            // the prefix below.
            if (dn >= 0) { val e = tags.indexOf(';', dn); user = tags.substring(dn + 13, if (e < 0) tags.length else e) }
        }
        if (user.isEmpty()) user = rest.substringAfter(':').substringBefore('!')
        // The first " :" after PRIVMSG starts the message text.
        val msgStart = rest.indexOf(" :", rest.indexOf(" PRIVMSG #") + 1)
        // Twitch messages are stamped on receipt. YouTube ones carry server time.
        val tMs = System.currentTimeMillis()
        onMsg(tMs, user, if (msgStart >= 0) rest.substring(msgStart + 2) else "")
    }

    /** Twitch stream-end watcher: polls GraphQL `stream` every 3 min — offline
     *  twice = stopped; a failed poll counts neither way. Doubles as the
     *  broadcast-start anchor extractor. */
    private fun twitchLiveLoop() {
        var misses = 0
        while (!stop) {
            val live: Boolean? = try {
                val c = (java.net.URL("https://gql.twitch.tv/gql").openConnection()
                    as java.net.HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Client-ID", "kimne78kx3ncx6brgo4mv6wki5h1ko")
                    setRequestProperty("Content-Type", "application/json")
                }
                val q = org.json.JSONObject().put("query",
                    "query{user(login:" + org.json.JSONObject.quote(channel) + "){stream{createdAt}}}").toString()
                c.outputStream.use { it.write(q.toByteArray()) }
                val r = c.inputStream.bufferedReader().readText()
                val s = org.json.JSONObject(r).optJSONObject("data")
                    ?.optJSONObject("user")?.optJSONObject("stream")
                if (s != null) {
                    // True broadcast start — anchors the stream clock. One-shot
                    // (only while 0) so it can't yo-yo.
                    try { if (startMs <= 0L)
                        startMs = java.time.Instant.parse(s.getString("createdAt")).toEpochMilli()
                    } catch (_: Exception) {}
                    true
                } else false
            } catch (_: Exception) {
                null  // unknown: leave the miss count as it is
            }
            if (live == true) misses = 0
            else if (live == false && ++misses >= 2) {
                listener.onEnded("the stream ended"); stop(); return
            }
            // Sleeps in 1 s steps so that stop() ends this thread within a second.
            for (s in 0 until 180) { if (stop) return; Thread.sleep(1000) }
        }
    }

    // ---- YouTube: innertube live_chat ----------------------------------

    private fun youtubeLoop() {
        if (channel.isEmpty()) { listener.onStatus("YouTube chat unavailable (no video id)", true); return }
        var failures = 0
        var backoff = 10_000L
        while (!stop) {
            try {
                listener.onStatus("Connecting to YouTube chat…")
                val html = get("https://www.youtube.com/live_chat?is_popout=1&v=$channel")
                val apiKey = Regex(""""INNERTUBE_API_KEY":"([^"]+)"""").find(html)?.groupValues?.get(1)
                val ver = Regex(""""INNERTUBE_CLIENT_VERSION":"([^"]+)"""").find(html)?.groupValues?.get(1)
                    ?: "2.20251101.00.00"
                var token = Regex(""""reloadContinuationData":\{"continuation":"([^"]+)"""")
                    .findAll(html).map { it.groupValues[1] }.toList().getOrNull(1)
                if (token == null) token = Regex(""""continuations":\[\{"\w+ContinuationData":\{[^\[]*?"continuation":"([^"]+)"""")
                    .find(html)?.groupValues?.get(1)
                if (apiKey == null || token == null) {
                    if ("Chat is disabled" in html || html.contains("chat is disabled", ignoreCase = true)) {
                        listener.onStatus("YouTube chat is off for this stream", true); return
                    }
                    throw Exception("no chat continuation")
                }
                listener.onStatus("Watching YouTube chat")
                backoff = 10_000; failures = 0
                var cont = token
                while (!stop && cont != null) {
                    val body = org.json.JSONObject()
                        .put("context", org.json.JSONObject().put("client",
                            org.json.JSONObject().put("clientName", "WEB").put("clientVersion", ver).put("hl", "en")))
                        .put("continuation", cont).toString()
                    val resp = org.json.JSONObject(
                        post("https://www.youtube.com/youtubei/v1/live_chat/get_live_chat?key=$apiKey&prettyPrint=false", body))
                    val liveCont = resp.optJSONObject("continuationContents")?.optJSONObject("liveChatContinuation")
                    // A response without liveChatContinuation is taken as the chat closing.
                    if (liveCont == null) { listener.onEnded("the stream ended (chat closed)"); stop(); return }
                    liveCont.optJSONArray("actions")?.let { parseYouTube(it) }
                    val ct = liveCont.optJSONArray("continuations")?.optJSONObject(0)
                    var wait = 5000L
                    val next = ct?.optJSONObject("invalidationContinuationData")
                        ?: ct?.optJSONObject("timedContinuationData")
                        ?: ct?.optJSONObject("reloadContinuationData")
                    cont = next?.optString("continuation")?.takeIf { it.isNotEmpty() }
                    if (next != null) wait = next.optLong("timeoutMs", 5000)
                    // The server's suggested wait is held to 2–10 s and slept in 500 ms slices, so
                    // stop is noticed quickly.
                    wait = wait.coerceIn(2000, 10000)
                    var slept = 0L
                    while (!stop && slept < wait) { Thread.sleep(500); slept += 500 }
                }
            } catch (e: Exception) {
                if (stop) return
                // read() puts the status code in the message, so a 429 reports blocking on the
                // first failure.
                if (++failures >= 3 || "429" in (e.message ?: ""))
                    listener.onStatus("YouTube chat unavailable — YouTube is blocking for now, retrying in ${backoff/1000}s", true)
                else listener.onStatus("YouTube chat: reconnecting…", true)
                try { Thread.sleep(backoff) } catch (_: InterruptedException) {}
                // Backoff runs 10, 20, 40, 80 and then 120 s. It resets only after a page yields a
                // continuation.
                backoff = minOf(120_000, backoff * 2)
            }
        }
    }

    private fun parseYouTube(actions: org.json.JSONArray) {
        for (i in 0 until actions.length()) {
            val item = actions.optJSONObject(i)?.optJSONObject("addChatItemAction")
                ?.optJSONObject("item") ?: continue
            val r = item.optJSONObject("liveChatTextMessageRenderer")
                ?: item.optJSONObject("liveChatPaidMessageRenderer") ?: continue
            val runs = r.optJSONObject("message")?.optJSONArray("runs")
            val sb = StringBuilder()
            if (runs != null) for (k in 0 until runs.length()) {
                val t = runs.optJSONObject(k) ?: continue
                if (t.has("text")) sb.append(t.optString("text"))
                else t.optJSONObject("emoji")?.let {
                    // Emoji runs contribute their first shortcut, such as ":fire:", which
                    // HYPE_WORDS can match.
                    sb.append(it.optJSONArray("shortcuts")?.optString(0) ?: it.optString("emojiId"))
                }
            }
            val tUsec = r.optString("timestampUsec").toLongOrNull()
            val tMs = if (tUsec != null) tUsec / 1000 else System.currentTimeMillis()
            // Prefers the channel id over the display name, so renamed or duplicate names stay
            // separate authors.
            val who = r.optString("authorExternalChannelId")
                .ifEmpty { r.optJSONObject("authorName")?.optString("simpleText") ?: "" }
            onMsg(tMs, who, sb.toString())
        }
    }

    // ---- HTTP helpers ---------------------------------------------------

    private fun conn(u: String): java.net.HttpURLConnection =
        (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36")
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            setRequestProperty("Cookie", "SOCS=CAI; CONSENT=YES+1")
        }

    private fun read(c: java.net.HttpURLConnection): String {
        // Throws on any 4xx/5xx so that callers back off. The message carries the code.
        if (c.responseCode >= 400) throw Exception("HTTP ${c.responseCode}")
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    private fun get(u: String): String = read(conn(u))

    private fun post(u: String, body: String): String {
        val c = conn(u).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use { it.write(body.toByteArray()) }
        return read(c)
    }
}
