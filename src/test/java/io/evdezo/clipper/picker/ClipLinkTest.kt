/*
 * Feeds pasted links to the moment picker and to ClipLink.resolve. Clip links jump the preview to
 * the clip's span, timestamp links to their time, and links that cannot apply are refused with a
 * toast or ClipLink.lastError. A clip resolved a second time must still set ClipLink.lastLogin to
 * its channel.
 */
package io.evdezo.clipper.picker

import android.widget.EditText
import io.evdezo.clipper.picker.Rig.all
import io.evdezo.clipper.picker.Rig.one
import io.evdezo.clipper.picker.Rig.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClipLinkTest {
    private fun paste(p: MomentPicker, link: String) {
        // Clearing toasts first means the toast waited for below is this paste's answer.
        ShadowToast.reset()
        p.window.decorView.all(EditText::class.java).first { it.hint.startsWith("Twitch / YouTube clip") }.setText(link)
        p.text("Go").performClick()
    }

    @Test fun pastedClipsJumpToTheirMomentOrAreRefusedWithTheReason() {
        val a = Rig.main()
        val yt = Rig.open(a, "https://www.youtube.com/watch?v=vodPast0001")
        val preview = yt.one(PreviewTrim::class.java)
        // The clip link is found inside surrounding words and despite its query string, and
        // resolves to its span of 40 to 55 s.
        paste(yt, "Look at this https://youtube.com/clip/UgkxStandClutchClipVodPast0001xyz?si=share")
        Rig.until("the YouTube clip") { preview.picked() != null }
        assertEquals(Picked(40.0, 55.0), preview.picked())
        // 1m30s reads as 60 + 30 = 90 s on the same video.
        paste(yt, "https://m.youtube.com/watch?v=vodPast0001&t=1m30s")
        Rig.until("the timestamp") { preview.picked()?.start == 90.0 }
        // A Twitch clip pasted against a YouTube source is refused for naming a different stream.
        paste(yt, "https://clips.twitch.tv/CrashSlugOne")
        Rig.until("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("That clip is from a different stream than this link", ShadowToast.getTextOfLatestToast())

        val tw = Rig.open(a, "https://www.twitch.tv/raptorplays")
        val live = tw.one(PreviewTrim::class.java)
        paste(tw, "https://www.twitch.tv/raptorplays/clip/CrashSlugOne")
        Rig.until("the Twitch clip") { live.picked() != null }
        assertEquals(Picked(5390.0, 5420.0), live.picked())
        paste(tw, "https://clips.twitch.tv/embed?clip=NoSuchSlug")
        Rig.until("the reason") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("That Twitch clip doesn't exist (deleted?)", ShadowToast.getTextOfLatestToast())
    }

    @Test fun timestampsReadInEveryForm() {
        val c = Rig.main()
        fun at(l: String) = ClipLink.resolve(c, l)?.let { it.link to it.start }
        val v = "https://www.youtube.com/watch?v=vodPast0001"
        assertEquals(v to 90.0, at("https://youtu.be/vodPast0001?t=90"))
        // 1h2m3s reads as 3600 + 120 + 3 = 3723 s; the live path maps to the watch link.
        assertEquals(v to 3723.0, at("youtube.com/live/vodPast0001?t=1h2m3s"))
        assertEquals(v to 3723.0, at("https://www.youtube.com/embed/vodPast0001?start=1:02:03"))
        // A time in the URL fragment, with decimals and an "s" suffix, reads as 62.5 s.
        assertEquals(v to 62.5, at("https://www.youtube.com/shorts/vodPast0001#time_continue=62.5s"))
        // 0h2m5s is 125 s; the mobile host maps to the www link.
        assertEquals("https://www.twitch.tv/videos/2200000001" to 125.0, at("https://m.twitch.tv/videos/2200000001?t=0h2m5s"))
        // A link with no clip and no time yields null and records the reason.
        assertNull(at("https://www.youtube.com/watch?v=vodPast0001"))
        assertEquals("Not a clip or timestamp link", ClipLink.lastError)
    }

    @Test fun aClipResolvedAgainStillNamesItsChannel() {
        val c = Rig.main()
        ClipLink.resolve(c, "https://clips.twitch.tv/CrashSlugOne")
        // Overwritten so the second resolve must set the channel name again.
        ClipLink.lastLogin = "someoneelse"
        assertEquals(5390.0, ClipLink.resolve(c, "https://clips.twitch.tv/CrashSlugOne")!!.start, 0.0)
        assertEquals("raptorplays", ClipLink.lastLogin)
    }
}
