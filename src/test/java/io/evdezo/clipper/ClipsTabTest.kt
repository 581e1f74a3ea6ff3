/*
 * Drives the Clips tab of MainActivity under Robolectric. Each test signs in, launches the
 * activity, inserts MP4 rows into MediaStore with put and switches to the tab. It then taps
 * labelled buttons and menu items and checks the list text, started intents, toasts, MediaStore
 * rows and files on disk. menuItem answers list dialogs through ShadowAlertDialog, and result
 * feeds returns from other activities in by calling onActivityResult reflectively. One small MP4
 * is made lazily and copied into every inserted clip, so all clips share its size and duration.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stand.MediaStand
import stand.Stand
import java.io.File

/** The Clips tab, from the app's start, over clips put in the stand-in MediaStore. */
@RunWith(RobolectricTestRunner::class)
class ClipsTabTest {
    /**
     * Set in start before each test; every helper reads views and services from it.
     */
    private lateinit var a: MainActivity
    /**
     * Built on first use as 2 s of 360×640 video at 15 fps with a sine tone, cut to the shorter
     * stream. Its byte length is what the Downloads copy is compared with, and its 2 s is the 0:02
     * shown in the list.
     */
    private val mp4 by lazy { Stand.made("clip-2s.mp4", "-f", "lavfi", "-i", "testsrc=size=360x640:rate=15:duration=2",
        "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest") }

    /**
     * Sign-in is done on the application before the launch, so the activity starts already signed
     * in.
     */
    @Before fun start() {
        TestSignIn.signIn(RuntimeEnvironment.getApplication())
        a = Ui.launch()
    }

