package io.evdezo.clipper.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import io.evdezo.clipper.R

// Shared colours, fonts, drawables, motion hooks and window/inset helpers for the app's views.
// Brand fonts are bundled in res/font/.
object T {
    // Surfaces.
    const val bg = 0xFF0E0F11.toInt()
    const val card = 0xFF17191C.toInt()
    const val raisedBg = 0xFF111111.toInt()
    const val line = 0xFF26292D.toInt()

    // Accents and text.
    const val green = 0xFFC6FF3D.toInt()
    const val main = 0xFFC6FF3D.toInt()
    const val onMain = 0xFF0E0F11.toInt()
    const val hotBg = 0xFF2A1A1A.toInt()
    const val pinkHi = 0xFFFF7AD1.toInt()
    const val hot = 0xFFFF5A4A.toInt()
    const val faint = 0xFF5D6259.toInt()
    const val ink = 0xFFECEEE9.toInt()
    const val muted = 0xFF8A8F86.toInt()

    // Chip surface.
    const val chip = 0xFF1E2125.toInt()

    // Geometry.
    const val radius = 12f
    const val border = 1f

    // Older accent names, all mapped onto the green accent.
    const val primary = green
    const val accent2 = 0xFF1E2125.toInt()
    const val accent3 = 0xFF2A1A1A.toInt()

    // Stronger hairline.
    const val lineStrong = 0xFF3A3E43.toInt()

    const val shadow = 0f

    // Interaction / disabled.
    const val disabled = 0xFF22252A.toInt()
    const val disabledText = 0xFF5D6259.toInt()

    // Remaining legacy colour names.
    const val blue = 0xFF7AD7FF.toInt()
    const val orange = 0xFFFFB35C.toInt()
    const val red = 0xFFFF5A4A.toInt()

    /**
     * Pixels per dp, used to turn every dp value in this file into pixels.
     */
    private fun dp(c: Context) = c.resources.displayMetrics.density

    /**
     * Typefaces are built once, from the application context, and then reused. A fallback returned
     * by load() is cached too, so a failed load is not retried.
     */
    private var reg: Typeface? = null
    private var bold: Typeface? = null
    private var mono: Typeface? = null
    private var monoB: Typeface? = null

    // Builds a typeface at weight w from a bundled font resource; returns the fallback if that fails.
    private fun load(c: Context, res: Int, w: Int, fallback: Typeface): Typeface = try {
        // setWeight records the weight for matching. The 'wght' variation setting makes a variable
        // font actually draw at that weight.
        val f = Font.Builder(c.resources, res).setWeight(w).setFontVariationSettings("'wght' $w").build()
        Typeface.CustomFallbackBuilder(FontFamily.Builder(f).build())
            .setStyle(FontStyle(w, FontStyle.FONT_SLANT_UPRIGHT)).build()
    } catch (_: Exception) { fallback }

    fun body(c: Context): Typeface = reg ?: load(c.applicationContext, R.font.space_grotesk, 500, Typeface.DEFAULT).also { reg = it }
    fun heading(c: Context): Typeface = bold ?: load(c.applicationContext, R.font.space_grotesk, 700, Typeface.DEFAULT_BOLD).also { bold = it }
    fun mono(c: Context): Typeface = mono ?: load(c.applicationContext, R.font.jetbrains_mono, 500, Typeface.MONOSPACE).also { mono = it }
    fun monoBold(c: Context): Typeface = monoB ?: load(c.applicationContext, R.font.jetbrains_mono, 700, Typeface.MONOSPACE).also { monoB = it }

    /**
     * Checks identity, not equality, so only instances built by this object count as ours.
     */
    private fun ours(tf: Typeface?) = tf != null && (tf === reg || tf === bold || tf === mono || tf === monoB)

    // Flat rounded rectangle with an optional hairline stroke (at least 1px); a null stroke draws none.
    fun rect(c: Context, fill: Int, stroke: Int? = line, r: Float = radius) =
        GradientDrawable().apply {
            setColor(fill)
            // The radius is in dp. For example, 12dp at density 2.75 gives 33px.
            cornerRadius = r * dp(c)
            // The stroke is 1dp truncated to whole pixels, but never less than 1px. At density
            // 0.75 it would truncate to 0, so it becomes 1.
            stroke?.let { setStroke((dp(c) * border).toInt().coerceAtLeast(1), it) }
        }

    // Raised surface: hairline unless the fill is the primary accent.
    fun raised(c: Context, fill: Int): Drawable =
        rect(c, fill, if (fill == primary) null else line)

