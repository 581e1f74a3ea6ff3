package io.evdezo.clipper

import android.content.Context
import android.graphics.Typeface

object ET {
    const val BG = -15855855

    const val CARD = -15263460

    const val CHIP = -14802651

    const val DARK = -15855855

    const val HOT = -42422

    const val INK = -1249559

    const val LAV = -8726529

    const val LINE = -14276307

    const val MAIN = -3735747

    const val MUTED = -7696506

    const val PEACH = -19620

    const val PINK = -34095

    const val PURPLE = -3735747

    const val TEAL = -11541579

    const val VIOLET = -5141249

    private var boldTypeface: Typeface? = null

    private var bodyTypeface: Typeface? = null

    private fun font(context: Context): Typeface? {
        return try {
            val id: Int = context.getResources().getIdentifier("space_grotesk", "font", context.getPackageName())

            val intOrNull = if (id == 0) null else id

            if (intOrNull != null) context.getResources().getFont(intOrNull) else null
        } catch (e: Exception) {
            null
        }
    }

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

    fun light(color: Int): Boolean {
        return color == MAIN || color == LAV || color == PINK || color == HOT || color == PEACH || color == VIOLET || color == TEAL
    }
}
