// Stand-in for the app's own backend (BuildConfig.ANIMO_API) and its pages on BuildConfig.SITE:
// email-code sign-in (the code goes to the outbox), the profile with free clips per phone, the
// one-phone rule for Pro, founder chat and feature requests, and payment orders. Billing is plain:
// no payment is ever taken or verified, so no route makes an account Pro. The founder answers
// through /_stand/chat/reply. State is kept in memory; prices and the founder come from the
// world file's "account".
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger

object Api {
    const val API = "api.clipper-app.example"
    const val SITE = "studio.clipper-app.example"

    class User(val email: String) {
        /** Set only by tests, with [purchases]: no route takes a payment. */
        @Volatile var proSince: String? = null
        val purchases = JSONArray()
        var device: String? = null          // the phone Pro is on
        var deviceModel = ""
        var movedAt: Instant? = null
        val chat = mutableListOf<JSONObject>()
    }

    private class Session(val email: String, val device: String, val model: String)

    val users = HashMap<String, User>()
    private val codes = HashMap<String, Pair<String, Instant>>()
    private val sessions = HashMap<String, Session>()
    private val freeUsed = HashMap<String, Int>()
    private val ids = AtomicInteger()
    private val random = SecureRandom()
    private val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$")

    private fun conf(s: Stand) = s.world.optJSONObject("account") ?: JSONObject()

    fun install(s: Stand) {
        s.route(API, "/clutchclip/auth/start") { r -> post(r) { start(it) } }
        s.route(API, "/clutchclip/auth/verify") { r -> post(r) { signIn(s, it, move = false) } }
        s.route(API, "/clutchclip/auth/move") { r -> post(r) { signIn(s, it, move = true) } }
        s.route(API, "/clutchclip/auth/logout") { r -> post(r) { sessions.remove(token(it)); Resp.json(JSONObject().put("ok", true)) } }
        s.route(API, "/clutchclip/me/delete") { r -> authed(r) { u, _ -> delete(u) } }
        s.route(API, "/clutchclip/me/clip") { r -> authed(r) { u, ses -> freeClip(s, u, ses) } }
        s.route(API, "/clutchclip/me") { r -> authed(r) { u, ses -> Resp.json(JSONObject().put("me", me(s, u, ses))) } }
        s.route(API, "/clutchclip/chat/messages") { r -> authed(r) { u, _ -> send(u, r.json()) } }
        s.route(API, "/clutchclip/chat/feature") { r -> authed(r) { u, _ -> feature(u, r.json()) } }
        s.route(API, "/clutchclip/chat") { r -> authed(r) { u, _ -> thread(s, u, r.query["after"]) } }
        s.route(API, "/clutchclip/pay/link") { r -> authed(r) { u, _ -> order(s, u)?.let { o ->
            Resp.json(JSONObject().put("url", "https://$SITE/pay/${o.getString("order_id")}")) } ?: alreadyPro() } }
        s.route(API, "/clutchclip/pay/order") { r -> authed(r) { u, _ -> order(s, u)?.let { Resp.json(it) } ?: alreadyPro() } }
        s.route(API, "/clutchclip/pay/verify") { r -> authed(r) { _, _ ->
            Resp.error(402, "This payment wasn't completed, so Pro isn't on. You weren't charged.") } }
        s.route(API, "/_stand/chat/reply") { r -> post(r) { founderReply(it.json()) } }
        s.route(SITE, "/legal/") { r -> page(r.path.removePrefix("/legal/").replaceFirstChar { it.uppercase() },
            "This is the stand-in server's page for ${r.path}.") }
        s.route(SITE, "/pay/") { r -> page("ClutchClip Pro",
            "Payments are not taken here. <a href=\"clutchclip://cancelled\">Back to ClutchClip</a>",
            "<meta http-equiv=\"refresh\" content=\"2;url=clutchclip://cancelled\">") }
    }

    // ---- Plumbing ----

    private fun post(r: Req, h: (Req) -> Resp): Resp =
        if (r.method != "POST") Resp.error(405, "Method not allowed") else synchronized(this) { h(r) }

    private fun token(r: Req) = r.header("authorization")?.removePrefix("Bearer ")?.trim() ?: ""

    private fun authed(r: Req, h: (User, Session) -> Resp): Resp = synchronized(this) {
        val ses = sessions[token(r)] ?: return@synchronized Resp.error(401, "Your session ended. Sign in again.")
        val u = users[ses.email] ?: return@synchronized Resp.error(401, "This account no longer exists.")
        h(u, ses)
    }

    private fun page(title: String, body: String, head: String = "") = Resp.text(
        "<!doctype html><html><head><title>$title</title>$head</head><body><h1>$title</h1><p>$body</p></body></html>",
        type = "text/html; charset=utf-8")

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    // ---- Sign-in ----

    private fun start(r: Req): Resp {
        val email = r.json().optString("email").trim().lowercase()
        if (!email.matches(emailRe)) return Resp.error(400, "That doesn't look like an email address.")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code to now().plus(10, ChronoUnit.MINUTES)
        Stand.mail(email, "Your ClutchClip code: $code", "Your ClutchClip sign-in code is $code. It expires in 10 minutes.")
        return Resp.json(JSONObject().put("ok", true))
    }

