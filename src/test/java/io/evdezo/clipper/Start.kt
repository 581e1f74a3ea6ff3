package io.evdezo.clipper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start (README): opens MainActivity from the launcher under Robolectric with the
 * stand-in server up, then runs the items of -Dstart.taps (comma-separated) in order, as a user would:
 * `LABEL` taps what shows that text or description (in the newest dialog first, then the newest
 * activity), `HINT=TEXT` types TEXT into the field with that hint or description, and `code:ADDRESS`
 * types the newest sign-in code the stand-in server mailed to ADDRESS. After each item it waits until
 * the screen has stayed the same for about 2 s. The app's own activities are opened as the system
 * would, and their results go back to the one that started them. Writes a screenshot of the newest
 * window to -Dstart.png and prints the texts of every window. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class Start {
    /** An open activity, with the request code it was started with (-1: none). */
    private class Open(val a: Activity, val request: Int, val ctl: ActivityController<out Activity>?)
    private val open = mutableListOf<Open>()

    @Test fun start() {
        open += Open(Ui.launch(), -1, null)
        quiet()
        for (item in System.getProperty("start.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("item: $item")
            when {
                item.startsWith("code:") -> type("6-digit code=" + TestSignIn.code(item.removePrefix("code:")))
                '=' in item -> type(item)
                else -> tap(item)
            }
            quiet()
        }
        val root = windows().last()
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        for (w in windows()) {
            println("window: " + (open.firstOrNull { it.a.window.decorView == w }?.a?.javaClass?.simpleName ?: "dialog"))
            Ui.texts(w).forEach { println("text: $it") }
        }
    }

    /** The windows on screen, oldest first. */
    private fun windows() = WindowManagerGlobal.getInstance().windowViews.filter { Ui.shown(it) }

    /** Where an item looks: the newest dialog over the newest activity, then that activity. */
    private fun places(): List<View> {
        val top = open.last().a.window.decorView
        val ws = windows()
        return listOfNotNull(ws.drop(ws.indexOf(top) + 1).lastOrNull { w -> open.none { it.a.window.decorView == w } }, top)
    }

    private fun tap(label: String) {
        val (root, v) = places().firstNotNullOfOrNull { r -> Ui.find(r, label)?.let { r to it } }
            ?: error("nothing labelled '$label' on screen: ${places().flatMap { Ui.texts(it) }}")
        val list = v.parent as? AdapterView<*>
        if (list == null) Ui.tap(root, label)
        else list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
    }

    /** Types TEXT key by key into the field whose hint or description is HINT (an empty TEXT clears it). [item] is
     *  split at its first `=`, as links hold `=` too; at a later one where a hint holds `=` itself. */
    private fun type(item: String) {
        val (f, text) = item.indices.filter { item[it] == '=' }.firstNotNullOfOrNull { i ->
            val hint = item.substring(0, i)
            places().firstNotNullOfOrNull { r -> Ui.views(r).filterIsInstance<EditText>()
                .firstOrNull { it.hint?.toString() == hint || it.contentDescription?.toString() == hint } }?.to(item.substring(i + 1))
        } ?: error("no field named by '$item' on screen; fields: " +
            places().flatMap { Ui.views(it) }.filterIsInstance<EditText>().map { it.hint ?: it.contentDescription })
        f.requestFocus(); f.text.clear()
        text.forEach { f.text.append(it) }
    }

    /** Opens the app's activities that were started, as the system would, and closes those that finished,
     *  handing their results back. Other intents leave the app and are only told. */
    private fun follow() {
        val now = InstrumentationRegistry.getInstrumentation()
        while (true) {
            val r = shadowOf(open.last().a).nextStartedActivityForResult ?: break
            val k = r.intent.component?.takeIf { it.packageName == open.last().a.packageName }?.className
                ?.let { Class.forName(it).asSubclass(Activity::class.java) }
            if (k == null) { println("opens outside the app: ${r.intent}"); continue }
            now.callActivityOnPause(open.last().a)
            val c = Robolectric.buildActivity(k, r.intent).setup()
            open += Open(c.get(), r.requestCode, c)
        }
        while (open.size > 1 && open.last().a.isFinishing) {
            val done = open.removeAt(open.size - 1)
            done.ctl!!.pause().stop().destroy()
            val back = open.last().a
            if (done.request >= 0) shadowOf(back).callOnActivityResult(done.request, shadowOf(done.a).resultCode, shadowOf(done.a).resultIntent)
            now.callActivityOnResume(back)
        }
    }

    /** Whether a thread of the app is at work, not asleep or waiting on a socket as a chat watcher does. */
    private fun busy() = Thread.getAllStackTraces().any { (t, s) ->
        t != Thread.currentThread() && s.any { it.className.startsWith("io.evdezo.clipper.") } &&
            !s[0].methodName.startsWith("sleep") && !s[0].className.startsWith("sun.nio.ch.")
    }

    /** Waits in real time until the texts on screen have stayed the same for about 2 s, with the app's threads done (3 min at most). */
    private fun quiet() {
        val end = System.currentTimeMillis() + 180_000
        var seen: List<String>? = null
        var since = 0L
        while (System.currentTimeMillis() < end) {
            Ui.settle(100); follow()
            val texts = windows().flatMap { Ui.texts(it) }
            if (texts != seen || busy()) { seen = texts; since = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - since >= 2000) return
            Thread.sleep(100)
        }
    }
}
