package io.evdezo.clipper

import android.graphics.Bitmap
import android.util.LruCache

/** Bitmap cache for GIF frames, bounded by total byte size. */
internal class EditorGifCache : LruCache<String, Bitmap>(40 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}
