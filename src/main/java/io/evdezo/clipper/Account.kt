package io.evdezo.clipper

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * The ClutchClip account on the app's backend (BuildConfig.ANIMO_API): email-code sign-in, the
 * cached profile ("me") with the plan and free clips, purchases, and the session.
 *
 * Network calls block; callers run them on bg or chatBg. The getters are cheap prefs reads.
 */
object Account {

    /** A backend answer. [detail] is never blank on a failure; [offline] means no connection. */
    class Res(val code: Int, val body: JSONObject, val detail: String, val offline: Boolean = false) {
        val ok get() = code in 200..299
    }

    private const val DAY = 24 * 3600 * 1000L

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)

    // ---- Change stream ----

    private val listeners = ArrayList<() -> Unit>()
    fun listen(f: () -> Unit) { synchronized(listeners) { listeners.add(f) } }
    fun unlisten(f: () -> Unit) { synchronized(listeners) { listeners.remove(f) } }
    /** Calls the listeners on the main thread; one that throws does not stop the rest. */
    fun notifyChanged() {
        main.post { synchronized(listeners) { listeners.toList() }.forEach { try { it() } catch (_: Exception) {} } }
    }

    // ---- Local state ----

    fun signedIn(c: Context) = prefs(c).getString("token", null) != null
    /** The signed-in email, else the last one used, else "". */
    fun email(c: Context): String = prefs(c).getString("email", null) ?: ""
    fun me(c: Context): JSONObject? = prefs(c).getString("me", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun meAt(c: Context) = prefs(c).getLong("me_at", 0L)

    /** Pro from the cached profile, which keeps counting for 7 days without a refresh. */
    fun isPro(c: Context) = signedIn(c) && me(c)?.optBoolean("pro") == true &&
        System.currentTimeMillis() - meAt(c) < 7 * DAY

    fun freeTotal(c: Context) = me(c)?.optInt("free_total", 5) ?: 5
    fun freeLeft(c: Context) = me(c)?.optInt("free_left", freeTotal(c)) ?: freeTotal(c)

    /** The price of Pro as (amount, helper line), from [from], the cached profile, or a default. */
    fun price(c: Context, from: JSONObject? = null): Pair<String, String> {
        val p = from?.optJSONObject("price") ?: from?.optJSONObject("me")?.optJSONObject("price")
            ?: me(c)?.optJSONObject("price")
        return (p?.optString("display")?.takeIf { it.isNotBlank() } ?: "₹—") to
            (p?.optString("note")?.takeIf { it.isNotBlank() } ?: "One-time payment")
    }

    fun watermarkPro(c: Context) = prefs(c).getBoolean("watermark_pro", true)
    fun setWatermarkPro(c: Context, on: Boolean) = prefs(c).edit().putBoolean("watermark_pro", on).apply()

    fun model() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** A random id made once per install: the "phone" of the one-phone rule and the free clips. */
    fun deviceId(c: Context): String = prefs(c).getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("device", it).apply() }

    /** The URL of a legal page: "terms", "refund" or "privacy". */
    fun legal(slug: String) = "${BuildConfig.SITE}/legal/$slug"

    // ---- Backend ----

    /** JSON over HTTPS to the backend, with the session token and this phone's id and model. */
    fun call(c: Context, method: String, path: String, body: JSONObject? = null): Res = try {
        val conn = URL(BuildConfig.ANIMO_API + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 20_000
        conn.requestMethod = method
        prefs(c).getString("token", null)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.setRequestProperty("X-Device-Id", deviceId(c))
        conn.setRequestProperty("X-Device-Model", model())
        conn.setRequestProperty("Accept", "application/json")
        if (method != "GET") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        if (code == 401) { prefs(c).edit().remove("token").apply(); notifyChanged() }
        val d = json.opt("detail")
        val detail = if (code in 200..299) "" else
            ((d as? String) ?: (d as? JSONObject)?.optString("message") ?: "").ifBlank { status(code) }
        Res(code, json, detail)
    } catch (e: IOException) {
        Res(0, JSONObject(), "You're offline. Check your connection and try again.", true)
    }

    private fun status(code: Int) = when {
        code == 401 -> "Your session ended. Sign in again."
        code == 429 -> "Too many tries. Wait a minute and try again."
        code >= 500 -> "ClutchClip is having trouble right now. Try again soon."
        else -> "Something went wrong ($code). Try again."
    }

    /** Stores the session and profile of a successful verify or move. */
    private fun session(c: Context, email: String, r: Res): Res {
        if (r.ok) {
            prefs(c).edit().putString("token", r.body.optString("token")).putString("email", email).apply()
            keep(c, r.body)
        }
        return r
    }

    /** Caches the profile in [body] (as "me"), if there is one, and notifies. */
    private fun keep(c: Context, body: JSONObject) {
        val me = body.optJSONObject("me") ?: return
        prefs(c).edit().putString("me", me.toString()).putLong("me_at", System.currentTimeMillis()).apply()
        notifyChanged()
    }

    private fun forget(c: Context) {
        prefs(c).edit().remove("token").remove("me").remove("me_at").apply()
        Chat.clear(c)
        notifyChanged()
    }

    /** Emails a 6-digit sign-in code. */
    fun startSignIn(c: Context, email: String) =
        call(c, "POST", "/clutchclip/auth/start", JSONObject().put("email", email))

    /** Signs in with the emailed code; a 409 with code "too_many_devices" names the phone with Pro. */
    fun verify(c: Context, email: String, code: String) =
        session(c, email, call(c, "POST", "/clutchclip/auth/verify", JSONObject().put("email", email).put("code", code)))

    /** Like [verify], but moves Pro to this phone (once a month). */
    fun move(c: Context, email: String, code: String) =
        session(c, email, call(c, "POST", "/clutchclip/auth/move", JSONObject().put("email", email).put("code", code)))

    /** Fetches the profile and caches it. */
    fun refresh(c: Context): Res {
        if (!signedIn(c)) return Res(401, JSONObject(), "Not signed in.")
        return call(c, "GET", "/clutchclip/me").also { if (it.ok) keep(c, it.body) }
    }

    /** Uses one of this phone's free clips (Pro: none); a 402 carries the profile with none left. */
    fun useFreeClip(c: Context) = call(c, "POST", "/clutchclip/me/clip").also { keep(c, it.body) }

    /** Ends the session on the server if it can; the sign-in and the chat here are cleared always. */
    fun logout(c: Context) = call(c, "POST", "/clutchclip/auth/logout").also { forget(c) }

    fun deleteAccount(c: Context) = call(c, "POST", "/clutchclip/me/delete").also { if (it.ok) forget(c) }

    /** A payment page for the browser: body.url. */
    fun payLink(c: Context) = call(c, "POST", "/clutchclip/pay/link")

    /** An order for the in-app checkout; 409 when the account already has Pro. */
    fun appOrder(c: Context) = call(c, "POST", "/clutchclip/pay/order")

    /** Has the server check a checkout's signature; on success the profile is refreshed. */
    fun appVerify(c: Context, orderId: String, paymentId: String, signature: String) =
        call(c, "POST", "/clutchclip/pay/verify", JSONObject().put("razorpay_order_id", orderId)
            .put("razorpay_payment_id", paymentId).put("razorpay_signature", signature))
            .also { if (it.ok) refresh(c) }
}
