/*
 * Holds a layout choice with split-format defaults and serializes it to JSON.
 */
package io.evdezo.clipper

import org.json.JSONException
import org.json.JSONObject

data class LayoutSpec(
  val format: String = "split",
  val ratio: Float = 0.5f,
  val corner: String = "br",
  val size: String = "m"
) {
  /**
   * Keys mirror the property names.
   */
  @Throws(JSONException::class)
  fun json(): JSONObject = JSONObject()
    .put("format", format).put("ratio", ratio).put("corner", corner).put("size", size)
}
