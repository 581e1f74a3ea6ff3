package io.evdezo.clipper

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.json.JSONArray
import org.json.JSONObject
import stand.Stand

/** Issue 6: picking from Trending, its moments sheet, most replayed, and watching live chat. */
@RunWith(RobolectricTestRunner::class)
class HotTest {
    private val raptor = "https://www.twitch.tv/raptorplays"
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app as a signed-in user opens it. */
    private fun launch(): MainActivity { Stand.start(); TestSignIn.signIn(app); return Ui.launch() }

    private fun trending(): MainActivity {
        val a = launch()
        Ui.tap(a.window.decorView, "Trending")
        Ui.until(what = "the feed") { Ui.find(a.window.decorView, "GTA RP — heist night") != null }
        return a
    }

    /** The Create tab once [link] is read: its card shows the link's title. */
    private fun loaded(a: MainActivity, link: String, title: String) {
        Ui.until(what = "$link loaded") { a.create.isShown && a.card.link == link && Ui.find(a.window.decorView, title) != null }
    }

    @Test fun trendingLongPressOpensTheStreamAndTapLoadsIt() {
        val a = trending()
        val root = a.window.decorView
        Ui.views(root).first { it.contentDescription?.startsWith("GTA RP — heist night") == true }.performLongClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(raptor), open.data)
        assertEquals("tv.twitch.android.app", open.`package`)

