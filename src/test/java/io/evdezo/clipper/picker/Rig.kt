package io.evdezo.clipper.picker

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.evdezo.clipper.LiveCut
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.NativeLibs
import io.evdezo.clipper.Ui
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the picker's tests share: the app's start with ffmpeg, the picker opened as the Create
 *  tab's card opens it, and finding and touching its views. */
object Rig {
    class Got(val p: Picked, val box: Int, val len: Double)

    fun main(): MainActivity = Ui.launch().also { NativeLibs.link(it) }

    /** The picker for [link] from [a]: yt-dlp's info, then MomentPicker.open, as the card does. */
    fun open(a: Activity, link: String, len: Double = 30.0, got: MutableList<Got> = ArrayList()): MomentPicker {
        val i = LiveCut.readInfo(link, Storyboard.isYouTube(link))
        val src = PickSource(link, i.optBoolean("is_live"), i.optLong("release_timestamp"), i.optDouble("duration", 0.0).takeIf { !it.isNaN() } ?: 0.0, i)
        MomentPicker.open(a, src, len, object : MomentPicker.Result {
            override fun picked(p: Picked, boxSecs: Int, len: Double) { got += Got(p, boxSecs, len) }
        })
        return Robolectric.buildActivity(MomentPicker::class.java, shadowOf(a).nextStartedActivity).setup().get()
    }

    fun until(what: String, ms: Long = 40_000, ok: () -> Boolean) = Ui.until(ms, what, ok)

    fun <T : View> View.all(c: Class<T>): List<T> = Ui.views(this).filterIsInstance(c)
    fun <T : View> Activity.one(c: Class<T>): T = window.decorView.all(c).single()
    fun Activity.text(s: String): TextView = Ui.find(window.decorView, s) as TextView
    fun Activity.described(d: String): View = Ui.find(window.decorView, d)!!
    fun Activity.texts() = Ui.texts(window.decorView)

    fun touch(v: View, action: Int, x: Float, y: Float = v.height / 2f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }
    fun tap(v: View, x: Float, y: Float = v.height / 2f) { touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y) }
}