    // Plain filled surface: hairline unless the fill is disabled or primary.
    fun flat(c: Context, fill: Int): Drawable =
        rect(c, fill, if (fill == disabled || fill == primary) null else line)

    /**
     * A card-coloured fill is swapped for raisedBg, so a box never matches the card behind it.
     */
    fun box(c: Context, fill: Int = raisedBg) =
        rect(c, if (fill == card) raisedBg else fill, line, radius)

    fun card(c: Context) = rect(c, card, line, 16f)

    // Button background with disabled, pressed and default states; hairline unless the fill is primary.
    fun button(c: Context, fill: Int = primary): Drawable = StateListDrawable().apply {
        // The first matching state wins, so disabled must come first. A disabled button that is
        // pressed still shows the disabled fill, and the empty state set must stay last as the
        // default.
        addState(intArrayOf(-android.R.attr.state_enabled), rect(c, disabled, null))
        addState(intArrayOf(android.R.attr.state_pressed),
            rect(c, if (fill == primary) 0xFFA8DA2F.toInt() else lineStrong, null))
        addState(intArrayOf(), rect(c, fill, if (fill == primary) null else line))
    }

    // Section tag: small muted mono text with wide letter spacing and no background.
    fun tag(t: TextView) {
        t.background = null; t.setPadding(0, 0, 0, 0)
        t.setTextColor(muted)
        t.typeface = mono(t.context)
        t.textSize = 11f
        t.letterSpacing = 0.12f
    }

    // Text fields: solid fill + hairline.
    fun field(c: Context) = box(c)

    // Press feedback is provided by Motion.
    fun press(v: View) { Motion.pressable(v) }

    // Selection: the background and text colour change through Motion; switching on also pops the view.
    fun sel(v: TextView, on: Boolean) {
        // The current state is read from the view itself. It counts as on only when it has a
        // background and onMain text.
        val wasOn = v.background != null && v.currentTextColor == onMain
        val bg = if (on) button(v.context, primary) else rect(v.context, chip, null, 10f)
        // The background is swapped only on a real change or on first styling. Repeated calls with
        // the same state do not restart the transition.
        if (v.background == null || wasOn != on) Motion.background(v, bg)
        Motion.textColor(v, if (on) onMain else ink)
        v.typeface = if (on) heading(v.context) else body(v.context)
        // A view with no background is being styled for the first time, so it does not pop.
        if (on && !wasOn && v.background != null) Motion.pop(v, 1.04f) // only when turning on
        // Press feedback is attached only while the view has no state list animator.
        if (v.stateListAnimator == null) press(v)
    }

    fun tab(c: Context, text: String, on: Boolean, click: () -> Unit): TextView =
        TextView(c).apply {
            this.text = text; textSize = 13.5f; gravity = Gravity.CENTER
            // 9dp of vertical padding, for example 27px at density 3.
            val p = (9 * dp(c)).toInt(); setPadding(0, p, 0, p)
            setOnClickListener { click() }; tabText(this, on); press(this)
        }

    fun tabText(v: TextView, on: Boolean) { Motion.textColor(v, if (on) onMain else muted); v.typeface = heading(v.context) }

    // Selection indicator placed behind the tab cells.
    fun segIndicator(c: Context): View = View(c).apply {
        background = rect(c, green, null, 10f)
    }

    // Static selected/unselected state without motion.
    fun tabSel(v: TextView, on: Boolean) {
        v.background = if (on) rect(v.context, green, null, 10f) else null
        v.setTextColor(if (on) onMain else muted)
        v.typeface = heading(v.context)
    }

    // Container for the tabs: flat card + hairline.
    fun tabBar(c: Context) = rect(c, card, line, 14f)

    // Switch recoloured through checked/unchecked tint lists.
    fun switch_(s: Switch) {
        // Checked comes first. The empty set matches every other state, so it must stay last.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        s.thumbTintList = ColorStateList(states, intArrayOf(primary, muted))
        s.trackTintList = ColorStateList(states, intArrayOf(0xFF8FBF2A.toInt(), lineStrong))
    }

    // Wordmark: "clutch" in the default colour, "clip" in green.
    fun wordmark(): CharSequence = SpannableStringBuilder("clutchclip").apply {
        // Indices 6 to 10 cover "clip", the last four characters.
        setSpan(ForegroundColorSpan(green), 6, 10, 0)
    }

