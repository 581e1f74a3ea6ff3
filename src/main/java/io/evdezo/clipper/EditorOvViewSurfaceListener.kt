/*
 * Runs the start callback once an overlay's TextureView surface exists. The first availability
 * callback unregisters this listener, so it acts only once, and calls start only if the editor
 * isn't destroyed and the overlay has no pl yet.
 */
package io.evdezo.clipper

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class EditorOvViewSurfaceListener(private val overlay: Editor.OvView, private val editor: Editor, private val start: () -> Unit) :
    TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        overlay.tv.surfaceTextureListener = null

        if (!editor.isDestroyed && overlay.pl == null) {
            start()
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
