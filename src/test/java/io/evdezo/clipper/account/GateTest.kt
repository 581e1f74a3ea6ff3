/*
 * Checks how MainActivity reacts to the remote config that Stand.world serves at launch. A
 * disabled config shows a wall whose Update button opens the update URL; a version notice becomes
 * a banner that opens the URL; a plain banner has no tap action; an empty config shows neither.
 * The config is read on a background thread, so each check polls with Ui.until.
 */
package io.evdezo.clipper.account

import android.content.Intent
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.Ui
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stand.Stand

/** The remote gate at launch, from the stand-in config host; its answer comes on a background thread. */
@RunWith(RobolectricTestRunner::class)
class GateTest {
    private lateinit var saved: JSONObject

    /**
     * Stand.world is shared across tests, so the config held at start is saved here and put back
     * in down.
     */
    @Before fun up() { Stand.start(); saved = Stand.world.getJSONObject("config") }
    @After fun down() { Stand.world.put("config", saved) }

    private fun launch(config: String): MainActivity {
        Stand.world.put("config", JSONObject(config))
        // The config must be in place before launch, because the app fetches it while starting up.
        return Ui.launch()
    }

    @Test fun blockedShowsTheWallWithItsUpdateButton() {
        val a = launch("""{"disabled": true, "message": "Paused for maintenance", "update_url": "https://studio.clipper-app.example/download"}""")
        val root = a.window.decorView
        Ui.until(what = "the wall") { Ui.find(root, "Paused for maintenance") != null }
        Ui.tap(root, "Update")
        // Update is expected to start an ACTION_VIEW activity for update_url, read from the
        // shadow's started-activity queue.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://studio.clipper-app.example/download", i.dataString)
    }

    @Test fun aBannerIsTappableOnlyWithItsUrl() {
        val a = launch("""{"latest_version": 99, "latest_message": "ClutchClip 2.0 is out", "update_url": "https://studio.clipper-app.example/download"}""")
        Ui.until(what = "the banner") { Ui.find(a.window.decorView, "ClutchClip 2.0 is out") != null }
        Ui.tap(a.window.decorView, "ClutchClip 2.0 is out")
        assertEquals("https://studio.clipper-app.example/download", shadowOf(a).nextStartedActivity.dataString)

        val b = launch("""{"banner": "Servers are slow tonight"}""")
        Ui.until(what = "the plain banner") { Ui.find(b.window.decorView, "Servers are slow tonight") != null }
        // A banner with no update_url must have no click listener.
        assertFalse(Ui.find(b.window.decorView, "Servers are slow tonight")!!.hasOnClickListeners())
    }

    @Test fun anEmptyConfigLetsTheAppThrough() {
        val a = launch("{}")
        // The stored "gate" preference shows the background fetch has finished; the settle then
        // lets any UI it posted run before absence is checked.
        Ui.until(what = "the fetched config") { a.getSharedPreferences("clipper", 0).getString("gate", null) != null }
        Ui.settle()
        assertNull(Ui.find(a.window.decorView, "Update"))
        assertTrue(Ui.texts(a.window.decorView).none { it.contains("check back later") || it.contains("new version") })
    }
}
