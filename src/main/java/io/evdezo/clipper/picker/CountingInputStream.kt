package io.evdezo.clipper.picker

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Caps a response body's TOTAL bytes read, regardless of any Content-Length
 * header: a backstop for a caption URL whose server misreports its size.
 */
internal class CountingInputStream(s: InputStream) : FilterInputStream(s) {
    /**
     * Bytes read so far; end of stream (-1) and zero-length reads add nothing.
     */
    var n = 0L
    private fun add(k: Int): Int {
        // Throws as soon as the total passes MAX_BYTES.
        if (k > 0) { n += k; if (n > CaptionIndex.MAX_BYTES) throw Exception("Captions too long to search") }
        return k
    }
    override fun read(): Int = super.read().also { if (it >= 0) add(1) }
    override fun read(b: ByteArray, o: Int, l: Int) = add(super.read(b, o, l))
}
