package io.evdezo.clipper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.evdezo.clipper.ui.Snack
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Support chat with the founder.
 *
 * Every request rides Account.call. The message history and the outbox of messages still to be
 * sent are kept in prefs; the founder profile (name, handle, reply hint) arrives with every fetch.
 */
object Chat {

    const val POLL_MS = 10_000L

    private val lock = Any()
    private val ui = Handler(Looper.getMainLooper())
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("chat", Context.MODE_PRIVATE)

    var founderName = "founder_example"; private set
    var founderHandle = "founder_example"; private set
    var replyHint = "Usually replies within a day"; private set

    // ---- Change stream ----

    private val listeners = ArrayList<() -> Unit>()
    fun listen(f: () -> Unit) { synchronized(listeners) { listeners.add(f) } }
    fun unlisten(f: () -> Unit) { synchronized(listeners) { listeners.remove(f) } }
    internal fun changed() {
        // Listeners are copied under the lock and called on the main thread, so a listener may
        // unlisten while being called. An exception in one listener does not stop the rest.
        ui.post { synchronized(listeners) { listeners.toList() }.forEach { try { it() } catch (_: Exception) {} } }
        Account.notifyChanged()
    }

    // ---- Local store -------------------------------------------------------------------------

    private fun arr(c: Context, key: String): JSONArray =
        prefs(c).getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun list(a: JSONArray): MutableList<JSONObject> =
        (0 until a.length()).mapNotNullTo(mutableListOf()) { a.optJSONObject(it) }

    fun messages(c: Context): List<JSONObject> = synchronized(lock) { list(arr(c, "messages")) }
    fun outbox(c: Context): List<JSONObject> = synchronized(lock) { list(arr(c, "outbox")) }

    private fun saveOutbox(c: Context, l: List<JSONObject>) =
        prefs(c).edit().putString("outbox", JSONArray(l).toString()).apply()

    /** Anything in the chat — history or something waiting to go. */
    fun active(c: Context) = messages(c).isNotEmpty() || outbox(c).isNotEmpty()

    /**
     * A row naming no sender counts as the user's, so it never makes the chat unread.
     */
    fun from(m: JSONObject) = m.optString("from").ifBlank { m.optString("sender") }.ifBlank { "user" }
    /**
     * Server rows carry "at". Outbox rows only have "created_at".
     */
    fun at(m: JSONObject) = m.optString("at").takeIf { it.isNotBlank() && it != "null" }
        ?: m.optString("created_at")

    // ---- Unread -------------------------------------------------------------------------------
    //
    // Unread means the newest founder-authored message has not been marked seen.

    private fun newestFounder(c: Context): String? =
        messages(c).lastOrNull { from(it) == "founder" }?.optString("id")

    fun unread(c: Context): Boolean {
        val id = newestFounder(c) ?: return false
        return id != prefs(c).getString("seen", null)
    }

    fun markSeen(c: Context) {
        val id = newestFounder(c) ?: return
        if (id != prefs(c).getString("seen", null)) {
            prefs(c).edit().putString("seen", id).apply()
            changed()
        }
    }

    // ---- Merging -------------------------------------------------------------------------------
    //
    // Merge keyed by id: rows without an id are never stored, a known id is not added twice, and
    // only the newest 500 messages are kept.

    private fun merge(c: Context, incoming: List<JSONObject>) {
        if (incoming.isEmpty()) return
        synchronized(lock) {
            val cur = list(arr(c, "messages"))
            val ids = cur.map { it.optString("id") }.toHashSet()
            for (m in incoming) {
                val id = m.optString("id")
                // optString gives the text "null" for a JSON null, so such ids are skipped like
                // blank ones.
                if (id.isBlank() || id == "null") continue     // never persist id-less rows
                if (ids.add(id)) cur.add(m)
            }
            prefs(c).edit().putString("messages", JSONArray(cur.takeLast(500)).toString()).apply()
        }
    }

    // ---- Fetch ---------------------------------------------------------------------------------

    private fun founder(json: JSONObject?) {
        json ?: return
        json.optString("name").takeIf { it.isNotBlank() && it != "null" }?.let { founderName = it }
        json.optString("handle").takeIf { it.isNotBlank() && it != "null" }?.let { founderHandle = it.removePrefix("@") }
        json.optString("reply_hint").takeIf { it.isNotBlank() && it != "null" }?.let { replyHint = it }
    }

    fun fetch(c: Context): Account.Res {
        if (!Account.signedIn(c)) return Account.Res(401, JSONObject(), "")
        // merge appends in arrival order, so the last stored id is the newest known one and only
        // later messages are asked for. With an empty history the query is omitted and everything
        // is fetched.
        val after = messages(c).lastOrNull()?.optString("id")?.let { "?after=" + Uri.encode(it) } ?: ""
        val res = Account.call(c, "GET", "/clutchclip/chat$after")
        if (res.ok) {
            founder(res.body.optJSONObject("founder"))
            // The flag is only touched when the key is present, so a response without it keeps the
            // stored value.
            if (res.body.has("can_chat")) setCanChat(c, res.body.optBoolean("can_chat"))
            val before = messages(c).lastOrNull()?.optString("id")
            merge(c, list(res.body.optJSONArray("messages") ?: JSONArray()))
            lastFetch = System.currentTimeMillis()
            // Only a new newest message notifies, also when the history is at its cap; a changed
            // founder profile alone does not.
            if (messages(c).lastOrNull()?.optString("id") != before) changed()
        }
        return res
    }

