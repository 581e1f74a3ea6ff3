package io.evdezo.clipper.picker

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the picker's tests share: the app's start with ffmpeg, the picker opened as the Create
 *  tab's card opens it, and finding and touching its views. */
object Rig {
    /** The app as a signed-in user opens it. */
    fun main(): MainActivity { TestSignIn.signIn(RuntimeEnvironment.getApplication()); return Ui.launch() }

    /** The picker for [link], opened as a user opens it: the link loaded on the Create tab, then the card's Pick. */
    fun open(a: MainActivity, link: String): MomentPicker {
        val root = a.window.decorView
        root.all(EditText::class.java).first { it.hint == "Paste a YouTube or Twitch link" }.setText(link)
        Ui.tap(root, "Load")
        until("the card for $link") { a.card.link == link && a.card.info != null }
        Ui.tap(root, "Pick")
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
    fun drag(v: View, from: Float, to: Float) {
        touch(v, MotionEvent.ACTION_DOWN, from); touch(v, MotionEvent.ACTION_MOVE, to); touch(v, MotionEvent.ACTION_UP, to)
    }
}
