/*
 * Holds the app's shared colour constants and lazily builds two cached typefaces from a bundled
 * font resource, falling back to the platform default. The colours are packed ARGB ints, and
 * light() tells whether a colour belongs to a fixed accent set.
 */
package io.evdezo.clipper

import android.content.Context
import android.graphics.Typeface

object ET {
    const val BG = 0xFF0E0F11.toInt()

    const val CARD = 0xFF17191C.toInt()

    const val CHIP = 0xFF1E2125.toInt()

    const val DARK = 0xFF0E0F11.toInt()

    const val HOT = 0xFFFF5A4A.toInt()

    const val INK = 0xFFECEEE9.toInt()

    const val LAV = 0xFF7AD7FF.toInt()

    const val LINE = 0xFF26292D.toInt()

    const val MAIN = 0xFFC6FF3D.toInt()

    const val MUTED = 0xFF8A8F86.toInt()

    const val PEACH = 0xFFFFB35C.toInt()

    const val PINK = 0xFFFF7AD1.toInt()

    const val PURPLE = 0xFFC6FF3D.toInt()

    const val TEAL = 0xFF4FE3B5.toInt()

    const val VIOLET = 0xFFB18CFF.toInt()

    private var boldTypeface: Typeface? = null

    private var bodyTypeface: Typeface? = null

    /**
     * Looks the font up by resource name. getIdentifier yields 0 when no such font is bundled, and
     * any lookup or load failure also yields null, so callers fall back to Typeface.DEFAULT.
     */
    private fun font(context: Context): Typeface? {
        return try {
            val id: Int = context.getResources().getIdentifier("space_grotesk", "font", context.getPackageName())

            if (id != 0) context.getResources().getFont(id) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Weight 700. The first result is kept in boldTypeface for the life of the process, so later
     * calls ignore their context and skip the resource lookup; body() does the same at weight 500.
     */
    fun bold(context: Context): Typeface {
        val bold = boldTypeface
        if (bold != null) return bold
        return Typeface.create(font(context) ?: Typeface.DEFAULT, 700, false).also { boldTypeface = it }
    }

    fun body(context: Context): Typeface {
        val body = bodyTypeface
        if (body != null) return body
        return Typeface.create(font(context) ?: Typeface.DEFAULT, 500, false).also { bodyTypeface = it }
    }

    /**
     * Compares exact int values, so PURPLE, which holds the same value as MAIN, also returns true,
     * while BG, CARD, CHIP, DARK, INK, LINE and MUTED return false.
     */
    fun light(color: Int): Boolean {
        return color == MAIN || color == LAV || color == PINK || color == HOT || color == PEACH || color == VIOLET || color == TEAL
    }
}