    private fun signIn(s: Stand, r: Req, move: Boolean): Resp {
        val j = r.json()
        val email = j.optString("email").trim().lowercase()
        val device = r.header("x-device-id") ?: return Resp.error(400, "No device id.")
        val model = r.header("x-device-model") ?: ""
        val sent = codes[email]
        if (sent == null || sent.second.isBefore(Instant.now())) return Resp.error(400, "That code has expired. Send a new one.")
        if (sent.first != j.optString("code")) return Resp.error(400, "That code isn't right. Check the email and try again.")
        val u = users.getOrPut(email) { User(email) }
        val elsewhere = u.proSince != null && u.device != null && u.device != device
        if (elsewhere && !move) return Resp.json(JSONObject().put("code", "too_many_devices")
            .put("detail", "Pro is on another phone.")
            .put("devices", JSONArray().put(JSONObject().put("model", u.deviceModel))), 409)
        if (elsewhere) {
            val last = u.movedAt
            if (last != null && last.isAfter(Instant.now().minus(30, ChronoUnit.DAYS)))
                return Resp.error(429, "Pro was moved less than a month ago. You can move it again after ${last.plus(30, ChronoUnit.DAYS).toString().take(10)}.")
            sessions.values.removeIf { it.email == email && it.device == u.device }
            u.movedAt = Instant.now()
        }
        if (u.device == null || elsewhere) { u.device = device; u.deviceModel = model }
        codes.remove(email)
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val ses = Session(email, device, model)
        sessions[token] = ses
        return Resp.json(JSONObject().put("token", token).put("me", me(s, u, ses)))
    }

    // ---- Profile ----

    private fun me(s: Stand, u: User, ses: Session): JSONObject {
        val total = conf(s).optInt("free_clips", 5)
        return JSONObject().put("email", u.email).put("pro", u.proSince != null).put("pro_since", u.proSince ?: JSONObject.NULL)
            .put("free_total", total).put("free_left", (total - (freeUsed[ses.device] ?: 0)).coerceAtLeast(0))
            .put("device", JSONObject().put("model", ses.model))
            .put("devices", JSONArray().apply { if (u.device != null) put(JSONObject().put("model", u.deviceModel)) })
            .put("purchases", u.purchases)
            .put("support_email", conf(s).optString("support_email"))
            .put("price", conf(s).optJSONObject("price") ?: JSONObject())
    }

    private fun freeClip(s: Stand, u: User, ses: Session): Resp {
        if (u.proSince == null) {
            val used = freeUsed[ses.device] ?: 0
            if (used >= conf(s).optInt("free_clips", 5))
                return Resp.json(JSONObject().put("detail", "You've used the free clips on this phone.").put("me", me(s, u, ses)), 402)
            freeUsed[ses.device] = used + 1
        }
        return Resp.json(JSONObject().put("me", me(s, u, ses)))
    }

    private fun delete(u: User): Resp {
        users.remove(u.email)
        sessions.values.removeIf { it.email == u.email }
        return Resp.json(JSONObject().put("ok", true))
    }

    // ---- Founder chat ----

    private fun message(from: String, body: String) =
        JSONObject().put("id", "m${ids.incrementAndGet()}").put("from", from).put("body", body).put("at", now().toString())

    private fun thread(s: Stand, u: User, after: String?): Resp {
        val i = u.chat.indexOfFirst { it.optString("id") == after }
        return Resp.json(JSONObject().put("founder", conf(s).optJSONObject("founder") ?: JSONObject())
            .put("can_chat", u.proSince != null).put("messages", JSONArray(u.chat.drop(i + 1))))
    }

    private fun send(u: User, j: JSONObject): Resp {
        if (u.proSince == null) return Resp.error(402, "Chat with the founder is part of Pro.")
        val body = j.optString("body").trim()
        if (body.isEmpty()) return Resp.error(400, "Write a message first.")
        val m = message("user", body.take(2000)).also { u.chat += it }
        return Resp.json(JSONObject().put("message", m))
    }

    private fun feature(u: User, j: JSONObject): Resp {
        val title = j.optString("title").trim()
        if (title.length < 3) return Resp.error(400, "Give it a short title.")
        val m = message("user", j.optString("body").trim().take(2000)).put("kind", "feature_request").put("title", title.take(120))
        u.chat += m
        return Resp.json(JSONObject().put("message", m))
    }

    /** The founder's side: {email, body} adds a founder message to that user's chat. */
    private fun founderReply(j: JSONObject): Resp {
        val u = users[j.optString("email").lowercase()] ?: return Resp.error(404, "No such account.")
        val m = message("founder", j.optString("body"))
        u.chat += m
        return Resp.json(JSONObject().put("message", m))
    }

    // ---- Payments ----

    private fun alreadyPro() = Resp.error(409, "This account already has Pro.")

    private fun order(s: Stand, u: User): JSONObject? {
        if (u.proSince != null) return null
        val c = conf(s)
        return JSONObject().put("order_id", "order_stand${ids.incrementAndGet()}").put("key_id", "rzp_stand")
            .put("amount", c.optLong("amount")).put("currency", c.optString("currency", "INR"))
            .put("prefill", JSONObject().put("email", u.email))
    }
}
