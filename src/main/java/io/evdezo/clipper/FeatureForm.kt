/*
 * Builds and shows a bottom-sheet dialog where the user types a feature title and details, checks
 * the title locally, then submits both through Chat.feature off the UI thread. The local functions
 * hasText, updateOutside and attemptClose all read the title and body fields and the dialog, so
 * these lateinit values must be assigned before any of those functions can run. Back press and the
 * Cancel link ask for confirmation through discard when either field holds text. Text watchers
 * keep the outside-tap rule in step with the fields, and a successful send marks the form as sent
 * and dismisses it directly.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import io.evdezo.clipper.ui.Confirm
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/*
 * Request-a-feature sheet: a small titled form that sends the title and a
 * description to the founder through the chat. Bottom sheet with a discard
 * prompt when there's text.
 */
object FeatureForm {
    fun show(activity: Activity) {
        val kit = Kit(activity)
        lateinit var dlg: Dialog
        // Lets attemptClose skip the discard prompt after a successful submission, even though the
        // fields still hold text.
        var sent = false
        lateinit var title: EditText
        lateinit var body: EditText

        Analytics.event("feature_form")

        // isNotBlank treats whitespace-only input as empty, so a field containing only spaces lets
        // the sheet close without a prompt.
        fun hasText() = title.text.isNotBlank() || body.text.isNotBlank()

        fun updateOutside() {
            // Keep a filling form safe from an accidental outside tap.
            dlg.setCanceledOnTouchOutside(!hasText())
        }

        // Called on back press; when text is present, dismissal waits for the callback from the
        // discard confirmation.
        fun attemptClose() {
            if (sent || !hasText()) dlg.dismiss()
            else discard(activity) { dlg.dismiss() }
        }

        dlg = object : Dialog(activity) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() = attemptClose()
        }

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                kit.px(20f), kit.px(10f), kit.px(20f), kit.px(18f),
            )
            background = GradientDrawable().apply {
                setColor(T.card)
                // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the top corners are rounded at 24 times kit.d and the
                // bottom edge sits square against the screen.
                cornerRadii = floatArrayOf(
                    24 * kit.d, 24 * kit.d, 24 * kit.d, 24 * kit.d, 0f, 0f, 0f, 0f,
                )
                setStroke(kit.px(1f), T.line)
            }
        }

        // Grab handle.
        card.addView(View(activity).apply {
            background = T.rect(activity, T.lineStrong, null, 99f)
        }, LinearLayout.LayoutParams(kit.px(40f), kit.px(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = kit.px(16f)
        })

        // Tag + headline.
        card.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                Ph.view(activity, R.drawable.ph_lightbulb_bold, T.main),
                LinearLayout.LayoutParams(kit.px(16f), kit.px(16f)),
            )
            addView(kit.tag("REQUEST A FEATURE").apply {
                setPadding(kit.px(6f), 0, 0, 0)
            })
        })
        card.addView(kit.text("What should ClutchClip do next?", 21f, T.ink, true), kit.lp(top = 8f))
        card.addView(
            kit.text(
                "It goes straight to ${Chat.founderName}. You'll see the reply in the chat.",
                13.5f,
                T.muted,
            ),
            kit.lp(top = 4f),
        )

        // LengthFilter in makeField caps the title at 120 characters and the body at 2000, and
        // typing past the cap is dropped.
        title = makeField(activity, kit, "Short title, e.g. Hindi captions", 120, false).apply {
            contentDescription = "Feature title"
        }
        body = makeField(activity, kit, "What would it help you do? Which game or streamer?", 2000, true).apply {
            contentDescription = "Details"
        }
        card.addView(title, kit.lp(top = 16f))
        card.addView(body, kit.lp(top = 10f))

        // Starts hidden; it is shown for the local title check and for a failed send, and title
        // edits hide it again.
        val err = kit.text("", 13f, T.hot).apply { visibility = View.GONE }
        card.addView(err, kit.lp(top = 8f))

        val send = kit.Btn("Send request", true) {
            val t = title.text.toString().trim()
            val d = body.text.toString().trim()
            // Only the title is validated, so an empty body is still sent as an empty string. For
            // example, "  ab " trims to "ab", length 2, so the error shows and nothing is sent.
            if (t.length < 3) {
                err.text = "Give it a short title."
                err.visibility = View.VISIBLE
                Haptic.reject(title)
                title.requestFocus()
                return@Btn
            }
            // Both fields are disabled while the request is in flight and re-enabled on both
            // outcomes in the posted block.
            it.load(true)
            err.visibility = View.GONE
            title.isEnabled = false
            body.isEnabled = false
            // Chat.feature runs inside chatBg, and its result comes back through chatUi.post, so
            // all view changes happen in the posted block.
            chatBg {
                val res = Chat.feature(activity, t, d)
                chatUi.post {
                    it.load(false)
                    title.isEnabled = true
                    body.isEnabled = true
                    if (res.ok) {
                        sent = true
                        Analytics.event("feature_sent")
                        Haptic.done(card)
                        dlg.dismiss()
                    } else {
                        // Shows the result's detail, falling back to a generic message when the
                        // detail is blank.
                        err.text = res.detail.ifBlank { "Couldn't send it. Try again." }
                        err.visibility = View.VISIBLE
                        Haptic.reject(it)
                    }
                }
            }
        }
        card.addView(send, kit.lp(top = 14f))
        card.addView(kit.link("Cancel") {
            if (hasText()) discard(activity) { dlg.dismiss() }
            else dlg.dismiss()
        }, kit.lp(top = 2f))

        // Only title edits clear the error, because the only local check is on the title.
        title.addTextChangedListener(watcher {
            err.visibility = View.GONE
            updateOutside()
        })
        body.addTextChangedListener(watcher { updateOutside() })

        T.apply(card)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(card)
        dlg.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full width and wrapped height with bottom gravity make the window a bottom sheet,
            // and the transparent window background lets the card's rounded top corners show.
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.MotionSheet)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.62f)
            navigationBarColor = T.card
            // The keyboard opens with the sheet and the window resizes. The insets listener below
            // recomputes the bottom padding from the fixed 18 dp base on each dispatch, so the
            // padding does not grow with every pass.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            // Pad the sheet clear of the navigation bar and the keyboard.
            card.setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(
                    v.paddingLeft, v.paddingTop, v.paddingRight,
                    kit.px(18f) + T.navImeBottom(insets),
                )
                insets
            }
        }
        dlg.show()

        Haptic.step(card)
        // Focusing the title after show, together with SOFT_INPUT_STATE_VISIBLE, brings the
        // keyboard up on the title field.
        title.requestFocus()
    }

    private fun makeField(
        activity: Activity,
        kit: Kit,
        hint: String,
        maxLen: Int,
        multiline: Boolean,
    ): EditText = EditText(activity).apply {
        setHint(hint)
        setTextColor(T.ink)
        setHintTextColor(T.faint)
        textSize = 15.5f
        typeface = T.body(activity)
        background = T.box(activity)
        setPadding(kit.px(14f), kit.px(13f), kit.px(14f), kit.px(13f))
        filters = arrayOf(InputFilter.LengthFilter(maxLen))
        inputType = if (multiline) {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // Multiline fields span 3 to 6 lines with text anchored at the top start, while the title
        // field stays on a single line.
        if (multiline) {
            minLines = 3
            maxLines = 6
            gravity = Gravity.TOP or Gravity.START
        } else {
            isSingleLine = true
        }
    }

    /** The shared discard confirm. */
    fun discard(activity: Activity, close: () -> Unit) {
        // Reached from both the Cancel link and back press, and the sheet closes only when
        // Confirm.show invokes the close callback it is given.
        Confirm.show(
            activity, "Discard this request?", "What you typed hasn't been sent.",
            "Discard", "Keep writing",
        ) { close() }
    }
}