    // Recursively styles a view tree: switches and text get the brand look, and clickable views with
    // a click listener and no state animator get press feedback.
    fun apply(v: View) {
        // Switch is a TextView subclass, so its branch must come before the TextView branch or
        // switches would only get the font.
        when (v) { is Switch -> { switch_(v); font(v) }; is TextView -> font(v)
                   is ProgressBar -> {} }
        // Text fields, switches and scroll views are left without press feedback.
        if (v.isClickable && v.stateListAnimator == null && v.hasOnClickListeners() && v !is EditText
                && v !is Switch && v !is ScrollView) press(v)
        // Depth-first over the whole subtree.
        if (v is ViewGroup) for (i in 0 until v.childCount) apply(v.getChildAt(i))
    }

    // Route a TextView through the brand fonts unless it already uses one of ours. Our own instances are
    // checked first because they may report themselves as bold.
    private fun font(t: TextView) {
        val tf = t.typeface
        val c = t.context
        if (ours(tf)) return
        t.typeface = when {
            tf == Typeface.MONOSPACE -> mono(c)
            tf?.isBold == true -> heading(c)
            else -> body(c)
        }
    }

    // Re-applies apply() to the root on every global layout pass, so views added later are styled too.
    fun watch(root: View) {
        // The listener stays registered and walks the whole tree on every layout pass. font()
        // skips typefaces that are already ours, so repeat passes leave those alone.
        root.viewTreeObserver.addOnGlobalLayoutListener { apply(root) }
    }
    // Dialogs: flat card + hairline, primary-coloured buttons.
    fun dialog(d: Dialog): Dialog {
        d.window?.let {
            // The card is drawn 16dp in from the window sides. InsetDrawable adds this inset to
            // DialogFaceDrawable's 10dp padding, so content sits 26dp from each window edge.
            val insetX = (16 * dp(d.context)).toInt()
            val insetY = (10 * dp(d.context)).toInt()
            it.setBackgroundDrawable(InsetDrawable(DialogFaceDrawable(insetY).apply {
                setColor(card)
                cornerRadius = 16f * dp(d.context)
                setStroke(dp(d.context).toInt().coerceAtLeast(1), line)
            }, insetX))
            // Backgrounds are cleared before styling and tinting. Only views that exist at this
            // call are affected.
            clearDialogBackgrounds(it, it.decorView)
            apply(it.decorView)
            tintDialogText(it.decorView)
        }
        if (d is AlertDialog) {
            // getButton returns null until the dialog is created, so buttons are tinted only if
            // this runs after show().
            for (w in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL))
                d.getButton(w)?.apply { setTextColor(primary); typeface = heading(d.context) }
        }
        return d
    }
    // Clears the backgrounds of all view groups below the decor view so the window background shows through.
    private fun clearDialogBackgrounds(w: Window, v: View) {
        if (v is ViewGroup) {
            // The decor view keeps its background because it carries the card drawable set above.
            if (v !== w.decorView) v.background = null
            for (i in 0 until v.childCount) clearDialogBackgrounds(w, v.getChildAt(i))
        }
    }
    // Recolours black non-button text to ink so it stays readable on the dark dialog.
    private fun tintDialogText(v: View) {
        // Only exact opaque black is recoloured. Other text colours are left as they are.
        if (v is TextView && v !is Button && v.currentTextColor == 0xFF000000.toInt())
            v.setTextColor(ink)
        if (v is ViewGroup) for (i in 0 until v.childCount) tintDialogText(v.getChildAt(i))
    }
    // ===== Insets / system bars =====================================
    // API 30+ uses the typed inset APIs; older versions fall back to the deprecated system window insets.
    val modern: Boolean get() = Build.VERSION.SDK_INT >= 30

    // Edge-to-edge window: setDecorFitsSystemWindows on API 30+, legacy layout flags before.
    @Suppress("DEPRECATION")
    fun edge(w: Window) {
        if (modern) w.setDecorFitsSystemWindows(false)
        else {
            // OR keeps the flags already set on the decor view.
            w.decorView.systemUiVisibility = w.decorView.systemUiVisibility or LEGACY_EDGE
            // The status bar must not be hidden while content lays out behind it.
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        lightBars(w)
    }

    @Suppress("DEPRECATION")
    fun insetTop(ins: WindowInsets): Int = if (modern)
        /**
         * Top includes the display cutout, so content also clears a notch.
         */
        ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()).top
    else ins.systemWindowInsetTop

    @Suppress("DEPRECATION")
    fun insetBottom(ins: WindowInsets): Int = if (modern)
        /**
         * Combined types return the larger bottom of the two, that is, the bars or the keyboard,
         * whichever is taller.
         */
        ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime()).bottom
    else ins.systemWindowInsetBottom

    // Legacy keyboard guess: a bottom system inset above 15% of the screen height.
    @Suppress("DEPRECATION")
    private fun legacyKb(ins: WindowInsets): Boolean =
        ins.systemWindowInsetBottom > Resources.getSystem().displayMetrics.heightPixels * 0.15f

    // Legacy navigation bar height. Without a keyboard the bottom system inset is the navigation bar;
    // with one, the stable bottom inset is used if it is smaller than the system inset, else the
    // platform navigation_bar_height dimension (0 if it does not exist).
    @Suppress("DEPRECATION")
    private fun legacyNav(ins: WindowInsets): Int {
        val navFromDimen = { val r = Resources.getSystem()
            r.getIdentifier("navigation_bar_height","dimen","android").let { if (it != 0) r.getDimensionPixelSize(it) else 0 } }
        // The stable inset is used only when it is positive and strictly smaller than the system
        // inset. Otherwise the dimension lookup is used.
        return if (!legacyKb(ins)) ins.systemWindowInsetBottom
        else ins.stableInsetBottom.takeIf { it in 1 until ins.systemWindowInsetBottom } ?: navFromDimen()
    }
    fun barsBottom(ins: WindowInsets): Int = if (modern)
        ins.getInsets(WindowInsets.Type.systemBars()).bottom
    else legacyNav(ins)

    fun navBottom(ins: WindowInsets): Int = if (modern)
        ins.getInsets(WindowInsets.Type.navigationBars()).bottom
    else legacyNav(ins)

    // Keyboard height; on legacy the bottom system inset counts only when legacyKb sees a keyboard.
    @Suppress("DEPRECATION")
    fun imeBottom(ins: WindowInsets): Int =
        if (modern) ins.getInsets(WindowInsets.Type.ime()).bottom
        else if (legacyKb(ins)) ins.systemWindowInsetBottom else 0

    // Bottom inset covering both the navigation bar and the keyboard.
    @Suppress("DEPRECATION")
    fun navImeBottom(ins: WindowInsets): Int =
        if (modern) ins.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.ime()).bottom
        else ins.systemWindowInsetBottom

    // Whether the keyboard is shown; legacyKb on older versions.
    fun imeVisible(ins: WindowInsets): Boolean =
        if (modern) ins.isVisible(WindowInsets.Type.ime()) else legacyKb(ins)

    // Pad a view with its original padding plus the system insets, re-applied on inset callbacks.
    fun insetPad(v: View, top: Boolean = true, bottom: Boolean = true) {
        // The original padding is captured once, so repeated inset callbacks replace the inset
        // part instead of adding to it.
        val l = v.paddingLeft; val t = v.paddingTop; val r = v.paddingRight; val b = v.paddingBottom
        v.setOnApplyWindowInsetsListener { x, ins ->
            x.setPadding(l, t + (if (top) insetTop(ins) else 0), r, b + (if (bottom) insetBottom(ins) else 0))
            // The insets are returned unconsumed, so children still receive them.
            ins
        }
        // This triggers the listener even if the insets were already dispatched.
        v.requestApplyInsets()
    }

    // Dark system bars with light icons.
    @Suppress("DEPRECATION")
    fun lightBars(w: Window) {
        w.statusBarColor = bg
        w.navigationBarColor = bg
        // An appearance of 0 under this mask clears both light-bar bits, giving light icons.
        if (modern) try { w.insetsController?.setSystemBarsAppearance(0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) } catch (_: Exception) {}
        // The legacy light flags are also cleared on every version.
        w.decorView.systemUiVisibility = w.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
    }

    // Pre-30 layout flags that let the content draw behind the system bars.
    @Suppress("DEPRECATION")
    val LEGACY_EDGE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    // Glow: a primary-coloured shadow whose elevation pulses endlessly.
    fun glow(v: View): ValueAnimator {
        v.outlineAmbientShadowColor = primary; v.outlineSpotShadowColor = primary
        val d = dp(v.context)
        // The shadow goes 0→1→0 over each 2200ms cycle and peaks at 14dp elevation midway, which
        // is 42px at density 3. The animator never ends by itself, so the caller must cancel it.
        return ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 2200; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { v.elevation = (it.animatedValue as Float) * 14 * d }
        }.also { it.start() }
    }

    // Attention pulse: endless alpha fade; the animator is returned so the caller can stop it.
    fun pulse(v: View): ObjectAnimator =
        ObjectAnimator.ofFloat(v, "alpha", 1f, 0.3f, 1f).apply { duration = 1400; repeatCount = ValueAnimator.INFINITE }.also { it.start() }

    // Fades a view in with a small upward offset, delegated to Motion.
    fun fadeUp(v: View, delay: Long = 0) { Motion.fadeIn(v, 8f, delay) }

}
