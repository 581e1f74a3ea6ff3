/*
 * Wraps an HttpDataSource so that one logical read is served as a series of bounded range
 * requests. open records the start and requested end, opens the first range and takes the total
 * size from the Content-Range header. read forwards to the upstream source and, when a range runs
 * out, opens the next one from the current position. pos, end and total are the shared state that
 * openChunk uses to bound each range, so open must come before read.
 */
package io.evdezo.clipper.picker

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

// Serves one resource as successive bounded HTTP Range requests of at most `chunk`
// bytes each, opening the next range when the current one is exhausted.
@UnstableApi
class ChunkedDataSource(private val up: HttpDataSource, private val chunk: Long) : DataSource {
    private var spec: DataSpec? = null
    /**
     * end is an exclusive absolute offset, total the resource size; both are -1 when unknown, and
     * opened ensures the upstream is closed before reopening.
     */
    private var pos = 0L; private var end = -1L; private var total = -1L; private var opened = false

    override fun addTransferListener(l: TransferListener) = up.addTransferListener(l)

    override fun open(ds: DataSpec): Long {
        spec = ds; pos = ds.position
        // Position 100 with length 50 gives end 150.
        end = if (ds.length == C.LENGTH_UNSET.toLong()) -1L else ds.position + ds.length
        // Reset before the first range so that range is bounded only by chunk and end.
        total = -1L
        openChunk()
        // A header of "bytes 0-1023/5000" yields 5000; a "*" size or a missing header yields -1.
        val cl = up.responseHeaders.entries.firstOrNull { it.key.equals("Content-Range", true) }
            ?.value?.firstOrNull()?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L
        total = cl
        val known = if (end >= 0) end else cl
        // With position 1000, no length and total 5000, this returns 4000.
        return if (known >= 0) known - ds.position else C.LENGTH_UNSET.toLong()
    }

    // Open the next bounded range [pos, min(pos+chunk, end, total)); false at EOF.
    private fun openChunk(): Boolean {
        if (end in 0..pos) return false
        if (total in 0..pos) return false
        // With pos 0, chunk 1048576 and total 500000, the bound becomes 500000.
        var bound = pos + chunk
        if (end >= 0) bound = minOf(bound, end)
        if (total >= 0) bound = minOf(bound, total)
        if (opened) up.close()
        up.open(spec!!.buildUpon().setPosition(pos).setLength(bound - pos).build())
        opened = true
        return true
    }

    override fun read(buf: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var n = up.read(buf, off, len)
        if (n == C.RESULT_END_OF_INPUT) {
            // Only one new range is tried per call, and whatever its first read returns is passed
            // through.
            if (!openChunk()) return C.RESULT_END_OF_INPUT
            n = up.read(buf, off, len)
        }
        // pos advances only by bytes actually delivered, so the next range starts right after
        // them.
        if (n > 0) pos += n
        return n
    }

    override fun getUri(): Uri? = up.uri
    override fun getResponseHeaders(): Map<String, List<String>> = up.responseHeaders
    override fun close() { if (opened) { opened = false; up.close() } }
}
