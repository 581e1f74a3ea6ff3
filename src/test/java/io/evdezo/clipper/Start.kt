package io.evdezo.clipper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start (README): opens MainActivity from the launcher under Robolectric with the
 * stand-in server up, taps the labels given in -Dstart.taps (comma-separated), writes a screenshot
 * of the window to -Dstart.png and prints the texts on screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class Start {
    @Test fun start() {
        val a = Ui.launch()
        val root = a.window.decorView
        Ui.settle(3000)
        for (label in System.getProperty("start.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            Ui.tap(root, label)
            Ui.settle(3000)
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        Ui.texts(root).forEach { println("text: $it") }
    }
}
