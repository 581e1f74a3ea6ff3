package io.evdezo.clipper.ui

import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * One place for haptics so every control "clicks" the same way.
 */
object Haptic {

    /**
     * Shared across all views, so a single rate limit covers every tick in the app.
     */
    private var lastTick = 0L

    /** Scrolling detent — subtle, and rate-limited so flings don't buzz. */
    fun tick(v: View) {
        val now = SystemClock.uptimeMillis()
        // A 35 ms gap caps ticks at about 28 per second. Ticks that come in faster are dropped,
        // not queued.
        if (now - lastTick < 35) return
        lastTick = now
        v.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                HapticFeedbackConstants.SEGMENT_TICK
            else HapticFeedbackConstants.CLOCK_TICK,
        )
    }

    /** Default press. */
    fun click(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    /** Subtle step. */
    fun step(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** Success. */
    fun confirm(v: View) {
        v.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.KEYBOARD_TAP,
        )
    }

    /** Completion — a confirm now and a second one a beat later. */
    fun done(v: View) {
        confirm(v)
        // The second pulse is posted on the view's handler 140 ms after the first.
        v.postDelayed({ confirm(v) }, 140L)
    }

    /** Rejection — REJECT on API 30+, a long-press buzz below. */
    fun reject(v: View) {
        v.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }
}
