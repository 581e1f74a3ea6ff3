package io.evdezo.clipper

import org.json.JSONObject

/**
 * One thing placed over the clip in the editor: a text, a sticker, an overlay (photo, GIF or
 * video) or a colour filter. Not a data class: the timeline keys on the object while its times
 * change, and compares it by identity.
 */
class Layer(val id: Int, val kind: String) {
    /** The words of a text, the sticker id, the filter id, or the overlay's picked file name. */
    var text = ""
    /** Shown from s to e, in seconds of the clip. */
    var s = 0.0
    var e = 0.0
    /** Centre, as fractions of the 1080x1920 frame. */
    var x = .5f
    var y = .5f
    var scale = 1f
    /** Filter strength, 0..1. */
    var amt = 1f
    /** Text pill fill (an ET colour). */
    var color = ET.MAIN
    /** Overlay: its media in the project dir, "photo", "gif" or "video", and its pixel size. */
    var file = ""
    var type = ""
    var w = 0
    var h = 0
    /** Overlay video: the in-point into the media and the media's length, in seconds. */
    var off = 0.0
    var mdur = 0.0

    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("text", text)
        .put("s", s).put("e", e).put("x", x).put("y", y).put("scale", scale).put("amt", amt)
        .put("color", color).put("file", file).put("type", type).put("w", w).put("h", h)
        .put("off", off).put("mdur", mdur)

    companion object {
        fun from(o: JSONObject) = Layer(o.getInt("id"), o.getString("kind")).apply {
            text = o.optString("text"); s = o.optDouble("s", 0.0); e = o.optDouble("e", 0.0)
            x = o.optDouble("x", .5).toFloat(); y = o.optDouble("y", .5).toFloat()
            scale = o.optDouble("scale", 1.0).toFloat(); amt = o.optDouble("amt", 1.0).toFloat()
            color = o.optInt("color", ET.MAIN); file = o.optString("file"); type = o.optString("type")
            w = o.optInt("w"); h = o.optInt("h"); off = o.optDouble("off", 0.0); mdur = o.optDouble("mdur", 0.0)
        }
    }
}
