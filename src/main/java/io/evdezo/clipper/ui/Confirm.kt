package io.evdezo.clipper.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.evdezo.clipper.R

/**
 * The app's confirmation sheet: a large "keep going" button and a
 * second button for the confirmed action.
 */
object Confirm {

    /**
     * Shows the confirmation sheet. [onAction] runs on the action
     * button; [onKeep] runs on a keep-going press and on a plain
     * dismiss (back, outside tap). Exactly one of the two fires.
     */
    fun show(
        a: Activity,
        title: String,
        line: String,
        action: String,
        keep: String = "Keep going",
        danger: Boolean = true,
        onKeep: () -> Unit = {},
        onAction: () -> Unit,
    ) {
        // The same scale rule as px(): dp times density, truncated to Int.
        val d = a.resources.displayMetrics.density
        fun px(v: Float) = (v * d).toInt()

        val sheet = Dialog(a)
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20f), px(10f), px(20f), px(18f))
            background = GradientDrawable().apply {
                setColor(T.card)
                // (x, y) pairs run top-left, top-right, bottom-right, bottom-left. Only the top
                // corners are rounded, since the sheet sits on the bottom edge.
                cornerRadii = floatArrayOf(24 * d, 24 * d, 24 * d, 24 * d, 0f, 0f, 0f, 0f)
                setStroke(px(1f), T.line)
            }
        }
        panel.addView(View(a).apply {
            background = T.rect(a, T.lineStrong, null, 99f)
        }, LinearLayout.LayoutParams(px(40f), px(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = px(16f)
        })
        panel.addView(TextView(a).apply {
            text = title
            textSize = 20f
            setTextColor(T.ink)
            typeface = T.heading(a)
        })
        // Set the line height after the typeface so the multiplier applies to the final font.
        panel.addView(TextView(a).apply {
            text = line
            textSize = 14.5f
            setTextColor(T.muted)
            typeface = T.body(a)
            setLineSpacing(0f, 1.12f)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(6f) })

        // "Keep going" is the primary: big lime, safe default. Dismissing
        // fires onKeep through the dismiss listener. Both buttons get the press effect.
        val keepBtn = TextView(a).apply {
            text = keep
            textSize = 16.5f
            gravity = Gravity.CENTER
            setTextColor(T.onMain)
            typeface = T.heading(a)
            background = T.button(a, T.primary)
            setPadding(0, px(15f), 0, px(15f))
            // Only dismisses. onKeep comes from the dismiss listener, so it runs exactly once.
            setOnClickListener { Haptic.click(this); sheet.dismiss() }
        }
        T.press(keepBtn)
        panel.addView(keepBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(20f) })

        // Set before dismiss() so the dismiss listener sees it and skips onKeep. onAction is
        // called right after dismiss().
        var confirmed = false
        val actionBtn = TextView(a).apply {
            text = action
            textSize = 15.5f
            gravity = Gravity.CENTER
            setTextColor(if (danger) T.hot else T.ink)
            typeface = T.heading(a)
            background = T.rect(a, T.chip, T.line, 14f)
            setPadding(0, px(14f), 0, px(14f))
            setOnClickListener { confirmed = true; Haptic.confirm(this); sheet.dismiss(); onAction() }
        }
        T.press(actionBtn)
        panel.addView(actionBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(10f) })

        // Fires for keep-going taps and every non-action dismissal
        // (back, outside tap).
        sheet.setOnDismissListener { if (!confirmed) onKeep() }

        // Window features must be requested before setContentView.
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.setContentView(panel)
        sheet.window?.apply {
            // A transparent window background lets the panel's rounded corners show through.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            setLayout(-1, -2)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.MotionSheet)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.62f)
            navigationBarColor = T.card
            // Lift all content clear of the gesture-nav strip.
            panel.setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                    px(18f) + T.navBottom(insets))
                // Returned unconsumed so the insets still reach the panel's children.
                insets
            }
        }
        sheet.show()
        // A step haptic marks the sheet opening.
        Haptic.step(panel)
    }
}
