package io.evdezo.clipper

import android.app.Activity
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.T

/** The account screens' view kit on top of [T]: dp sizes, text, full-width buttons, links and fine print. */
class Kit(private val a: Activity) {
    val d = a.resources.displayMetrics.density

    fun px(dp: Float) = (dp * d).toInt()

    /** A text in [size] sp; bold uses the heading face. */
    fun text(s: CharSequence, size: Float, color: Int, bold: Boolean = false) = TextView(a).apply {
        text = s; textSize = size; setTextColor(color)
        typeface = if (bold) T.heading(a) else T.body(a)
    }

    /** Full width, wrapped height, with [top] and [bottom] margins in dp. */
    fun lp(top: Float = 0f, bottom: Float = 0f) = LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = px(top); bottomMargin = px(bottom)
    }

    /** A full-width button: lime when [primary], a chip otherwise. [load] swaps the label for a spinner. */
    inner class Btn(text: String, primary: Boolean, onClick: (Btn) -> Unit) : FrameLayout(a) {
        val label = text(text, 16f, if (primary) T.onMain else T.ink, true).apply { gravity = Gravity.CENTER }
        private val spin = ProgressBar(a).apply {
            indeterminateTintList = ColorStateList.valueOf(if (primary) T.onMain else T.main)
            visibility = GONE
        }

        init {
            background = T.button(a, if (primary) T.main else T.chip)
            setPadding(px(16f), px(14f), px(16f), px(14f))
            contentDescription = text
            addView(label, LayoutParams(-1, -2, Gravity.CENTER))
            addView(spin, LayoutParams(px(22f), px(22f), Gravity.CENTER))
            setOnClickListener { Haptic.click(this); onClick(this) }
            T.press(this)
        }

        fun load(on: Boolean) {
            isEnabled = !on
            label.visibility = if (on) INVISIBLE else VISIBLE
            spin.visibility = if (on) VISIBLE else GONE
        }
    }

    /** A centred text link. */
    fun link(text: String, color: Int = T.main, onClick: () -> Unit) = text(text, 14f, color, true).apply {
        gravity = Gravity.CENTER
        setPadding(px(10f), px(10f), px(10f), px(10f))
        setOnClickListener { Haptic.click(this); onClick() }
        T.press(this)
    }

    /** A section tag in T's tag style. */
    fun tag(text: String) = TextView(a).apply {
        this.text = text; T.tag(this); setPadding(0, 0, 0, px(6f))
    }

    /** Small muted centred text in which each label of [links] opens its URL. */
    fun fine(text: String, links: List<Pair<String, String>>, size: Float = 12f): View {
        val s = SpannableString(text)
        for ((label, url) in links) {
            val i = text.indexOf(label).takeIf { it >= 0 } ?: continue
            s.setSpan(object : ClickableSpan() {
                override fun onClick(v: View) = Paywall.openPay(a, url)
            }, i, i + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text(s, size, T.muted).apply {
            gravity = Gravity.CENTER
            setLinkTextColor(T.ink)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /** The big price. */
    fun amount(text: String, size: Float): View = text(text, size, T.ink, true)

    /** Makes a full-screen overlay take every touch, so nothing behind it reacts. */
    fun blockTouches(v: View) { v.isClickable = true }
}