    /** The stored flag only counts for the account it was stored for; otherwise Pro decides. */
    fun canChat(c: Context): Boolean {
        val p = prefs(c)
        // A flag stored for another account, or none at all, falls back to Pro. Even a stored
        // false never blocks a Pro account.
        if (!p.contains("can_chat") || p.getString("can_chat_for", null) != Account.email(c))
            return Account.isPro(c)
        return p.getBoolean("can_chat", false) || Account.isPro(c)
    }

    private fun setCanChat(c: Context, on: Boolean) {
        // A default of !on makes a missing key count as a change, and so does another account.
        // The email is stored with the flag so that canChat can ignore a flag stored for another
        // account.
        if (prefs(c).getBoolean("can_chat", !on) != on || !prefs(c).contains("can_chat")
            || prefs(c).getString("can_chat_for", null) != Account.email(c)) {
            prefs(c).edit().putBoolean("can_chat", on).putString("can_chat_for", Account.email(c)).apply()
            changed()
        }
    }

    @Volatile internal var lastFetch = 0L

    // ---- Send ----------------------------------------------------------------------------------
    //
    // Queued in a local outbox first, with a client id, so the message is on screen immediately and
    // survives a failed send. The client id is reused on every attempt.

    fun queue(c: Context, body: String) {
        // The lid is local only and distinct from the server id; send finds the outbox row by it.
        val msg = JSONObject().put("lid", "l" + System.nanoTime()).put("body", body)
            .put("state", "sending").put("created_at", Instant.now().toString())
        synchronized(lock) { saveOutbox(c, outbox(c) + msg) }
        changed()
        Thread { send(c, msg.optString("lid")) }.start()
    }

    private fun update(c: Context, lid: String, f: (JSONObject) -> Unit) {
        synchronized(lock) {
            val cur = list(arr(c, "outbox"))
            cur.firstOrNull { it.optString("lid") == lid }?.let(f)
            saveOutbox(c, cur)
        }
    }

    private val inFlight = HashSet<String>()

    fun send(c: Context, lid: String) {
        val msg = synchronized(lock) {
            // The early return leaves send while still inside the lock. If the row is gone, the
            // elvis branch releases the claimed lid so a later send can try again.
            if (!inFlight.add(lid)) return            // already being sent — never double-send
            list(arr(c, "outbox")).firstOrNull { it.optString("lid") == lid }
        } ?: run { synchronized(lock) { inFlight.remove(lid) }; return }

        // This re-marks a failed row as sending and clears its error, so a manual retry shows
        // progress.
        update(c, lid) { it.put("state", "sending").remove("error") }
        changed()

        val res = Account.call(c, "POST", "/clutchclip/chat/messages",
            JSONObject().put("body", msg.optString("body")))

        if (res.ok) {
            // The server may wrap the saved message or return it bare. If it does neither, the row
            // is still removed and the fetch below brings it in.
            val sent = res.body.optJSONObject("message") ?: res.body.takeIf { it.has("id") }
            synchronized(lock) {
                // The outbox row and the in-flight claim go in one locked step, so retryWaiting
                // never sees the row still queued but unclaimed.
                saveOutbox(c, list(arr(c, "outbox")).filter { it.optString("lid") != lid })
                inFlight.remove(lid)
            }
            // This fetch pulls in the server's copy and any reply sent meanwhile. It runs before
            // the saved copy is merged, whose id would otherwise hide those replies from it.
            fetch(c)
            sent?.let { merge(c, listOf(it)) }
            changed()
            return
        }
        when (res.code) {
            402 -> {
                // Refused as not allowed to chat: drop the row, keep the text and the server's
                // payload in proRefused.
                synchronized(lock) {
                    saveOutbox(c, list(arr(c, "outbox")).filter { it.optString("lid") != lid })
                    inFlight.remove(lid)
                }
                setCanChat(c, false)
                // put changes the response body itself, adding the detail text under
                // "detail_text".
                proRefused = msg.optString("body") to res.body.put("detail_text", res.detail)
                changed()
            }
            else -> {
                update(c, lid) {
                    // Only offline or 5xx failures are marked auto, and retryWaiting resends only
                    // those. Other failures stay in the outbox until sent again by hand, with the
                    // server's detail shown.
                    it.put("state", "failed").put("auto", res.offline || res.code >= 500)
                        .put("error", if (res.offline) "" else res.detail)
                }
                synchronized(lock) { inFlight.remove(lid) }
                changed()
            }
        }
    }

    /** Set when a send comes back 402: the message text and the server's response body. */
    @Volatile
    var proRefused: Pair<String, JSONObject>? = null