    /** Puts a clip in MediaStore the way clip saving does; [owner] other than the app stands for another install. */
    private fun put(name: String, added: Long, dir: String = "Movies/Clipper/", owner: String? = null): Uri {
        // The row is inserted with name, folder and date. The folder decides whether the tab lists
        // the clip, and DATE_ADDED decides its place in the newest-first order.
        val uri = a.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name); put(MediaStore.Video.Media.RELATIVE_PATH, dir)
            // OWNER_PACKAGE_NAME is written only when an owner is given.
            put(MediaStore.Video.Media.DATE_ADDED, added); owner?.let { put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, it) }
        })!!
        // Copies the shared MP4 into the new row, so thumbnails, durations and copies have real
        // video to read.
        a.contentResolver.openOutputStream(uri)!!.use { out -> mp4.inputStream().use { it.copyTo(out) } }
        return uri
    }

    private fun texts(v: View = a.clips) = Ui.texts(v)
    private fun click(label: String, v: View = a.clips) = Ui.tap(v, label)
    private fun clipsTab() = Ui.tap(a.nav, "Clips")
    /**
     * Clicks the item in the latest alert dialog's list whose text equals label; first throws if
     * no item matches, which fails the test.
     */
    private fun menuItem(label: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(d).clickOnItem((0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it).toString() == label })
        Ui.settle()
    }
    /**
     * onActivityResult is protected, so it is called through reflection, with a null Intent, as
     * when a system sheet or another activity returns.
     */
    private fun result(req: Int, res: Int) =
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, a, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(Int::class.java, req), ReflectionHelpers.ClassParameter.from(Int::class.java, res),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, null))

    @Test fun listsClipsNewestFirstWithThumbnailsAndRefreshes() {
        clipsTab()
        // Before any insert, the tab shows its empty message.
        assertTrue(texts().contains("No clips yet"))
        // elsewhere.mp4 has the newest date but lies outside Movies/Clipper/, so it must not be
        // listed.
        put("older.mp4", 1_000); put("newer.mp4", 2_000); put("elsewhere.mp4", 3_000, dir = "Movies/Other/")
        // Leaving the tab and coming back reloads the list.
        Ui.tap(a.nav, "Create"); clipsTab()
        val names = texts().filter { it.endsWith(".mp4") }
        // DATE_ADDED 2000 comes before 1000, which is the newest-first order.
        assertEquals(listOf("newer.mp4", "older.mp4"), names)
        assertTrue(texts().contains("2 clips"))
        // The shared 2 s clip shows as 0:02, followed by a separator and more text.
        assertTrue(texts().any { it.startsWith("0:02 · ") })
        // The thumbnails come from the pool; each lands as a 180×320 bitmap.
        val thumbs = Ui.views(a.clips).filterIsInstance<ImageView>().filter { it.tag != null }
        // Only the two listed clips have an ImageView with a tag.
        assertEquals(2, thumbs.size)
        Ui.until(what = "the thumbnails") { thumbs.all { it.drawable is BitmapDrawable } }
        thumbs.forEach { val b = (it.drawable as BitmapDrawable).bitmap; assertEquals(180 to 320, b.width to b.height) }
        // A clip made while the tab shows appears when the Create tab asks for a refresh.
        put("made.mp4", 4_000); a.refreshClips()
        // made.mp4 has the newest date, so after refreshClips it heads the list without a tab
        // switch.
        assertEquals("made.mp4", texts().first { it.endsWith(".mp4") })
    }

    @Test fun playsAClip() {
        val uri = put("play.mp4", 1_000); clipsTab()
        click("Play")
        // Play starts ACTION_VIEW on the clip's own content URI, with the MP4 type.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(uri, i.data); assertEquals("video/mp4", i.type)
    }

    @Test fun sharesToTheChooserOrTheInstalledApp() {
        val uri = put("share.mp4", 1_000); clipsTab()
        // Picking a target whose app is not installed falls back to the system chooser and shows a
        // toast.
        click("Share"); menuItem("Instagram Reels")
        assertEquals("Instagram isn't installed — pick an app", ShadowToast.getTextOfLatestToast())
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps an ACTION_SEND whose text is Library.CAPTION, and the same caption is
        // also put on the clipboard.
        assertEquals(Library.CAPTION, send.getStringExtra(Intent.EXTRA_TEXT))
        val clip = (a.getSystemService("clipboard") as ClipboardManager).primaryClip!!
        assertEquals(Library.CAPTION, clip.getItemAt(0).text)

        // Once that package is installed, sharing to it skips the chooser. The app sends
        // ACTION_SEND bound to the package, with the clip URI as EXTRA_STREAM, and tells the user
        // the caption was copied.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        click("Share"); menuItem("WhatsApp")
        val direct = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, direct.action); assertEquals("com.whatsapp", direct.`package`)
        @Suppress("DEPRECATION") assertEquals(uri, direct.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("Caption copied — paste it in WhatsApp", ShadowToast.getTextOfLatestToast())
    }

    @Test fun savesACopyToDownloads() {
        put("keep.mp4", 1_000); clipsTab()
        click("Save to Downloads")
        // The first Downloads row must be in Download/Clipper/ and have the shared MP4's byte
        // length, which shows the copy is whole.
        a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID,
            MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.SIZE), null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst()); assertEquals("Download/Clipper/", c.getString(1)); assertEquals(mp4.length(), c.getLong(2))
        }
        assertEquals("Saved to Downloads › Clipper › keep.mp4", ShadowToast.getTextOfLatestToast())
        // Saving copies rather than moves, so the Clips list still holds one clip.
        assertEquals(1, Library.list(a).size)
    }

    @Test fun renamesWithACleanedNameAndRefusesABlankOne() {
        put("old.mp4", 1_000); clipsTab()
        // Opens More, chooses Rename, types into the dialog's first EditText and confirms with the
        // positive button.
        fun rename(to: String) {
            click("More"); menuItem("Rename")
            val d = ShadowAlertDialog.getLatestAlertDialog()
            Ui.views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(to)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.settle()
        }
        // The surrounding spaces are trimmed and each of : / * ? becomes _, giving best_
        // play_of_the_day.mp4; the inner space stays.
        rename("  best: play/of*the?day  ")
        assertEquals(listOf("best_ play_of_the_day.mp4"), texts().filter { it.endsWith(".mp4") })
        // The rename moves the file on disk too, not just the label in the list.
        assertTrue(File(android.os.Environment.getExternalStorageDirectory(), "Movies/Clipper/best_ play_of_the_day.mp4").exists())
        // A 100-character name is cut to 80 characters before .mp4 is added.
        rename("x".repeat(100))
        assertEquals("x".repeat(80) + ".mp4", Library.list(a).single().name)
        // An all-space name trims to empty, so it is refused with a toast and the 80-character
        // name stays.
        rename("   ")
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast())
        assertEquals("x".repeat(80) + ".mp4", Library.list(a).single().name)
    }

    @Test fun renameOfAClipFromAnotherInstallSaysSo() {
        put("theirs.mp4", 1_000, owner = "io.evdezo.clipper.old"); clipsTab()
        click("More"); menuItem("Rename")
        // The dialog is confirmed with whatever text it offers. The toast expected is the one for
        // a clip the app can't rename.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.settle()
        assertEquals("this clip can't be renamed (made by an older install?)", ShadowToast.getTextOfLatestToast())
    }

    @Test fun deletesAfterTheConfirmSheet() {
        put("gone.mp4", 1_000); clipsTab()
        click("More"); menuItem("Delete")
        // Delete acts only after a confirm sheet, whose Delete clip button does the removal.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(texts(sheet.window!!.decorView).contains("Delete this clip?"))
        click("Delete clip", sheet.window!!.decorView)
        assertTrue(Library.list(a).isEmpty())
        // Both the MediaStore row and the file under Movies/Clipper are gone, and the list shows
        // its empty message again.
        assertFalse(File(android.os.Environment.getExternalStorageDirectory(), "Movies/Clipper/gone.mp4").exists())
        assertTrue(texts().contains("No clips yet"))
    }

    @Test fun deletingAnotherInstallsClipAsksTheSystemThenRefreshes() {
        put("theirs.mp4", 1_000, owner = "io.evdezo.clipper.old"); clipsTab()
        click("More"); menuItem("Delete")
        click("Delete clip", ShadowDialog.getLatestDialog().window!!.decorView)
        // For a row the app doesn't own, deletion goes through an IntentSender request with code
        // 77 instead of deleting directly.
        val req = shadowOf(a).lastIntentSenderRequest
        assertEquals(77, req.requestCode)
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(MediaStand.DELETE_REQUEST, ask.action)
        // Until consent comes back, the clip stays listed.
        assertTrue(texts().contains("theirs.mp4"))
        (ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) as MediaStand).consent(ask)
        // After MediaStore has the consent, RESULT_OK for request 77 makes the tab reload, and the
        // list comes back empty.
        result(77, Activity.RESULT_OK)
        assertTrue(texts().contains("No clips yet"))
    }

    @Test fun opensTheClipsFolderInTheFirstFileManagerThatAnswers() {
        clipsTab()
        click("Open folder")
        // With no file manager registered, Open folder starts ACTION_OPEN_DOCUMENT for result with
        // code 78. Its initial URI points at Movies/Clipper on the primary volume.
        val saf = shadowOf(a).nextStartedActivityForResult
        assertEquals(78, saf.requestCode); assertEquals(Intent.ACTION_OPEN_DOCUMENT, saf.intent.action)
        @Suppress("DEPRECATION") assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
            "primary:Movies/Clipper"), saf.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))

        // Once an activity can view directory documents, Open folder targets that package with the
        // directory MIME type.
        shadowOf(a.packageManager).addActivityIfNotPresent(android.content.ComponentName("com.android.documentsui", "Files"))
        shadowOf(a.packageManager).addIntentFilterForActivity(android.content.ComponentName("com.android.documentsui", "Files"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataType("vnd.android.document/directory"); addCategory(Intent.CATEGORY_DEFAULT) })
        click("Open folder")
        val docs = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("com.android.documentsui", docs.`package`); assertEquals("vnd.android.document/directory", docs.type)

        // With that activity gone and checkActivities on, starting an intent nothing resolves
        // throws, so the tab falls back to a toast that names the folder.
        shadowOf(a.packageManager).removeActivity(android.content.ComponentName("com.android.documentsui", "Files"))
        shadowOf(a.application).checkActivities(true)
        click("Open folder")
        assertEquals("Clips are in your phone storage: Movies › Clipper", ShadowToast.getTextOfLatestToast())
    }

    @Test fun editOpensTheEditorForAClipWithAProjectAndWarmsItsPreview() {
        // The native libraries are linked before the tab opens, because opening it warms a preview
        // from raw.mp4.
        NativeLibs.link(a)
        // Only clip_abc123.mp4 has a project, matched by both its output URI and its clipId, so
        // only that clip gets an Edit button.
        val mine = put("clip_abc123.mp4", 1_000); put("other.mp4", 2_000)
        val dir = File(a.filesDir, "projects/abc123").apply { mkdirs() }
        mp4.copyTo(File(dir, "raw.mp4"))
        // The project has a raw video, the clip's URI as its output, and a base filter that scales
        // to 1080×1920.
        File(dir, "project.json").writeText(JSONObject().put("clipId", "abc123").put("output", mine.toString())
            .put("raw", "raw.mp4").put("baseFilter", "[0:v]scale=1080:1920[base]").toString())
        clipsTab()
        assertEquals(1, texts().count { it == "✎ Edit" })
        // Opening the tab starts the preview for that project, and the test waits up to 60 s for
        // it before tapping Edit.
        Ui.until(60_000, "the preview") { Render.Previews.ready(dir, File(dir, "raw.mp4")) }
        click("✎ Edit")
        val ed = shadowOf(a).nextStartedActivityForResult
        // The Editor is started for result with code 79, and its project extra is the project's
        // folder name.
        assertEquals(79, ed.requestCode); assertEquals(Editor::class.java.name, ed.intent.component!!.className)
        assertEquals("abc123", ed.intent.getStringExtra("project"))
        // Back from the Editor with a new clip: the list refreshes.
        put("edited.mp4", 3_000); result(79, Activity.RESULT_OK)
        // RESULT_OK for 79 reloads the list, so edited.mp4, now the newest clip, comes first.
        assertEquals("edited.mp4", texts().first { it.endsWith(".mp4") })
    }

    @Test fun aClipFindsItsProjectByOutputEditOrClipId() {
        // There are four clips: one found through a project's output URI, one through a project's
        // edits list, one whose name carries a clipId, and one with no usable project.
        val byOut = put("a.mp4", 1_000); val byEdit = put("b.mp4", 2_000); put("take_zz9.mp4", 3_000); put("none.mp4", 4_000)
        // Writes a project folder with project.json, plus a raw.mp4 unless raw is false.
        fun project(name: String, js: JSONObject, raw: Boolean = true) = File(a.filesDir, "projects/$name").apply {
            mkdirs(); if (raw) File(this, "raw.mp4").writeText("raw"); File(this, "project.json").writeText(js.toString())
        }
        project("p1", JSONObject().put("output", byOut.toString()))
        // p2's output URI points at another row; only its edits array holds b.mp4's URI.
        project("p2", JSONObject().put("output", "content://media/external/video/media/999").put("edits", JSONArray().put(byEdit.toString())))
        // p3 has only a clipId, which take_zz9.mp4 carries in its name.
        project("p3", JSONObject().put("clipId", "zz9"))
        project("p4", JSONObject().put("clipId", "none"), raw = false)      // its raw is gone
        File(a.filesDir, "projects/p5").mkdirs()                               // no project.json
        // Only folders that have both project.json and raw.mp4 are kept, so p4 and p5 drop out.
        val ps = Library.projects(a)
        assertEquals(setOf("p1", "p2", "p3"), ps.map { it.first.name }.toSet())
        // Every clip is matched against the same filtered list. none.mp4 finds nothing because p4
        // was dropped, so it maps to null.
        val found = Library.list(a).associate { it.name to Library.projectFor(a, it, ps)?.name }
        assertEquals(mapOf("a.mp4" to "p1", "b.mp4" to "p2", "take_zz9.mp4" to "p3", "none.mp4" to null), found)
    }
}
