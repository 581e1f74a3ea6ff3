// Stand-in for OpenCV's Android loader: loads the JNI library of the desktop OpenCV build
// (Debian's libopencv-java) that the org.opencv classes on the class path belong to.
package org.opencv.android

import org.opencv.core.Core

object OpenCVLoader {
    /** Loads the native library; false when it cannot be found. */
    @JvmStatic
    fun initLocal(): Boolean = try {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME); true
    } catch (e: UnsatisfiedLinkError) {
        false
    }
}
