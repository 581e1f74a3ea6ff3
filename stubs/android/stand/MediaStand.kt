// Stand-in for the Android MediaStore provider (authority "media"), which Robolectric lacks. It keeps
// the video and download rows in SQLite and their files under the external storage dir, so the
// clip library and clip saving query, insert, update, delete, open and thumbnail real files.
// Files are scanned (size, duration) and thumbnailed with the machine's ffmpeg, and a delete the
// app may not do asks for the system's delete request, which [consent] answers for the user.
// Host side only: compiled with the tests and the start, registered by [install].
package stand

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStand : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val root get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, "media-stand.db", null, 1) {
            override fun onCreate(d: SQLiteDatabase) = d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "kind TEXT, _data TEXT, _display_name TEXT, mime_type TEXT, relative_path TEXT, _size INTEGER DEFAULT 0, " +
                "duration INTEGER, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0, owner_package_name TEXT)")
            override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {}
        }.writableDatabase
        return true
    }

    /** "video" for …/video/media, "downloads" for …/downloads; the row id when the URI names one. */
    private fun kind(u: Uri): String = when {
        u.pathSegments.getOrNull(1) == "video" && u.pathSegments.getOrNull(2) == "media" -> "video"
        u.pathSegments.getOrNull(1) == "downloads" -> "downloads"
        else -> throw IllegalArgumentException("unknown URI $u")
    }
    private fun id(u: Uri): Long? = u.pathSegments.getOrNull(if (kind(u) == "video") 3 else 2)?.toLong()
    private fun where(u: Uri, sel: String?, args: Array<out String>?): Pair<String, Array<String>> {
        val id = id(u)
        val w = "kind=?" + (if (id != null) " AND _id=?" else "") + (if (sel != null) " AND ($sel)" else "")
        return w to (listOf(kind(u)) + listOfNotNull(id?.toString()) + (args?.toList() ?: emptyList())).toTypedArray()
    }
    private class Row(val id: Long, val file: File, val owner: String?, val size: Long)
    private fun rows(w: Pair<String, Array<String>>): List<Row> =
        db.query("files", arrayOf("_id", "_data", "owner_package_name", "_size"), w.first, w.second, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) Row(c.getLong(0), File(c.getString(1)), c.getString(2), c.getLong(3)) else null }.toList()
        }
    private fun row(u: Uri) = rows(where(u, null, null)).firstOrNull() ?: throw FileNotFoundException("no row for $u")

    /** A free file for [name] in [dir]: "name (1).ext" and on when the name is taken, as MediaStore does. */
    private fun free(dir: File, name: String): File {
        var f = File(dir, name); var n = 0
        while (f.exists()) f = File(dir, "${name.substringBeforeLast('.')} (${++n})" +
            (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        return f
    }

    /** Reads size and duration of files written since the last scan, as the media scanner does. */
    private fun scan(kind: String) {
        for (r in rows("kind=? AND is_pending=0" to arrayOf(kind))) {
            if (!r.file.exists() || r.file.length() == r.size) continue
            val dur = exec("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", r.file.path)
                ?.trim()?.toDoubleOrNull()?.let { (it * 1000).toLong() }
            db.update("files", ContentValues().apply {
                put("_size", r.file.length()); put("duration", dur); put("date_modified", r.file.lastModified() / 1000)
            }, "_id=?", arrayOf("${r.id}"))
        }
    }

    override fun query(u: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
        scan(kind(u))
        val w = where(u, sel, args)
        return db.query("files", proj, "is_pending=0 AND " + w.first, w.second, null, null, sort)
    }

    override fun getType(u: Uri): String? = where(u, null, null).let { w ->
        db.query("files", arrayOf("mime_type"), w.first, w.second, null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    override fun insert(u: Uri, v: ContentValues?): Uri {
        val kind = kind(u)
        val name = v?.getAsString("_display_name") ?: "${System.currentTimeMillis()}.mp4"
        val rel = (v?.getAsString("relative_path") ?: if (kind == "video") "Movies/" else "Download/").trimEnd('/') + "/"
        val f = free(File(root, rel).apply { mkdirs() }, name).apply { createNewFile() }
        val now = System.currentTimeMillis() / 1000
        val id = db.insertOrThrow("files", null, ContentValues().apply {
            put("kind", kind); put("_data", f.path); put("_display_name", f.name); put("relative_path", rel)
            put("mime_type", v?.getAsString("mime_type") ?: "video/mp4")
            put("is_pending", v?.getAsInteger("is_pending") ?: 0)
            put("date_added", v?.getAsLong("date_added") ?: now); put("date_modified", now)
            put("owner_package_name", v?.getAsString("owner_package_name") ?: context!!.packageName)
        })
        return ContentUris.withAppendedId(u, id)
    }

    /** Changes the rows the app owns (others count 0); a new display name renames the file. */
    override fun update(u: Uri, v: ContentValues?, sel: String?, args: Array<out String>?): Int {
        var n = 0
        for (r in rows(where(u, sel, args)).filter { it.owner == context!!.packageName }) {
            val out = ContentValues()
            v?.getAsString("_display_name")?.let { name ->
                val f = if (name == r.file.name) r.file else free(r.file.parentFile!!, name).also { r.file.renameTo(it) }
                out.put("_display_name", f.name); out.put("_data", f.path)
            }
            v?.getAsInteger("is_pending")?.let { out.put("is_pending", it) }
            if (out.size() > 0) n += db.update("files", out, "_id=?", arrayOf("${r.id}"))
        }
        return n
    }

    /** Deletes rows and files; a row another app owns needs the user's consent (createDeleteRequest). */
    override fun delete(u: Uri, sel: String?, args: Array<out String>?): Int {
        val rs = rows(where(u, sel, args))
        rs.firstOrNull { it.owner != context!!.packageName }?.let { throw SecurityException("${context!!.packageName} has no access to $u") }
        rs.forEach { it.file.delete(); db.delete("files", "_id=?", arrayOf("${it.id}")) }
        return rs.size
    }

    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(u).file, ParcelFileDescriptor.parseMode(mode))

    /** An image type with a size asks for a thumbnail: the first frame, fitted in that size, as a PNG. */
    override fun openTypedAssetFile(u: Uri, filter: String, opts: Bundle?): AssetFileDescriptor {
        @Suppress("DEPRECATION") val size = opts?.getParcelable<Point>(android.content.ContentResolver.EXTRA_SIZE)
        if (!filter.startsWith("image/") || size == null) return super.openTypedAssetFile(u, filter, opts)
        val r = row(u)
        val png = File(context!!.cacheDir, "media-thumbs/${r.id}_${size.x}x${size.y}.png")
        if (png.lastModified() < r.file.lastModified() || png.length() == 0L) {
            png.parentFile!!.mkdirs()
            exec("ffmpeg", "-v", "error", "-y", "-i", r.file.path, "-frames:v", "1",
                "-vf", "scale=${size.x}:${size.y}:force_original_aspect_ratio=decrease", png.path)
            if (png.length() == 0L) throw FileNotFoundException("no frame in ${r.file.name}")
        }
        return AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /** createDeleteRequest: a PendingIntent for the system's consent screen, carrying the URIs. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != MediaStore.CREATE_DELETE_REQUEST_CALL) return super.call(method, arg, extras)
        @Suppress("DEPRECATION") val clip = extras!!.getParcelable<ClipData>(MediaStore.EXTRA_CLIP_DATA)
        val i = Intent(DELETE_REQUEST).apply { clipData = clip }
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT,
            PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
    }

    /** The user allows the delete request [i] (what the system's consent screen does): its rows go. */
    fun consent(i: Intent) {
        val clip = i.clipData ?: return
        for (k in 0 until clip.itemCount) rows(where(clip.getItemAt(k).uri, null, null)).forEach {
            it.file.delete(); db.delete("files", "_id=?", arrayOf("${it.id}"))
        }
    }

    private fun exec(vararg cmd: String): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(false).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        p.inputStream.bufferedReader().readText().also { p.waitFor() }
    } catch (_: Exception) { null }

    companion object {
        const val DELETE_REQUEST = "stand.media.DELETE_REQUEST"
        /** Registers a fresh provider for "media" in the running Robolectric app (once per test). */
        fun install(): MediaStand = Robolectric.setupContentProvider(MediaStand::class.java, MediaStore.AUTHORITY)
    }
}
