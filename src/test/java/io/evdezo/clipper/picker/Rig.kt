package io.evdezo.clipper.picker

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.evdezo.clipper.LiveCut
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.NativeLibs
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stand.Stand

/** What the picker's tests share: the app's start with the stand-in server and ffmpeg, the picker
 *  opened as the Create tab's card opens it, finding and touching views, and waiting. */
object Rig {
    class Got(val p: Picked, val box: Int, val len: Double)

    fun main(): MainActivity {
        Stand.start()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { NativeLibs.link(it) }
    }

    /** The picker for [link] from [a]: yt-dlp's info, then MomentPicker.open, as the card does. */
    fun open(a: Activity, link: String, len: Double = 30.0, got: MutableList<Got> = ArrayList()): MomentPicker {
        val i = LiveCut.readInfo(link, Storyboard.isYouTube(link))
        val src = PickSource(link, i.optBoolean("is_live"), i.optLong("release_timestamp"), i.optDouble("duration", 0.0).takeIf { !it.isNaN() } ?: 0.0, i)
        MomentPicker.open(a, src, len, object : MomentPicker.Result {
            override fun picked(p: Picked, boxSecs: Int, len: Double) { got += Got(p, boxSecs, len) }
        })
        return Robolectric.buildActivity(MomentPicker::class.java, shadowOf(a).nextStartedActivity).setup().get()
    }

    /** Runs the main looper (and its clock) until [ok] holds. */
    fun until(what: String, ms: Long = 40_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    fun <T : View> View.all(c: Class<T>): List<T> =
        (if (c.isInstance(this)) listOf(c.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(c) } } ?: emptyList())
    fun <T : View> Activity.one(c: Class<T>): T = window.decorView.all(c).single()
    fun Activity.text(s: String): TextView = window.decorView.all(TextView::class.java).first { it.text.toString() == s }
    fun Activity.described(d: String): View = window.decorView.all(View::class.java).first { it.contentDescription == d }
    fun Activity.texts() = window.decorView.all(TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    fun touch(v: View, action: Int, x: Float, y: Float = v.height / 2f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }
    fun tap(v: View, x: Float, y: Float = v.height / 2f) { touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y) }
}