    /** Resends messages still sending, and failed ones marked for automatic retry. */
    fun retryWaiting(c: Context) {
        list(arr(c, "outbox"))
            .filter { it.optString("state") == "failed" && it.optBoolean("auto") || it.optString("state") == "sending" }
            .forEach { val lid = it.optString("lid")
                if (!synchronized(lock) { lid in inFlight }) send(c, lid) }
    }

    /** Removes a queued message from the outbox. */
    fun drop(c: Context, lid: String) {
        synchronized(lock) { saveOutbox(c, list(arr(c, "outbox")).filter { it.optString("lid") != lid }) }
        changed()
    }

    /** Sends a feature suggestion straight away. */
    fun feature(c: Context, title: String, body: String): Account.Res {
        val res = Account.call(c, "POST", "/clutchclip/chat/feature",
            JSONObject().put("title", title).put("body", body))
        if (res.ok) {
            // Fetched first, as in send, so that replies older than the card are still asked for.
            fetch(c)
            res.body.optJSONObject("message")?.let { merge(c, listOf(it)) }
                ?: res.body.takeIf { it.has("id") }?.let { merge(c, listOf(it)) }
            changed()
        }
        return res
    }

    fun clear(c: Context) {
        // This wipes seen, announced and the chat flag along with the history, outbox and the
        // chat_ui prefs.
        synchronized(lock) { prefs(c).edit().clear().apply()
            c.applicationContext.getSharedPreferences("chat_ui", Context.MODE_PRIVATE).edit().clear().apply() }
        changed()
    }

    // ---- Live replies --------------------------------------------------------------------------
    //
    //   screenOpen — the chat screen is showing
    //   foreground — MainActivity is resumed (only then is a new reply announced)
    @Volatile var foreground = false; private set
    @Volatile var screenOpen = false
    private var front: WeakReference<Activity>? = null
    private var app: Context? = null

    private var installed = false

    fun install(a: Application) {
        if (installed) return
        installed = true
        app = a.applicationContext
        a.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(x: Activity) {
                if (x is MainActivity) { foreground = true; front = WeakReference(x)
                    // A fetch newer than 15 s is reused. changed() still runs so the screen
                    // redraws on every resume.
                    if (System.currentTimeMillis() - lastFetch > 15_000) check(); changed() }
            }
            override fun onActivityPaused(x: Activity) { if (x is MainActivity) foreground = false }
            override fun onActivityCreated(x: Activity, b: Bundle?) {}
            override fun onActivityStarted(x: Activity) {}
            override fun onActivityStopped(x: Activity) {}
            override fun onActivitySaveInstanceState(x: Activity, b: Bundle) {}
            override fun onActivityDestroyed(x: Activity) {}
        })
        // This is set before any resume callback has arrived, so an announce from this first check
        // is not held back.
        foreground = true
        check()
    }

    fun front(a: Activity) {
        if (a is MainActivity) front = WeakReference(a)
    }

    /** Retries the outbox and fetches, only while signed in and there is a chat or the screen is open. */
    private fun check() {
        val app = app ?: return
        if (Account.signedIn(app) && (active(app) || screenOpen)) {
            Thread {
                // announce is posted to the main thread because it shows a snackbar. Any failure
                // on this thread is swallowed rather than ending the process.
                try { retryWaiting(app); fetch(app); ui.post { announce() } } catch (_: Exception) {}
            }.start()
        }
    }

    /**
     * Shows a snackbar once per new founder reply, only while MainActivity is in front and the chat
     * screen is closed.
     */
    private fun announce() {
        val app = app ?: return
        val activity = front?.get() ?: return
        if (screenOpen || !foreground || !unread(app)) return
        val id = newestFounder(app) ?: return
        // The announced id lives in prefs, so a reply gets one snackbar even if the process
        // restarts before it is read.
        if (id == prefs(app).getString("announced", null)) return      // once per line, across process death
        prefs(app).edit().putString("announced", id).apply()
        Snack.show(activity, "$founderName replied", "OPEN", 6000L) { ChatScreen.open(activity) }
    }

    // ---- Date labels ---------------------------------------------------------------------------

    fun instant(s: String): Instant? = runCatching {
        // Timestamps without an offset are read as UTC; anything unparsable gives null.
        val norm = if (s.length in 19..26 && !s.endsWith("Z") && !s.contains('+')) "${s}Z" else s
        // Text of 19 characters (to the second) up to 26 (six fraction digits) with no Z or + gets
        // a Z appended. If the offset parse fails, Instant.parse is tried on the raw text.
        OffsetDateTime.parse(norm).toInstant()
    }.getOrElse { runCatching { Instant.parse(s) }.getOrNull() }

    fun day(i: Instant): String {
        val z = i.atZone(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        // Both dates are taken in the system zone, so "Today" follows the device clock's day.
        return when (z) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> z.format(DateTimeFormatter.ofPattern(
                if (z.year == today.year) "EEE, d MMM" else "d MMM yyyy", Locale.ENGLISH))
        }
    }

    fun clock(i: Instant): String =
        i.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase()
}
