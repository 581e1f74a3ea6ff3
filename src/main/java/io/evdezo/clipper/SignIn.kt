/*
 * A full-screen sign-in overlay holding two cards in one frame: an email step that asks for a
 * one-time code and a code step that checks it. sendCode validates the address and calls
 * Account.startSignIn inside bg; on success it stores sentEmail, starts the resend countdown and
 * crossfades to the code page through showCode. Six digits reaching the hidden codeIn, whether
 * typed, pasted or autofilled, trigger verify, which on success fades the view out and calls
 * onDone. A 409 too_many_devices reply goes through askMove before retrying with Account.move. The
 * flags inCode and verifying, with sentEmail and resendAt, carry state between these steps, and
 * focus, back and notice are the public entry points.
 */
package io.evdezo.clipper

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.evdezo.clipper.ui.Confirm
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Snack
import io.evdezo.clipper.ui.T

/**
 * The host adds this view. close calls onDone as soon as removal begins, so with motion on the
 * callback runs while the fade is still playing.
 */
class SignIn(private val activity: Activity, private val onDone: () -> Unit) :
    FrameLayout(activity) {

    private val kit = Kit(activity)
    /**
     * True while the code page is showing. It decides which field focus() targets and whether
     * back() handles the press.
     */
    private var inCode = false
    /**
     * Set before a verify or move request and cleared in its posted result, so another sixth-digit
     * change or Verify tap during the request is ignored.
     */
    private var verifying = false
    /**
     * Address of the last successful send. Resend, verify and move all use it rather than the
     * current text of the email field.
     */
    private var sentEmail = ""
    /**
     * Time in epoch milliseconds before which the Resend link does nothing. At 0 a tap resends at
     * once.
     */
    private var resendAt = 0L

    private val emailPage: LinearLayout
    private val codePage: LinearLayout
    private val email: EditText
    private val emailErr: TextView
    private val cont: Kit.Btn

    private val sentTo: TextView
    private val boxRow: LinearLayout
    /**
     * Display-only boxes. drawBoxes fills them from codeIn's text, one digit each.
     */
    private val boxes = mutableListOf<TextView>()
    private val codeIn: EditText
    private val codeErr: TextView
    private val verifyBtn: Kit.Btn
    private val resend: TextView

    init {
        setBackgroundColor(T.bg)
        kit.blockTouches(this)
        val scroll = ScrollView(activity).apply { isFillViewport = true }
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(kit.px(22f), kit.px(36f), kit.px(22f), kit.px(24f))
        }
        col.addView(About.mark(activity, 72f, 20f))
        col.addView(kit.text(T.wordmark(), 28f, T.ink, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, kit.px(12f), 0, 0)
        })
        col.addView(kit.text("Stream moments → vertical shorts", 13.5f, T.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, kit.px(4f), 0, kit.px(26f))
        })

        // ── the card: email, or code. Flips between.
        val card = FrameLayout(activity)

        emailPage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = T.card(activity)
            setPadding(kit.px(18f), kit.px(18f), kit.px(18f), kit.px(20f))
        }
        emailPage.addView(kit.tag("SIGN IN"))
        emailPage.addView(kit.text("What's your email?", 22f, T.ink, true),
            kit.lp(bottom = 8f))
        emailPage.addView(kit.text("We'll email you a 6-digit code. No password needed.",
            14f, T.muted), kit.lp(bottom = 4f))

        email = EditText(activity).apply {
            hint = "you@gmail.com"
            setTextColor(T.ink)
            setHintTextColor(T.faint)
            textSize = 16f
            background = T.box(activity)
            typeface = T.body(activity)
            isSingleLine = true
            setPadding(kit.px(14f), kit.px(14f), kit.px(14f), kit.px(14f))
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setAutofillHints("emailAddress")
            imeOptions = EditorInfo.IME_ACTION_GO
            contentDescription = "Email"
            setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_GO) { sendCode(false); true } else false
            }
            // The prefill comes before the watcher is attached. It therefore fires no watcher,
            // which would touch emailErr before that field is assigned.
            setText(Account.email(activity))
            // Restores the error colour on each edit, because notice() switches emailErr to ink.
            // Typing also clears any shown error or notice.
            addTextChangedListener(watcher {
                emailErr.visibility = GONE; emailErr.setTextColor(T.hot)
            })
        }
        emailPage.addView(email, kit.lp(bottom = 18f))

        emailErr = kit.text("", 13f, T.hot).apply { visibility = GONE }
        emailPage.addView(emailErr, kit.lp(bottom = 8f))

        cont = kit.Btn("Send code", primary = true) { sendCode(false) }
        emailPage.addView(cont, kit.lp(bottom = 16f))

        emailPage.addView(kit.fine("By continuing you agree to the Terms and Privacy Policy.", listOf(
            "Terms" to Account.legal("terms"),
            "Privacy Policy" to Account.legal("privacy"),
        )), kit.lp(bottom = 14f))
        emailPage.addView(kit.text(
            "5 free clips on this phone to start. Pro is a one-time unlock.", 12f, T.faint
        ).apply { gravity = Gravity.CENTER }, kit.lp(bottom = 6f))

        // ── code page
        codePage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = T.card(activity)
            setPadding(kit.px(18f), kit.px(18f), kit.px(18f), kit.px(14f))
            // Starts hidden. showCode crossfades between the two pages.
            visibility = GONE
        }
        codePage.addView(kit.tag("CHECK YOUR EMAIL"))
        codePage.addView(kit.text("Enter the code", 22f, T.ink, true),
            kit.lp(bottom = 8f))
        sentTo = kit.text("", 14f, T.muted)
        codePage.addView(sentTo, kit.lp(bottom = 4f))

        // six boxes over one invisible field that takes the actual input.
        // One field does everything: autofill, paste, keyboard reopen on tap.
        val slot = FrameLayout(activity)
        boxRow = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        // Each box gets weight 1, so the six boxes share the row width, with a gap before every
        // box except the first.
        for (i in 0 until 6) {
            val box = TextView(activity).apply {
                textSize = 24f; setTextColor(T.ink)
                typeface = T.monoBold(activity)
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            boxes.add(box)
            val lp = LinearLayout.LayoutParams(0, kit.px(58f), 1f)
            if (i > 0) lp.leftMargin = kit.px(8f)
            boxRow.addView(box, lp)
        }
        slot.addView(boxRow, FrameLayout.LayoutParams(-1, -2))
        codeIn = EditText(activity).apply {
            // Colour 0 is fully transparent. With a 1-unit text size the field is invisible, yet
            // it lies over the boxes at the same height, so taps, focus, paste and autofill still
            // reach it.
            setTextColor(0)
            background = null
            isCursorVisible = false
            setTextIsSelectable(false)
            textSize = 1f
            // Keeping long click enabled lets a long press on the hidden field still reach it.
            isLongClickable = true
            inputType = InputType.TYPE_CLASS_NUMBER
            // Keeps digits only, then caps them at six, so a pasted or autofilled "12 34-56" keeps
            // all six digits. Typing, pasting and setText all pass through these filters.
            filters = arrayOf(InputFilter { s, a, b, _, _, _ -> s.subSequence(a, b).filter { it.isDigit() } }, InputFilter.LengthFilter(6))
            contentDescription = "6-digit code"
            setAutofillHints("oneTimeCode", "emailOTPCode", "smsOTPCode")
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            // Every change redraws the boxes and hides the code error. Reaching six digits starts
            // verify, so no tap is needed.
            addTextChangedListener(watcher {
                codeErr.visibility = GONE
                drawBoxes()
                if (text.length == 6) verify()
            })
            // Redraws so the active box highlight appears or disappears with focus.
            onFocusChangeListener = OnFocusChangeListener { _, _ -> drawBoxes() }
        }
        slot.addView(codeIn, FrameLayout.LayoutParams(-1, kit.px(58f)))
        codePage.addView(slot, kit.lp(bottom = 18f))

        codeErr = kit.text("", 13f, T.hot).apply { visibility = GONE }
        codePage.addView(codeErr, kit.lp(bottom = 8f))

        verifyBtn = kit.Btn("Verify", primary = true) { verify() }
        codePage.addView(verifyBtn, kit.lp(bottom = 16f))

        val under = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
        }
        resend = kit.link("Resend code") {
            // Taps before resendAt are silently ignored. Meanwhile resendTick shows the countdown
            // in the label.
            if (System.currentTimeMillis() >= resendAt) sendCode(true)
        }
        under.addView(resend)
        under.addView(kit.text("·", 14f, T.faint))
        under.addView(kit.link("Paste code", T.muted) { pasteCode() })
        codePage.addView(under, kit.lp(bottom = 6f))

        // Back to the email step.
        codePage.addView(kit.link("Use a different email", T.faint) { back() })

        card.addView(emailPage, FrameLayout.LayoutParams(-1, -2))
        card.addView(codePage, FrameLayout.LayoutParams(-1, -2))
        col.addView(card, kit.lp())

        scroll.addView(col)
        addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Holds the last keyboard state, so the card scrolls into view only when the keyboard goes
        // from closed to open, not on every insets pass.
        var imeWas = false
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, T.insetTop(insets), 0, T.insetBottom(insets))
            val ime = T.imeVisible(insets)
            // The 60 ms delay lets the layout take the new padding before scrolling to the bottom
            // of the column.
            if (ime && !imeWas) {
                // scroll the card into view when the keyboard opens
                scroll.postDelayed({ scroll.smoothScrollTo(0, col.height) }, 60)
            }
            imeWas = ime
            insets
        }
        T.apply(this)
        // First draw shows six empty frames before any input.
        drawBoxes()
    }

    /**
     * Example: with "123" typed and focus held, boxes 0–2 show digits on the lineStrong frame, box
     * 3 gets the main frame as the caret, and boxes 4–5 stay plain. With "123456" the caret stays
     * on box 5. Without focus, no box is active.
     */
    private fun drawBoxes() {
        val digits = codeIn.text.toString()
        val focus = codeIn.hasFocus()
        boxes.forEachIndexed { i, box ->
            val ch = digits.getOrNull(i)?.toString() ?: ""
            box.text = ch
            // where the caret sits: the next empty box, and the last once full
            val active = focus && (i == digits.length || (digits.length == 6 && i == 5))
            val frame: GradientDrawable = T.rect(activity, T.raisedBg,
                when {
                    active -> T.main
                    i < digits.length -> T.lineStrong
                    else -> T.line
                }, 12f)
            // Only the active box gets its stroke set again at 1.5 through kit.px.
            if (active) frame.setStroke(kit.px(1.5f), T.main)
            box.background = frame
        }
    }

    /**
     * Focus is requested now, but the keyboard is asked for only 120 ms later, once the focus
     * request has taken effect.
     */
    private fun keyboard(v: View) {
        v.requestFocus()
        v.postDelayed({
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager).showSoftInput(v, 0)
        }, 120)
    }

    /**
     * Opens the keyboard on whichever field the current page uses.
     */
    fun focus() = keyboard(if (inCode) codeIn else email)

    /**
     * Shows the message, fades it in and plays the reject haptic. When motion is on, it shakes the
     * given view through offsets of +8, −7, +5 and −3 over 320 ms. Any running animation is
     * cancelled and translationX is reset, so repeated errors start from rest.
     */
    private fun err(t: TextView, msg: String, shake: View) {
        t.text = msg; t.visibility = VISIBLE
        Motion.fadeIn(t, 4f)
        Haptic.reject(shake)
        if (Motion.on(activity)) {
            shake.animate().cancel(); shake.translationX = 0f
            ObjectAnimator.ofFloat(shake, "translationX",
                0f, kit.px(8f).toFloat(), -kit.px(7f).toFloat(),
                kit.px(5f).toFloat(), -kit.px(3f).toFloat(), 0f
            ).setDuration(320).start()
        }
    }

    // ── send ────────────────────────────────────────────────────────────

    private fun sendCode(again: Boolean) {
        val addr = email.text.toString().trim().lowercase()
        // Resends skip validation because they go to sentEmail, not to the field.
        if (!again && !addr.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}\$"))) {
            err(emailErr, "That doesn't look like an email address.", email); return
        }
        val target = if (again) sentEmail else addr
        // A first send loads the button and locks the field, while a resend dims the link. The
        // posted result restores both, whichever one started.
        if (!again) { cont.load(true); email.isEnabled = false }
        else { resend.isEnabled = false; resend.alpha = 0.5f }
        Analytics.event(if (again) "signin_resend" else "signin_start")
        bg {
            val r = Account.startSignIn(activity, target)
            main.post {
                cont.load(false); email.isEnabled = true
                resend.isEnabled = true; resend.alpha = 1f
                // On success, sentEmail is updated, so a failed send keeps the previous target. On
                // failure the server's detail appears on the page in view: under the email field
                // for a first send, or under the boxes for a resend.
                if (r.ok) {
                    sentEmail = target
                    sentTo.text = "Sent to $target. It can take a minute, check spam too."
                    // The resend cooldown is 30 seconds from this success.
                    resendAt = System.currentTimeMillis() + 30_000
                    tickResend()
                    // Old digits are cleared before flipping pages. The empty text redraws the
                    // boxes through the watcher without starting verify.
                    if (!again) { codeIn.setText(""); showCode(true) }
                    else {
                        codeErr.visibility = GONE
                        Haptic.confirm(resend); Snack.show(activity, "New code sent")
                    }
                } else err(if (again) codeErr else emailErr, r.detail,
                    if (again) boxRow else email)
            }
        }
    }

    /**
     * Reschedules itself on main every 500 ms until the countdown reaches zero, then restores the
     * normal label.
     */
    private val resendTick = object : Runnable {
        override fun run() {
            // Seconds are rounded up, so 29.6 s left shows "0:30" and the label turns only when a
            // tap can resend. Ticking every 500 ms keeps seconds from being skipped. The format
            // only suits waits under a minute.
            val left = ((resendAt - System.currentTimeMillis() + 999) / 1000).toInt()
            if (left > 0) {
                resend.text = "Resend in 0:%02d".format(left)
                resend.setTextColor(T.faint)
                main.postDelayed(this, 500)
            } else {
                resend.text = "Resend code"; resend.setTextColor(T.main)
            }
        }
    }

    /**
     * Removes any pending tick first, so back-to-back sends never run two countdown loops at once.
     */
    private fun tickResend() { main.removeCallbacks(resendTick); resendTick.run() }

    /**
     * Reads the first clipboard item as text and prefers a stand-alone run of exactly six digits:
     * "Your code is 482913." gives "482913". Otherwise it falls back to all digits only when there
     * are exactly six, so "48-29-13" works, while "1234567" matches neither rule and shows the
     * error.
     */
    private fun pasteCode() {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
        val code = Regex("\\b\\d{6}\\b").find(clip)?.value
            ?: clip.filter { it.isDigit() }.let { if (it.length == 6) it else null }
        if (code == null) { err(codeErr, "No 6-digit code on the clipboard.", boxRow); return }
        // setText passes through the digit filters and the watcher, so a pasted code verifies on
        // its own.
        codeIn.setText(code); codeIn.setSelection(code.length)
    }

    // ── verify ──────────────────────────────────────────────────────────

    private fun verify() {
        val code = codeIn.text.toString()
        // The length check comes before the in-flight guard, so an incomplete code always gets its
        // error.
        if (code.length != 6) { err(codeErr, "Enter all 6 digits.", boxRow); return }
        if (verifying) return; verifying = true
        // The input is locked during the request, so the digits being checked cannot change.
        verifyBtn.load(true); codeIn.isEnabled = false
        bg {
            val r = Account.verify(activity, sentEmail, code)
            main.post {
                verifying = false; verifyBtn.load(false); codeIn.isEnabled = true
                // Success needs both an ok reply and a signed-in account afterwards.
                if (r.ok && Account.signedIn(activity)) {
                    Analytics.event("signin_ok")
                    Haptic.done(this)
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                    // The boxes glow before anything else changes.
                    boxes.forEach { box ->
                        box.background = T.rect(activity, T.raisedBg, T.main, 12f)
                        Motion.pop(box, 1.06f)
                    }
                    // Waits 260 ms so the glow and pop are seen before the view closes.
                    postDelayed({ close() }, 260)
                } else if (r.code == 409 && r.body.optString("code") == "too_many_devices"
                        || r.code == 409 && r.body.optJSONObject("detail")
                            ?.optString("code") == "too_many_devices") {
                    // A 409 whose code is too_many_devices, at the top of the body or nested under
                    // detail, passes the same code to askMove instead of showing an error.
                    askMove(code, r)
                } else {
                    // Clearing comes before err because the watcher hides codeErr on each change
                    // and would hide a message shown first.
                    codeIn.setText("")
                    err(codeErr, r.detail, boxRow)
                    keyboard(codeIn)
                }
            }
        }
    }

    /** 409 too_many_devices: name the phone, then offer the move. */
    private fun askMove(code: String, r: Account.Res) {
        // The devices array is read from the top of the body or from under "me". The first
        // non-blank model names the phone, and "another phone" is used when none is found. The
        // lambda among the arguments clears the code and returns to the email step, and the
        // trailing lambda runs the move.
        val list = r.body.optJSONArray("devices") ?: r.body.optJSONObject("me")
            ?.optJSONArray("devices")
        val names = (0 until (list?.length() ?: 0)).mapNotNull {
            list?.optJSONObject(it)?.optString("model")?.takeIf(String::isNotBlank)
        }
        val phone = names.firstOrNull() ?: "another phone"
        Haptic.step(this)
        Confirm.show(activity, "Move Pro to this phone?",
            "Pro is active on $phone. $phone will be signed out. " +
            "You can move Pro once a month.",
            "Move Pro here", "Cancel", false,
            { codeIn.setText(""); showCode(false) },
        ) {
            // The flag is set again here because verify already cleared it before the dialog
            // opened.
            verifyBtn.load(true); codeIn.isEnabled = false; verifying = true
            bg {
                // The move reuses the same address and code that got the 409.
                val mr = Account.move(activity, sentEmail, code)
                main.post {
                    verifying = false; verifyBtn.load(false); codeIn.isEnabled = true
                    if (mr.ok && Account.signedIn(activity)) {
                        Analytics.event("pro_move")
                        Haptic.done(this)
                        // On success it closes after a 200 ms pause. On failure it clears the code
                        // and shows the server's detail, in the same order as verify.
                        postDelayed({ close() }, 200)
                    } else {
                        codeIn.setText("")
                        err(codeErr, mr.detail, boxRow)
                    }
                }
            }
        }
    }

    /**
     * Reuses the email error line in ink colour for a neutral message. It is visible only on the
     * email page, and the next edit there hides it.
     */
    fun notice(msg: String) {
        emailErr.text = msg; emailErr.setTextColor(T.ink)
        emailErr.visibility = VISIBLE
    }

    /**
     * With motion on, the view fades and slides down before removing itself. Otherwise it is
     * removed at once, and either way onDone runs straight away.
     */
    private fun close() {
        if (Motion.on(activity)) animate().alpha(0f).translationY(kit.px(12f).toFloat())
            .setDuration(220).withEndAction { (parent as? ViewGroup)?.removeView(this) }.start()
        else (parent as? ViewGroup)?.removeView(this)
        onDone()
    }

    /**
     * Flipping to the code page slides content by +16, and flipping back uses −16. The boxes are
     * redrawn after focus moves, so the caret box lights up.
     */
    private fun showCode(on: Boolean) {
        inCode = on
        // the form does not teleport between two states
        if (on) {
            Motion.crossfade(emailPage, codePage, 16f); keyboard(codeIn); drawBoxes()
        } else {
            Motion.crossfade(codePage, emailPage, -16f); keyboard(email)
        }
        Haptic.step(this)
    }

    /**
     * Returns true only when it consumed the press by going back to the email step, leaving the
     * caller to handle it otherwise.
     */
    fun back(): Boolean = if (inCode) { showCode(false); true } else false
}