        Ui.tap(root, "GTA RP — heist night")
        loaded(a, raptor, "GTA RP — heist night")
    }

    @Test fun momentsSheetWatchesTheClipAndClipsTheMoment() {
        val a = trending()
        Ui.tap(a.window.decorView, "2 hot moments", part = true)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(Ui.texts(sheet).containsAll(listOf("Getaway crash", "Chat went wild")))

        Ui.tap(sheet, "Watch clip", part = true)
        assertEquals(Uri.parse("https://clips.twitch.tv/CrashSlugOne"), shadowOf(a).nextStartedActivity.data)

        // The stream began 95 min before the feed and the crash is 90 min in: the box says 5:00 ago plus the 10 s
        // lead-in, and the seconds since the feed came.
        Ui.tap(sheet, "Clip the moment at 1:30:00")
        loaded(a, raptor, "GTA RP — heist night")
        assertTrue(a.card.seconds()!! in 310..340)
    }

    @Test fun mostReplayedPartFillsTheTimeBox() {
        val a = launch()
        val root = a.window.decorView
        val vod = "https://www.youtube.com/watch?v=vodPast0001"
        Ui.views(root).filterIsInstance<EditText>().first { it.hint == "Paste a YouTube or Twitch link" }.setText(vod)
        Ui.tap(root, "Load")
        loaded(a, vod, "Yesterday's clutch compilation")
        Ui.tap(root, "Find")
        Ui.until(what = "the most replayed parts") { Ui.find(root, "Most replayed #1") != null }
        assertTrue(Ui.texts(root).contains("0:55"))
        Ui.tap(root, "Use")
        assertEquals(45, a.card.seconds())
        // Another video opens while a Find is running: its own Find is there to tap.
        Ui.find(root, "Find")!!.performClick()
        a.hot.update("https://www.youtube.com/watch?v=vodPast0002", false, true, 0, null)
        Ui.until(what = "Find for the next video") { Ui.find(root, "Find")!!.isEnabled }
    }

    @Test fun watchingChatNotifiesTheBurstAndItsTapFillsTheBox() {
        val a = trending()
        val root = a.window.decorView
        Ui.tap(root, "GTA RP — heist night")
        loaded(a, raptor, "GTA RP — heist night")
        Ui.until(what = "the chat switch") { Ui.find(root, "Watch chat for moments", part = true) != null }
        Ui.views(root).filterIsInstance<Switch>().single().performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())

        // The system's part: the service starts from the intent the switch sent.
        val svc = Robolectric.buildService(WatchService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        Ui.until(what = "the chat") { Ui.find(root, "Watching #raptorplays chat", part = true) != null }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Ui.until(180_000, "a hot moment") { nm.allNotifications.any { it.channelId == "hot" } }
        val hot = nm.allNotifications.first { it.channelId == "hot" }
        val ratio = Regex("chat ([\\d.]+)× normal$").find(hot.extras.getCharSequence(Notification.EXTRA_TITLE)!!)!!.groupValues[1]
        assertTrue(ratio.toDouble() >= ChatWatcher.THRESHOLD)
        Ui.until(what = "the moment on the panel") { Ui.find(root, "Chat $ratio× normal") != null }

        // Its tap opens the app with the moment: the burst's 10 s began about 20 s before the alert, and the box
        // adds the 20 s lead-in, the 10 s chat delay and the 10 s lead.
        hot.contentIntent.send()
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val b = opened.get()
        loaded(b, raptor, "GTA RP — heist night")
        assertEquals(60.0, b.card.seconds()!!.toDouble(), 15.0)

        // Stop from the watching notification ends the service.
        val ongoing = nm.allNotifications.first { it.channelId == "watch" }
        ongoing.actions.single { it.title == "Stop" }.actionIntent.send()
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(!WatchService.running())
        Ui.until(what = "the stopped panel") { Ui.find(b.window.decorView, "Stopped — by you", part = true) != null }
        opened.pause().stop().destroy()
        assertNull(WatchService.onChange)
    }

    @Test fun youtubeChatIsCountedAndAnOffChatSaysSo() {
        Stand.start()
        val ticks = mutableListOf<ChatWatcher.Tick>(); val status = mutableListOf<Pair<String, Boolean>>()
        fun watch(link: String) = ChatWatcher(link, 0L, object : ChatWatcher.Listener {
            override fun onMoment(m: HotMoment, ratio: Double, isNew: Boolean) {}
            override fun onStatus(s: String, error: Boolean) { synchronized(status) { status += s to error } }
            override fun onTick(t: ChatWatcher.Tick) { synchronized(ticks) { ticks += t } }
            override fun onEnded(why: String) {}
        }).apply { start() }
        val off = watch("https://www.youtube.com/watch?v=vodPast0001")
        Ui.until(what = "the off chat") { synchronized(status) { ("YouTube chat is off for this stream" to true) in status } }
        off.stop()
        // The world's first two lines come 6 s and 19 s in, by two authors.
        val w = watch("https://www.youtube.com/watch?v=miraLive001")
        Ui.until(40_000, "two chat lines") { synchronized(ticks) { ticks.sumOf { it.msgs } >= 2 } }
        w.stop()
        assertTrue(("Watching YouTube chat" to false) in status)
        assertEquals(listOf(1, 1), ticks.filter { it.msgs > 0 }.map { it.chatters })
    }

    @Test fun chatWeightsCountHypeAndShoutingUpToTheCap() {
        assertEquals(1f, ChatWatcher.weight("which map is this"))
        assertEquals(3f, ChatWatcher.weight("OMG LOL"))                 // two hype words and shouting
        assertEquals(2.5f, ChatWatcher.weight("clip it"))               // the word and the request
        assertEquals(3.25f, ChatWatcher.weight("lol lmao omg kekw 😂"))  // at most three count
        assertEquals(1.75f, ChatWatcher.weight("W"))                    // too short to shout
    }

    @Test fun replayPeaksSkipTheIntroMergeNeighboursAndRankByHeat() {
        // 10 s buckets over 5 min: an intro peak, two peaks 30 s apart, a weaker one, and a low bump.
        val v = mapOf(1 to 1.0, 8 to 0.8, 11 to 0.9, 20 to 0.7, 25 to 0.5)
        val heat = JSONArray((0 until 30).map { i ->
            JSONObject().put("start_time", i * 10.0).put("end_time", i * 10.0 + 10).put("value", v[i] ?: 0.1)
        })
        val p = Replayed.peaks(heat)
        assertEquals(listOf(115.0, 205.0), p.map { it.streamTime })
        assertEquals(listOf("Most replayed #1", "Most replayed #2"), p.map { it.label })
        assertEquals(emptyList<HotMoment>(), Replayed.peaks(JSONArray().put(heat.get(11)).put(heat.get(12))))
    }

    @Test fun momentsBecomeBoxDigits() {
        val m = HotMoment(3500.0, 1.0, "chat", "")
        assertEquals(110, HotMoment.boxSeconds(m, true, 0L, 3_600_000L))      // 100 s ago, 10 s lead
        assertEquals(20, HotMoment.boxSeconds(m, true, 0L, 3_505_000L))       // never under 20 s ago
        assertEquals(3490, HotMoment.boxSeconds(m, false, 0L))
        assertEquals(0, HotMoment.boxSeconds(HotMoment(5.0, 1.0, "chat", ""), false, 0L))
        assertEquals(listOf("10205", "205", "045"), listOf(3725, 125, 45).map { HotMoment.digits(it) })
    }
}
