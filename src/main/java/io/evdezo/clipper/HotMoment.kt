package io.evdezo.clipper

import android.app.Activity

/**
 * A moment in a stream that the user can tap to request a clip of. A tap
 * turns it into the digits to type and fills the request box.
 *
 * Dormant while [ENABLED] is false.
 */
data class HotMoment(
    val streamTime: Double,     // stream-timeline seconds of the moment
    val score: Double,
    val source: String,
    val label: String,
    val clipUrl: String? = null,
) {
    companion object {
        /** Feature flag — off. */
        const val ENABLED = false
        /** Lead in seconds: the capture starts this long before the moment. */
        const val LEAD = 10.0

        /** Seconds for the digits the moment produces. Live streams measure
         *  back from now (at least 20s); otherwise it is the moment minus
         *  LEAD, never below 0. */
        fun boxSeconds(m: HotMoment, live: Boolean, streamStartEpochMs: Long,
                       nowMs: Long = System.currentTimeMillis()): Int {
            return if (live)
                // For example, a stream started 3600s ago with the moment at 3500 gives 3600 -
                // 3500 + 10 = 110s back. The result never drops below 20.
                maxOf(20.0, (nowMs - streamStartEpochMs) / 1000.0 - m.streamTime + LEAD).toInt()
            else maxOf(0.0, m.streamTime - LEAD).toInt()
        }

        fun digits(secs: Int): String {
            val h = secs / 3600; val m = secs % 3600 / 60; val s = secs % 60
            // For example, 3725s gives "10205" and 125s gives "205". Minutes are only zero-padded
            // when there are hours.
            return if (h > 0) "%d%02d%02d".format(h, m, s) else "%d%02d".format(m, s)
        }

        /** One tap: the moment's digits are prefilled into the box. */
        fun prefill(activity: Activity, link: String, m: HotMoment, live: Boolean,
                    streamStartEpochMs: Long) {
            // Only a MainActivity gets filled. Any other activity ignores the tap.
            val secs = boxSeconds(m, live, streamStartEpochMs)
            (activity as? MainActivity)?.fillMoment(link, digits(secs))
        }
    }
}
