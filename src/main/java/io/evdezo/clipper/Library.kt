package io.evdezo.clipper

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import io.evdezo.clipper.ui.Confirm
import io.evdezo.clipper.ui.T
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/** The clip library — query, thumbnails and clip actions in one place.
 *
 *  Includes an LRU bitmap cache + background pool for thumbnails, and a
 *  blank placeholder is shown in the same frame the ImageView is bound. */
object Library {

    const val DIR = "Movies/Clipper/"

    /** Caption used for every shared clip; it is also copied to the
     *  clipboard so it can be pasted where EXTRA_TEXT is ignored. */
    const val CAPTION = "🔥 Clipped with ClutchClip\n" +
        "#shorts #reels #gaming #clips #clutchclip"

    private const val TW = 180; private const val TH = 320   // thumb size
    /**
     * Three workers are shared by every thumbInto call.
     */
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * The limit is in bytes because sizeOf returns byteCount. A scaled 180×320 ARGB_8888 thumb is
     * 230,400 bytes, so about 109 fit in 24 MiB.
     */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }

    data class Clip(val uri: Uri, val name: String, val durMs: Long, val size: Long, val date: Long)

    /** All clips, newest first. Returns what was read instead of throwing if
     *  MediaStore misbehaves. */
    fun list(a: Activity): List<Clip> {
        val out = mutableListOf<Clip>()
        val proj = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
        )
        /**
         * The trailing % also matches files in subfolders of DIR, since LIKE compares the whole
         * relative path.
         */
        val sel = "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?"
        try {
            a.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, sel,
                arrayOf("Movies/Clipper/%"),
                "${MediaStore.Video.Media.DATE_ADDED} DESC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    out += Clip(
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                        name = c.getString(1) ?: "clip.mp4",
                        durMs = c.getLong(2), size = c.getLong(3), date = c.getLong(4),
                    )
                }
            }
        } catch (_: Exception) { /* resolver refused → show nothing, not crash */ }
        return out
    }

    fun thumb(a: Activity, c: Clip): Bitmap? = try {
        // This loads at 270×480 and bypasses the LRU cache and the pool.
        a.contentResolver.loadThumbnail(c.uri, Size(270, 480), null)
    } catch (_: Exception) { null }

    /** Async load into an ImageView with LRU caching. Shows transparent
     *  placeholder immediately when not cached (no flash of gray). */
    fun thumbInto(a: Activity, c: Clip, iv: ImageView) {
        val key = c.uri.toString()
        // The tag records the latest clip requested for this view; the async path compares against
        // it.
        iv.tag = key

        // Cached → show instantly, zero-flash
        mem.get(key)?.let { iv.setImageBitmap(it); return }

        // Not cached → placeholder (transparent, same size → no layout shift)
        iv.setImageDrawable(blank())

        pool.execute {
            // The tag is re-checked off the main thread so a view rebound to another clip before
            // this task started skips the decode. The task bails out on detachment only when the
            // view also has no parent.
            if (iv.tag != key || (!iv.isAttachedToWindow && iv.parent == null)) return@execute
            var bmp: Bitmap? = null
            // A failed or null decode leaves the placeholder showing and caches nothing, so the
            // next bind tries again.
            try { bmp = a.contentResolver.loadThumbnail(c.uri, Size(TW, TH), null) } catch (_: Exception) {}
            if (bmp == null) return@execute
            // Scale only when the decoded size doesn't match
            val final = if (bmp.width == TW && bmp.height == TH) bmp
                        else {
                            // max() of the two ratios makes the bitmap cover the whole TW×TH box
                            // and crops the overflow, centred. For a 360×360 frame, sc = max(0.5,
                            // 0.889) = 0.889, so it draws at 320×320 shifted x by (180 − 320) / 2
                            // = −70, and 70 px is cut from each side.
                            val sc = maxOf(TW / bmp.width.toFloat(), TH / bmp.height.toFloat())
                            val out = Bitmap.createBitmap(TW, TH, Bitmap.Config.ARGB_8888)
                            Canvas(out).drawBitmap(bmp,
                                Matrix().apply { setScale(sc, sc); postTranslate((TW - bmp.width * sc) / 2f, (TH - bmp.height * sc) / 2f) },
                                Paint(Paint.FILTER_BITMAP_FLAG))
                            out
                        }
            // This prepares the bitmap for drawing while still on the worker thread, before it
            // reaches the UI.
            final.prepareToDraw()
            mem.put(key, final)
            // The view may have been rebound while decoding, so the tag is checked again on the UI
            // thread. The cache still keeps the bitmap either way.
            iv.post { if (iv.tag == key) iv.setImageBitmap(final) }
        }
    }

    /** Transparent drawable at TW×TH used as the thumbnail placeholder. */
    private fun blank() = GradientDrawable().apply {
        setColor(0x00000000); setSize(TW, TH)
    }

    fun play(a: Activity, c: Clip) { safe(a) {
        a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(c.uri, "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }}

    fun share(a: Activity, c: Clip) { safe(a) {
        a.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, c.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share clip"))
    }}

    fun installed(a: Activity, pkg: String) =
        try { a.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false }

    enum class Target(val label: String, val pkg: String?, val ev: String) {
        INSTA ("Instagram Reels", "com.instagram.android",    "share_insta"),
        YT    ("YouTube Shorts",  "com.google.android.youtube","share_yt"),
        WA    ("WhatsApp",        "com.whatsapp",           "share_wa"),
        MORE  ("More apps…",      null,                     "share_more"),
    }

    /** Send straight to a platform. CAPTION is copied to the clipboard and
     *  the share is addressed to the target app when it's installed;
     *  otherwise we fall back to the chooser. */
    fun shareTo(a: Activity, c: Clip, t: Target) { safe(a) {
        (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("caption", CAPTION))
        val baseSend = Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, c.uri)
            .putExtra(Intent.EXTRA_TEXT, CAPTION)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (t.pkg != null && installed(a, t.pkg)) {
            // substringBefore(' ') turns the label into its first word, e.g. "Instagram Reels"
            // becomes "Instagram".
            Toast.makeText(a, "Caption copied — paste it in ${t.label.substringBefore(' ')}",
                Toast.LENGTH_SHORT).show()
            // setPackage skips the chooser and sends straight to the target app.
            a.startActivity(baseSend.setPackage(t.pkg))
        } else {
            if (t.pkg != null) {
                Toast.makeText(a, "${t.label.substringBefore(' ')} isn't installed — pick an app",
                    Toast.LENGTH_SHORT).show()
            }
            a.startActivity(Intent.createChooser(baseSend, "Share clip"))
        }
    }}

    // ── device-level storage ────────────────────────────────────────────────

    /** Open a file manager straight to the clips folder via a fallback
     *  chain: Samsung My Files (absolute-path intent) → DocumentsUI native
     *  URI → SAF picker → toast. */
    fun openFolder(a: Activity) {
        // The absolute path is only used for the My Files extra; the other attempts use the
        // document URI.
        val full = Environment.getExternalStorageDirectory().absolutePath + "/Movies/Clipper"
        val doc = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:Movies/Clipper")

        val tries = listOf(
            // 1. Samsung My Files — supports absolute-path intent extras
            {
                Intent("samsung.myfiles.intent.action.LAUNCH_MY_FILES")
                    .setPackage("com.sec.android.app.myfiles")
                    .putExtra("samsung.myfiles.intent.extra.START_PATH", full)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // 2. Google DocumentsUI — native document URI
            {
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(doc, "vnd.android.document/directory")
                    .setPackage("com.google.android.documentsui")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            // 3. AOSP DocumentsUI
            {
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(doc, "vnd.android.document/directory")
                    .setPackage("com.android.documentsui")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            // 4. SAF picker — user navigates to Movies/Clipper manually
            {
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("video/*")
                    .putExtra(DocumentsContract.EXTRA_INITIAL_URI, doc)
            },
        )
        for (mk in tries) {
            try {
                val i = mk()
                // ACTION_OPEN_DOCUMENT is launched even when nothing resolves it. The chain
                // therefore stops there unless starting it throws, and only then does the toast
                // below run.
                if (i.resolveActivity(a.packageManager) != null
                    || i.action == Intent.ACTION_OPEN_DOCUMENT) {
                    // Each action in this file uses its own request code: 77 for delete, 78 for
                    // the folder, 79 for the editor.
                    a.startActivityForResult(i, 78); return
                }
            } catch (_: Exception) { /* next */ }
        }
        // 5. Nothing found — tell the user where the files are manually
        Toast.makeText(a, "Clips are in your phone storage: Movies › Clipper",
            Toast.LENGTH_LONG).show()
    }

    /** MediaStore copy (not move) → export the clip to the public Downloads
     *  folder via MediaStore.Downloads. */
    fun saveToDownloads(a: Activity, c: Clip, done: () -> Unit) { safe(a) {
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, c.name)
            put(MediaStore.Downloads.MIME_TYPE, "video/mp4")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Clipper")
        }
        // A null insert is turned into an exception, so safe() shows its message instead of the
        // copy running against a null URI.
        val out = a.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw Exception("couldn't create the file")
        a.contentResolver.openInputStream(c.uri)!!.use { input ->
            a.contentResolver.openOutputStream(out)!!.use { input.copyTo(it) }
        }
        Toast.makeText(a, "Saved to Downloads › Clipper › ${c.name}", Toast.LENGTH_LONG).show()
        done()
    }}

    /** Rename in place by updating only the display name. */
    fun rename(a: Activity, c: Clip, done: () -> Unit) {
        val input = EditText(a).apply {
            setText(c.name.removeSuffix(".mp4")); inputType = android.text.InputType.TYPE_CLASS_TEXT
            selectAll()
        }
        AlertDialog.Builder(a).setTitle("Rename clip").setView(input).setNegativeButton("Cancel", null)
            .setPositiveButton("Rename") { _, _ ->
                val n = input.text.toString().trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
                // By this point the name has been trimmed, had path-reserved characters replaced
                // by _, and been cut to 80 characters, so a whitespace-only entry is refused here.
                if (n.isEmpty()) { Toast.makeText(a, "Name can't be empty", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                safe(a) {
                    // The .mp4 suffix is added back because it was stripped before editing.
                    val v = ContentValues().apply { put(MediaStore.Video.Media.DISPLAY_NAME, "$n.mp4") }
                    // update() returns the number of rows changed; 0 means the display name was
                    // left as it was.
                    if (a.contentResolver.update(c.uri, v, null, null) == 0)
                        throw Exception("this clip can't be renamed (made by an older install?)")
                    done()
                }
            }.show().let { T.dialog(it) }
    }

    /** Confirm → delete → done(). On a SecurityException, Android 11+ asks
     *  the system for a delete request; older versions fall back to a toast
     *  pointing the user at their Gallery app. */
    fun delete(a: Activity, c: Clip, done: () -> Unit) {
        Confirm.show(a, "Delete this clip?",
            "${c.name} is removed from your phone. This can't be undone.",
            "Delete clip", onAction = {
                try {
                    // done() runs whenever delete() returns without throwing.
                    a.contentResolver.delete(c.uri, null, null)
                    done()
                } catch (s: SecurityException) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            // This API needs API 30. The user's answer comes back under request
                            // code 77, and done() is not called on this path.
                            val req = MediaStore.createDeleteRequest(
                                a.contentResolver, listOf(c.uri))
                            a.startIntentSenderForResult(
                                req.intentSender, 77, null, 0, 0, 0)
                        } catch (e: Exception) {
                            toast(a, "Couldn't delete: ${e.message}")
                        }
                    } else {
                        toast(a, "Couldn't delete this clip — remove it from your Gallery app")
                    }
                } catch (e: Exception) {
                    toast(a, "Couldn't delete: ${e.message}")
                }
            })
    }

    // ── projects (editor resume) ────────────────────────────────────────────

    /** All restorable projects — raw kept + project.json parses. One read
     *  pass for the whole grid. */
    fun projects(a: Activity): List<Pair<File, JSONObject>> =
        File(a.filesDir, "projects").listFiles()?.mapNotNull { dir ->
            try {
                val js = JSONObject(File(dir, "project.json").readText())
                // A project is kept only if its raw file still exists. That file is named by
                // "raw", or raw.mp4 when the key is absent. Unreadable or malformed project.json
                // entries are skipped.
                if (File(dir, js.optString("raw", "raw.mp4")).exists()) dir to js else null
            } catch (_: Exception) { null }
        } ?: emptyList()

    /** The project for a clip, null when none matches. */
    fun projectFor(a: Activity, c: Clip,
                   ps: List<Pair<File, JSONObject>> = projects(a)): File? {
        val u = c.uri.toString()
        for ((dir, js) in ps) {
            val edits = js.optJSONArray("edits")
            val cid = js.optString("clipId")
            // A project matches on its output URI, on any URI in edits, or on clipId appearing in
            // the clip name. The empty clipId case is excluded because name.contains("") is always
            // true and would match every clip.
            if (js.optString("output") == u || (edits?.let { e ->
                    (0 until e.length()).any { e.getString(it) == u } } == true) ||
                (cid.isNotEmpty() && c.name.contains(cid))) return dir
        }
        return null
    }

    fun edit(a: Activity, project: File) { safe(a) {
        a.startActivityForResult(
            Intent(a, Editor::class.java).putExtra("project", project.name)
                .putExtra("t0", SystemClock.elapsedRealtime()),
            79)
    }}

    private fun toast(a: Activity, m: String) =
        Toast.makeText(a, m, Toast.LENGTH_LONG).show()
    /**
     * Any Exception from f becomes a long toast with its message, so the actions above report
     * failure instead of crashing.
     */
    private fun safe(a: Activity, f: () -> Unit) = try { f() } catch (e: Exception) { toast(a, e.message ?: "Something went wrong") }
}
