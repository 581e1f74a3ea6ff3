package io.evdezo.clipper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stand.MediaStand
import stand.Stand

/** Test-side driving of the app as a user would: start it, wait for it, find and tap what it shows. */
object Ui {
    /** Opens the app from the launcher with the stand-in server, MediaStore and ffmpeg up. */
    fun launch(): MainActivity {
        Stand.start()
        // Native graphics look up their Java classes once, at their first file decode; that first
        // decode is made here on the main thread, as on a worker thread the lookup can abort the JVM.
        File.createTempFile("warm", ".png").let { f ->
            f.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            BitmapFactory.decodeFile(f.path); f.delete()
        }
        MediaStand.install()
        NativeLibs.link(RuntimeEnvironment.getApplication())
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("io.evdezo.clipper", MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    /** Runs the main looper until [ok] holds, or fails after [ms]. */
    fun until(ms: Long = 20_000, what: String = "condition", ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            settle(50)
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Lets [ms] of the app's clock pass on the main looper, so posted work and animations run. */
    fun settle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun shown(v: View): Boolean = v.isShown && v.alpha > 0f

    /** Every view under [root] that is on screen, depth first. */
    fun views(root: View): List<View> = if (!shown(root)) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts on screen, in layout order. */
    fun texts(root: View): List<String> = views(root).mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { s -> s.isNotBlank() } }

    /** The view on screen whose text or description is [label] (or contains it, with [part]), first in layout order. */
    fun find(root: View, label: String, part: Boolean = false): View? = views(root).firstOrNull { v ->
        listOfNotNull((v as? TextView)?.text?.toString(), v.contentDescription?.toString())
            .any { if (part) it.contains(label) else it == label }
    }

    /** Taps the view labelled [label], or its nearest clickable parent, or else the switch in its row. */
    fun tap(root: View, label: String, part: Boolean = false) {
        var v: View? = find(root, label, part) ?: error("nothing labelled '$label' on screen: ${texts(root)}")
        val row = v?.parent as? View
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v ?: row?.let { views(it) }?.firstOrNull { it is CompoundButton }) { "'$label' is not tappable" }.performClick()
        settle()
    }
}
