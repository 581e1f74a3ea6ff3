/*
 * Wraps two Media3 data sources and chooses one on each open call by URI path suffix. Later read,
 * getUri, header and close calls go to the source chosen last. Transfer listeners are added to
 * both sources. Before open or after close, read reports end of input and headers are empty.
 */
package io.evdezo.clipper.picker

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/** Sends playlist requests (.m3u8 / .m3u) to [plain] and everything else to [cached]. */
class RoutingDataSource(private val plain: DataSource, private val cached: DataSource) : DataSource {
    private var cur: DataSource? = null
    override fun addTransferListener(transferListener: TransferListener) {
        plain.addTransferListener(transferListener)
        cached.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Only the path is checked, so query strings do not affect routing.
        val path = dataSpec.uri.path.orEmpty()
        val src = if (path.endsWith(".m3u8") || path.endsWith(".m3u")) plain else cached
        cur = src
        return src.open(dataSpec)
    }

    override fun read(buf: ByteArray, off: Int, len: Int): Int = cur?.read(buf, off, len) ?: C.RESULT_END_OF_INPUT
    override fun getUri(): Uri? = cur?.uri
    override fun getResponseHeaders(): Map<String, List<String>> = cur?.responseHeaders ?: emptyMap()
    override fun close() {
        cur?.close()
        cur = null
    }
}
