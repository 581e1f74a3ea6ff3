package io.evdezo.clipper

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.UUID

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Anonymous usage stats through Google Firebase Analytics — no clip URLs; string values are
 * scrubbed of links before they are sent.
 *
 * Best-effort: if stats are off or init() hasn't run, calls are no-ops and clipping is unaffected.
 * The Settings switch also governs crash collection.
 */
object Analytics {
    const val BASE = "https://clipper-stats.example"

    private var fa: FirebaseAnalytics? = null
    private var ctx: Context? = null

    /** Initialises the Analytics SDK; does nothing once it has run. */
    fun init(c: Context) {
        // Returns only when both are set, so if the SDK failed to load, fa stays null and the next
        // init() call tries again.
        if (fa != null && ctx != null) return
        ctx = c.applicationContext
        fa = try { FirebaseAnalytics.getInstance(c.applicationContext) } catch (e: Throwable) { null }
        // Applies the stored stats switch to the SDK as soon as it is created.
        fa?.runCatching { setAnalyticsCollectionEnabled(enabled) }
        // long versionCode as a user property
        runCatching {
            fa?.setUserProperty("build", c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode.toString())
        }
    }

    /**
     * Throws if init() hasn't set ctx; the getters check ctx before calling this.
     */
    private fun prefs() = ctx!!.getSharedPreferences("clipper", Context.MODE_PRIVATE)
    /** Stats collection toggle (on by default). Drives the Analytics SDK and crash collection. */
    var enabled: Boolean
        // reads false until init() has set ctx
        get() = if (ctx != null) prefs().getBoolean("stats", true) else false
        set(v) { prefs().edit().putBoolean("stats", v).apply(); fa?.setAnalyticsCollectionEnabled(v); CrashLog.collection(v) }

    /** Random per-install id (no device identifiers); "" before init(). */
    val installId: String get() {
        if (ctx == null) return ""
        var id = prefs().getString("iid", null)
        // The id is made on first read and then persisted, so it stays the same for this install.
        if (id == null) { id = UUID.randomUUID().toString(); prefs().edit().putString("iid", id).apply() }
        return id
    }

    /** Scrubs a message before it leaves the device: collapses "[tag] input:" to "[tag]:" unless
     *  the input is a link, replaces any http(s)://… run with a sentinel, and hides the input in
     *  "'…' is not a valid URL". */
    fun scrub(t: String): String = t
        .replace(Regex("""\[([a-z0-9:_-]+)\] [^:\s]+:(?!//)""", RegexOption.IGNORE_CASE), "[$1]:")
        .replace(Regex("https?://\\S+"), "<link>")
        .replace(Regex("""'[^']*' is not a valid URL"""), "<input> is not a valid URL")

    /** Analytics param names: ≤40 chars, word chars only. */
    private fun key(k: String) = k.replace(Regex("[^A-Za-z0-9_]"), "_").take(40)

    /** Fires one custom event with typed params. No-op if stats are off / init() hasn't run. */
    fun event(name: String, props: Map<String, Any?> = emptyMap()) {
        // Nothing is sent without the SDK, a context and the switch on.
        val a = fa ?: return; if (ctx == null || !enabled) return
        val b = Bundle()
        // Null values are skipped but still count toward the 25.
        props.entries.take(25).forEach { (k, v) ->   // at most 25 params per event
            when (v) { null -> {}
                is Boolean -> b.putLong(key(k), if (v) 1L else 0L)
                is Int -> b.putLong(key(k), v.toLong()); is Long -> b.putLong(key(k), v)
                is Float -> b.putDouble(key(k), v.toDouble()); is Double -> b.putDouble(key(k), v)
                else -> b.putString(key(k), scrub(v.toString()).take(100))   // ≤100 chars per value
            }
        }
        // A failed send is dropped and never reaches the caller.
        try { a.logEvent(key(name), b) } catch (e: Exception) {}
    }

    /** No-op. */
    fun flush() {}
}
