package io.evdezo.clipper

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * The kill-switch. On open the app reads this remote config:
 *
 *   { "disabled": bool,        // true = hard kill, app refuses to work
 *     "min_version": int,      // versionCode below this → force-upgrade wall
 *     "blocked_ids": [str],    // install IDs refused (array or comma list)
 *     "message": str,          // shown on the wall
 *     "update_url": str,       // where "Update" goes
 *     "banner": str,           // soft notice (may be empty)
 *     "banner_below": int,     // builds at or above this see no banner
 *     "latest_version": int,   // below this the banner becomes a tappable update notice
 *     "latest_message": str,   // text of that update notice
 *     "if_unreachable": "die"  // cached config with this refuses when the server can't be read
 *   }
 *
 * check() calls back with the resolved State: first from the cached config,
 * then again from a background thread once the fetch has finished.
 */
object Gate {
    // Blank = no gate: the app runs wide open and nothing is fetched.
    private const val GATE_URL = "https://config-host.example"

    data class State(
        val blocked: Boolean,   // hard refuse (ban or min-version wall)
        val update: Boolean,    // force-upgrade wall
        val message: String,
        val updateUrl: String,
        val banner: String,     // soft, always-on notice (may be empty)
        val bannerUrl: String = "", // optional tap target for the latest-version banner
    )

    // Absent/unreachable-default = fully open.
    val OPEN = State(false, false, "", "", "")

    /** Reads config and calls back; the refreshed result arrives on a
     *  background thread. Never throws. `test` overrides the fetch: JSON to
     *  evaluate, or null = the normal cached + fetched path. */
    fun check(c: Context, test: String?, cb: (State) -> Unit) {
        // Test-injected config is evaluated synchronously and returned,
        // without touching the cache or the network.
        if (test != null) {
            // Malformed test JSON falls back to OPEN instead of throwing, so a bad override never
            // blocks the app.
            try { cb(evaluate(c, JSONObject(test))) } catch (e: Exception) { cb(OPEN) }
            return
        }
        val prefs = c.getSharedPreferences("clipper", Context.MODE_PRIVATE)
        // Honour the CACHED gate instantly so a known ban holds
        // on a cold, offline start — no network needed to stay refused.
        try {
            val cached = prefs.getString("gate", null)
            // This is the first of up to two callbacks. No cache gives OPEN, and a later fetch may
            // still refuse.
            cb(cached?.let { evaluate(c, JSONObject(it)) } ?: OPEN)
        } catch (e: Exception) {
            cb(OPEN)
        }
        /**
         * With no URL, the cached-or-OPEN result above is the only callback.
         */
        if (GATE_URL.isEmpty()) return
        Thread {
            // Server unreachable: only a cached config saying "die" refuses.
            fun unreachable() {
                try {
                    prefs.getString("gate", null)?.let {
                        val o = JSONObject(it)
                        // Without "die" there is no second callback, so the cached result already
                        // delivered stands.
                        if (o.optString("if_unreachable") == "die") {
                            cb(State(true, false,
                                o.optString("message").ifBlank {
                                    "ClutchClip is offline right now. Please check back later."
                                },
                                o.optString("update_url"), o.optString("banner")))
                        }
                    }
                } catch (e: Exception) {
                }
            }
            try {
                val conn = URL("$GATE_URL/config").openConnection() as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                // Any status other than 200 counts as unreachable, so a cached "die" still
                // applies.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(text)
                    // The cache is written only after the body parses, so a malformed response
                    // never replaces a good cached config.
                    prefs.edit().putString("gate", text).apply()   // cache for cold start
                    cb(evaluate(c, json))
                } else {
                    unreachable()
                }
                conn.disconnect()
            } catch (e: Throwable) {
                // Exceptions are an expected network outcome; only Errors get logged before
                // falling back.
                if (e !is Exception) CrashLog.nonFatal(e, "gate")
                unreachable()
            }
        }.start()
    }

    fun evaluate(c: Context, j: JSONObject): State {
        val versionCode = try {
            // If package info can't be read, the build counts as newest, so neither the
            // min_version wall nor the update banner fires.
            c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
        } catch (e: Exception) { Long.MAX_VALUE }
        val me = Analytics.installId
        // blocked_ids may be an array or a comma list. An absent key splits to a single empty
        // entry, which the check below skips.
        val blockedList = j.optJSONArray("blocked_ids")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: j.optString("blocked_ids").split(",").map { it.trim() }
        val killed = j.optBoolean("disabled")
        // Empty entries never match, so a blank list entry can't ban an install whose ID is empty.
        val banned = killed || blockedList.any { it.isNotEmpty() && it == me }
        val minV = j.optLong("min_version", 0)
        // A banned build gets the ban message, not the upgrade wall. For example, min_version 42
        // on versionCode 40 shows the wall.
        val update = !banned && minV > 0 && versionCode < minV
        val msg = j.optString("message").ifBlank {
            if (update) "A new version of ClutchClip is out. Please update to keep making clips."
            else "ClutchClip is paused right now. Please check back later."
        }
        // banner_below hides the banner from every build at or above it;
        // 0 and absent both mean "not set".
        val bb = j.optLong("banner_below", 0)
        // For example, banner_below 50 hides the banner on versionCode 50 and above, while 49
        // still sees it.
        val banner = if (bb > 0 && versionCode >= bb) {
            ""
        } else {
            j.optString("banner")
        }
        // Builds below "latest_version" get a tappable update banner instead,
        // unless they are already blocked or behind the force-upgrade wall.
        val latest = j.optLong("latest_version", 0)
        // The tappable banner needs an update_url. Without one, the plain banner is kept.
        val bannerTap = !banned && !update && latest > 0 && versionCode < latest &&
            j.optString("update_url").isNotBlank()
        val bannerWithCta = if (bannerTap) j.optString("latest_message").ifBlank {
            "A new version of ClutchClip is out. Tap to update \u2014 your clips stay safe."
        } else banner
        return State(banned, update, msg, j.optString("update_url"),
            bannerWithCta, if (bannerTap) j.optString("update_url") else "")
    }
}
