package io.evdezo.clipper

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The app's start (README): opens MainActivity from the launcher under Robolectric with the
 * stand-in server up, then runs the items of -Dstart.taps (comma-separated) in order, as a user would:
 * `LABEL` taps what shows that text or description (in the newest dialog first, then the newest
 * activity), `HINT=TEXT` types TEXT into the field whose hint or description is or begins with HINT
 * (`=TEXT`: the field that has focus, or the newest window's only field), `code:ADDRESS` types the
 * newest sign-in code the stand-in server mailed to ADDRESS, and `notification:TEXT` waits for a
 * notification that holds TEXT and taps it. After each item it waits until the screen has stayed the
 * same for about 2 s and prints the toasts shown. The app's own activities and services are started
 * and stopped as the system would, and activities' results go back to the one that started them. The
 * phone has a WebView package. Writes a screenshot of the newest window to -Dstart.png and prints the
 * texts of every window and the notifications. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class Start {
    /** An open activity, with the request code it was started with (-1: none). */
    private class Open(val a: Activity, val request: Int, val ctl: ActivityController<out Activity>?)
    private val open = mutableListOf<Open>()
    /** The app's running services, by class, and the last start id given. */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    private val app get() = RuntimeEnvironment.getApplication()
    private val notes get() = app.getSystemService(NotificationManager::class.java)

    @Test fun start() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        open += Open(Ui.launch(), -1, null)
        quiet()
        for (item in System.getProperty("start.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("item: $item")
            val toasts = shadowOf(app).shownToasts.size
            when {
                item.startsWith("code:") -> type("6-digit code=" + TestSignIn.code(item.removePrefix("code:")))
                item.startsWith("notification:") -> notification(item.removePrefix("notification:"))
                '=' in item -> type(item)
                else -> tap(item)
            }
            quiet()
            shadowOf(app).shownToasts.drop(toasts).forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text")) }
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
        notes.activeNotifications.forEach { println("notification: " + said(it).joinToString(" | ")) }
    }

    /** A notification's title and text. */
    private fun said(n: StatusBarNotification) = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.notification.extras.getCharSequence(it) }

    /** Waits in real time, 4 min at most, for a notification whose title or text holds [text], and taps it. */
    private fun notification(text: String) {
        val end = System.currentTimeMillis() + 240_000
        var n: StatusBarNotification? = null
        while (n == null) {
            check(System.currentTimeMillis() < end) { "no notification holds '$text': ${notes.activeNotifications.map { said(it) }}" }
            Ui.settle(100); follow(); Thread.sleep(100)
            n = notes.activeNotifications.firstOrNull { s -> said(s).any { it?.contains(text) == true } }
        }
        if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notes.cancel(n.tag, n.id)
        n.notification.contentIntent.send()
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

    /** Types TEXT key by key into the field whose hint or description is HINT, else begins with it (an empty
     *  TEXT clears it). No HINT: the field with focus in the newest window, or its only field, as a dialog
     *  shown in touch mode focuses none. [item] is split at its first `=`, as links hold `=` too; at a later
     *  one where a hint holds `=` itself. */
    private fun type(item: String) {
        val named = { exact: Boolean -> item.indices.filter { item[it] == '=' }.firstNotNullOfOrNull { i ->
            val hint = item.substring(0, i)
            places().firstNotNullOfOrNull { r -> Ui.views(r).filterIsInstance<EditText>().firstOrNull { f ->
                listOfNotNull(f.hint?.toString(), f.contentDescription?.toString()).any { if (exact) it == hint else it.startsWith(hint) }
            } }?.to(item.substring(i + 1))
        } }
        val (f, text) = (if (item.startsWith("=")) places().first().let { r -> r.findFocus() as? EditText
            ?: Ui.views(r).filterIsInstance<EditText>().singleOrNull() }?.to(item.substring(1)) else named(true) ?: named(false))
            ?: error("no field named by '$item' on screen; fields: " +
            places().flatMap { Ui.views(it) }.filterIsInstance<EditText>().map { it.hint ?: it.contentDescription })
        f.requestFocus(); f.text.clear()
        text.forEach { f.text.append(it) }
    }

    /** Opens the app's activities that were started, as the system would (an open one that a single-top intent
     *  names gets it as a new intent, with those above it closed), and closes those that finished, handing their
     *  results back. Starts and stops the app's services. Other intents leave the app and are only told. */
    private fun follow() {
        val now = InstrumentationRegistry.getInstrumentation()
        fun close() {
            val done = open.removeAt(open.size - 1)
            done.ctl!!.pause().stop().destroy()
            val back = open.last().a
            if (done.request >= 0) shadowOf(back).callOnActivityResult(done.request, shadowOf(done.a).resultCode, shadowOf(done.a).resultIntent)
            now.callActivityOnResume(back)
        }
        while (true) {
            val r = shadowOf(open.last().a).nextStartedActivityForResult ?: break
            val k = ours(r.intent, Activity::class.java) ?: continue
            val same = open.indexOfLast { it.a.javaClass == k }
            val f = r.intent.flags
            if (same >= 0 && f and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && (same == open.size - 1 || f and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)) {
                while (open.size > same + 1) { open.last().a.finish(); close() }
                open.last().a.let { now.callActivityOnPause(it); now.callActivityOnNewIntent(it, r.intent); now.callActivityOnResume(it) }
                continue
            }
            now.callActivityOnPause(open.last().a)
            val c = Robolectric.buildActivity(k, r.intent).setup()
            open += Open(c.get(), r.requestCode, c)
        }
        while (open.size > 1 && open.last().a.isFinishing) close()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val k = ours(i, Service::class.java) ?: continue
            services.getOrPut(k) { Robolectric.buildService(k, i).create() }.withIntent(i).startCommand(0, ++startId)
        }
        while (true) { val i = shadowOf(app).nextStoppedService ?: break; ours(i, Service::class.java)?.let { services.remove(it) }?.destroy() }
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** The app's own class that [i] names; null for an intent that leaves the app, which is told. */
    private fun <T> ours(i: Intent, type: Class<T>) = i.component?.takeIf { it.packageName == app.packageName }?.className
        ?.let { Class.forName(it).asSubclass(type) } ?: null.also { println("opens outside the app: $i") }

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
