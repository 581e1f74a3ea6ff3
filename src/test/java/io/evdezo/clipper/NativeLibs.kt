package io.evdezo.clipper

import android.content.Context
import java.io.File
import java.nio.file.Files

/**
 * Test-side stand-in for the APK's native library folder: the app runs ffmpeg as
 * `nativeLibraryDir/libffmpeg.so`, which here links to the machine's ffmpeg. Robolectric leaves
 * nativeLibraryDir unset, so it is set on the app's ApplicationInfo, shared by all its contexts.
 */
object NativeLibs {
    fun link(ctx: Context) {
        val info = ctx.applicationContext.applicationInfo
        val dir = File(info.nativeLibraryDir ?: File(ctx.filesDir.parentFile, "lib").path).apply { mkdirs() }
        info.nativeLibraryDir = dir.path
        val lib = File(dir, "libffmpeg.so")
        if (Files.isSymbolicLink(lib.toPath())) return
        val ffmpeg = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "ffmpeg") }.first { it.canExecute() }
        Files.createSymbolicLink(lib.toPath(), ffmpeg.toPath())
    }
}
