package io.evdezo.clipper

import android.util.Log

/** Non-fatal error and screen log; follows the stats switch (Analytics.enabled). Never throws. */
object CrashLog {
    @Volatile private var on = true

    fun collection(on: Boolean) { this.on = on }

    fun nonFatal(t: Throwable, where: String) {
        if (on) runCatching { Log.w("CrashLog", where, t) }
    }

    fun screen(name: String) {
        if (on) runCatching { Log.i("CrashLog", "screen $name") }
    }
}
