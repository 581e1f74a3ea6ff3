// Stand-in for youtubedl-android's ffmpeg package installer. On a phone init() unpacks the
// libraries that nativeLibraryDir/libffmpeg.so loads; here that binary is Debian's ffmpeg, which
// needs none, so there is nothing to unpack.
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    @JvmStatic fun getInstance() = this
    fun init(appContext: Context) {}
}
