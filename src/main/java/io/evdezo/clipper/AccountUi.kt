package io.evdezo.clipper

import android.os.Handler
import android.os.Looper

/** Main-thread Handler. */
internal val main = Handler(Looper.getMainLooper())

/** Runs f on a new thread, ignoring any exception it throws. */
internal fun bg(f: () -> Unit) { Thread { try { f() } catch (_: Exception) {} }.start() }
