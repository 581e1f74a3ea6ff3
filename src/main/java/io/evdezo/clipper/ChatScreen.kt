/*
 * Builds and runs a fullscreen chat dialog entirely from views made in code. `open` builds a
 * header, an error banner, a scrolling message list, and either the composer or a Pro invite bar.
 * A `refresh` closure rebuilds the whole list from `Chat.messages` and `Chat.outbox` and is
 * registered with `Chat.listen`. A self-rescheduling `poll` runnable fetches in `chatBg` and posts
 * results back through `chatUi`. The dismiss listener unregisters `refresh` and cancels `poll`.
 * Shared state is the object-level `stick` flag and the unsent draft stored under "draft" in the
 * "chat_ui" preferences.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.evdezo.clipper.ui.Confirm
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import java.time.Instant
import org.json.JSONObject

/** Chat with the founder: the fullscreen conversation dialog, its bubbles, and the round send
 *  button. Views built in code, no RecyclerView, no Compose. */
object ChatScreen {

    /** The founder's avatar: the accent "tb" monogram inside an accent ring on a dark fill. */
    fun founderAvatar(a: Activity, sizeDp: Float): View {
        // Density is read here only for the ring width: at density 3, 1.5 × 3 = 4.5, which `toInt`
        // truncates to a 4 px stroke.
        val d = a.resources.displayMetrics.density
        return TextView(a).apply {
            text = "tb"
            // The text size scales with the requested size, so a 40 avatar gets 14.4 and the 72
            // empty-state avatar gets about 25.9.
            textSize = sizeDp * 0.36f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(T.main)
            typeface = T.heading(a)
            letterSpacing = -0.02f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(T.chip)
                setStroke((1.5f * d).toInt(), T.main)
            }
            // TalkBack reads the founder's name instead of the two-letter monogram.
            contentDescription = Chat.founderName
        }
    }

    /**
     * This flag is set by `open` and by a send, then consumed and cleared by the next `refresh`,
     * which ORs it with its own near-bottom check.
     */
    private var stick = false  // next bind lands on the newest message

    /** [onClose] runs on dismiss, whatever the cause. */
    fun open(a: Activity, feature: Boolean = false, onClose: () -> Unit = {}) {
        // `Kit` is created once per open and shared by every builder below, so all of them measure
        // against the same activity.
        val k = Kit(a)
        Analytics.event(if (feature) "chat_open_feature" else "chat_open")
        // `Chat` is installed with the application on every open, before any `Chat` store or
        // listener below is touched.
        Chat.install(a.application)
        // These are `lateinit` because the dialog's Back handler and the send lambda refer to them
        // before they are assigned; both are assigned before `dlg.show()`, so no Back press can
        // reach them unset.
        lateinit var input: EditText
        lateinit var sendBtn: FrameLayout
        // The dialog uses a fullscreen theme with no action bar, so the custom header is the only
        // top chrome.
        val dlg = object : Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
            // Back mid-thought asks before losing the draft; an empty chat just closes.
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() = tryClose(this, a, input.text.toString().isNotBlank()) { dismiss() }
        }

        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(T.bg)
        }

        // Header: back chevron, the founder's avatar, the name with a seal-check badge, and
        // the reply hint.
        val header = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(k.px(8f), k.px(8f), k.px(16f), k.px(10f))
        }
        // The on-screen back chevron goes through the same `tryClose` path as the system Back, so
        // both confirm before a typed draft is dropped.
        FrameLayout(a).apply {
            contentDescription = "Back"
            isClickable = true
            addView(Ph.view(a, R.drawable.ph_arrow_left_bold, T.ink),
                FrameLayout.LayoutParams(k.px(22f), k.px(22f), Gravity.CENTER))
            setOnClickListener {
                Haptic.click(it)
                tryClose(dlg, a, input.text.toString().isNotBlank()) { dlg.dismiss() }
            }
            T.press(this)
            header.addView(this, LinearLayout.LayoutParams(k.px(44f), k.px(44f)))
        }
        header.addView(founderAvatar(a, 40f),
            LinearLayout.LayoutParams(k.px(40f), k.px(40f)).apply { leftMargin = k.px(2f) })
        val titleCol = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.px(12f), 0, 0, 0)
        }
        val nameRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        val nameTv = k.text(Chat.founderName, 17f, T.ink, bold = true).also { nameRow.addView(it) }
        nameRow.addView(Ph.view(a, R.drawable.ph_seal_check_fill, T.main),
            LinearLayout.LayoutParams(k.px(16f), k.px(16f)).apply { leftMargin = k.px(5f) })
        titleCol.addView(nameRow)
        val subTv = k.text(Chat.replyHint, 12.5f, T.muted).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        titleCol.addView(subTv)
        header.addView(titleCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // `-1` and `-2` are `MATCH_PARENT` and `WRAP_CONTENT`, here and in the layout params
        // throughout this file.
        root.addView(header, LinearLayout.LayoutParams(-1, -2))
        root.addView(View(a).apply { setBackgroundColor(T.line) },
            LinearLayout.LayoutParams(-1, k.px(1f)))

        // Offline / error strip (shown by the poll loop).
        val banner = k.text("", 12.5f, T.ink).apply {
            background = T.rect(a, 0xFF2A1A1A.toInt(), null, 0f)
            setPadding(k.px(16f), k.px(8f), k.px(16f), k.px(8f))
            visibility = View.GONE
        }
        root.addView(banner, LinearLayout.LayoutParams(-1, -2))
        // This counts polls that failed since the last successful one; it is reset to 0 on
        // success.
        var failures = 0

        // Thread: scrollable bubble list.
        val list = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.px(14f), k.px(10f), k.px(14f), k.px(12f))
        }
        val scroll = ScrollView(a).apply {
            // `isFillViewport` stretches the list to the visible height, so the `MATCH_PARENT`
            // empty state can centre itself in the free space.
            isFillViewport = true
            addView(list, ViewGroup.LayoutParams(-1, -2))
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        // Zero height with weight 1 gives the thread all space left between the header and the
        // composer or free bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Composer: feature-lightbulb thumb, expanding input, round SEND = paper plane.
        val composer = LinearLayout(a).apply {
            gravity = Gravity.BOTTOM
            setPadding(k.px(10f), k.px(8f), k.px(10f), k.px(10f))
            setBackgroundColor(T.bg)
        }
        // The lightbulb button opens the feature form over the chat whether or not the user can
        // chat.
        composer.addView(roundBtn(a, k, R.drawable.ph_lightbulb_bold,
            "Request a feature", T.chip, T.main) { FeatureForm.show(a) },
            LinearLayout.LayoutParams(k.px(46f), k.px(46f)).apply { rightMargin = k.px(8f) })
        input = EditText(a).apply {
            hint = "Message ${Chat.founderName}"
            setTextColor(T.ink)
            setHintTextColor(T.faint)
            textSize = 15.5f
            typeface = T.body(a)
            background = T.rect(a, T.raisedBg, T.line, 23f)
            setPadding(k.px(16f), k.px(12f), k.px(16f), k.px(12f))
            minHeight = k.px(46f)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 5
            // The length filter caps typed and pasted text at 2000 characters.
            filters = arrayOf(InputFilter.LengthFilter(2000))
            contentDescription = "Message"
            // The unsent draft is persisted on every change and restored here.
            prefs(a).getString("draft", null)?.let {
                setText(it)
                setSelection(it.length)
            }
        }
        composer.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
        sendBtn = roundBtn(a, k, R.drawable.ph_paper_plane_right_fill,
            "Send", T.main, T.onMain) {
            val body = input.text.toString().trim()
            // The body is trimmed first, so a whitespace-only message is ignored even if the
            // button were tapped.
            if (body.isEmpty()) return@roundBtn
            Analytics.event("chat_send")
            // Queued into the outbox, which shows below the thread until it is delivered.
            Chat.queue(a, body)
            // Clearing the input fires the watcher, which stores an empty draft and disables the
            // send button.
            input.setText("")
            Haptic.confirm(sendBtn)
            // Setting `stick` makes the next `refresh` scroll to the bottom, even if the user had
            // scrolled up.
            stick = true
        }
        composer.addView(sendBtn, LinearLayout.LayoutParams(k.px(46f), k.px(46f))
            .apply { leftMargin = k.px(8f) })
        // On every edit, the send button state is refreshed and the whole text is saved as the
        // draft, so a killed process keeps what was typed.
        input.addTextChangedListener(watcher {
            sendState(input, sendBtn)
            prefs(a).edit().putString("draft", input.text.toString()).apply()
        })
        // This explicit call is needed because the restored draft was set before the watcher
        // existed.
        sendState(input, sendBtn)
        root.addView(composer, LinearLayout.LayoutParams(-1, -2))

        // Shown instead of the composer when the user can't chat: a gentle invite to Pro.
        val freeBar = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.px(14f), k.px(12f), k.px(14f), k.px(14f))
            setBackgroundColor(T.bg)
        }
        freeBar.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER
            addView(k.text("PRO", 10.5f, T.onMain, bold = true).apply {
                typeface = T.monoBold(a); letterSpacing = 0.1f
                background = T.rect(a, T.main, null, 99f)
                setPadding(k.px(7f), k.px(2f), k.px(7f), k.px(2f))
            })
            addView(k.text("Chat with the founder is a Pro feature", 13.5f, T.muted)
                .apply { setPadding(k.px(8f), 0, 0, 0) })
        }, LinearLayout.LayoutParams(-1, -2))
        freeBar.addView(LinearLayout(a).apply {
            addView(k.Btn("Request a feature", false) { FeatureForm.show(a) }
                .apply { label.textSize = 14.5f },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(k.Btn("Get Pro", true) {
                Analytics.event("chat_get_pro")
                Paywall.show(a)
            }.apply { label.textSize = 15f },
                LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = k.px(10f) })
        }, k.lp(top = 10f))
        root.addView(freeBar, LinearLayout.LayoutParams(-1, -2))

        // `shown` starts at -1 so the first `refresh` never fades anything in.
        var shown = -1  // message+outbox count on screen; negative means first bind
        // Rebind everything from Chat's stores. Called on open and by Chat's listeners.
        val refresh: () -> Unit = {
            val stick = stick || atBottom(scroll, list, k)
            this@ChatScreen.stick = false
            nameTv.text = Chat.founderName
            subTv.text = Chat.replyHint
            input.hint = "Message ${Chat.founderName}"
            val can = Chat.canChat(a)
            composer.visibility = if (can) View.VISIBLE else View.GONE
            freeBar.visibility = if (can) View.GONE else View.VISIBLE
            // A real open was refused as not-Pro: show the plan picker and park the words
            // back in the composer so nothing typed is lost.
            Chat.proRefused?.let { (words, ent) ->
                Chat.proRefused = null
                // Refused words go back into the composer only when it is blank, so newer typing
                // is never overwritten.
                if (input.text.toString().isBlank()) {
                    input.setText(words)
                    input.setSelection(input.text.length)
                }
                val detail = ent.optString("detail_text")
                // A blank `detail_text` is passed to the paywall as null.
                Paywall.show(a, detail.ifBlank { null }, ent)
            }

            list.removeAllViews()
            val msgs = Chat.messages(a)
            val out = Chat.outbox(a)
            if (msgs.isEmpty() && out.isEmpty()) list.addView(empty(a, k, can),
                LinearLayout.LayoutParams(-1, -1))

            var lastDay: String? = null
            var lastFrom: String? = null
            // Quiet day label above each new day's opening message: a faint mono caption,
            // breathing room above it, never a chip competing with the bubbles.
            fun dayLine(at: Instant?) {
                // A message with no parseable time gets no day label and leaves `lastDay`
                // unchanged.
                val day = at?.let(Chat::day) ?: return
                if (day == lastDay) return
                // Clearing `lastFrom` makes the first message after a day label use the wide 10
                // gap, even from the same sender.
                lastDay = day; lastFrom = null
                list.addView(k.text(day.uppercase(), 10.5f, T.faint).apply {
                    typeface = T.mono(a); letterSpacing = 0.12f; gravity = Gravity.CENTER
                    setPadding(0, k.px(14f), 0, k.px(6f))
                }, LinearLayout.LayoutParams(-1, -2))
            }
            for (m in msgs) {
                // `sent` may be null; the message then gets no day label and an empty timestamp.
                val sent = Chat.instant(Chat.at(m))
                dayLine(sent)
                val from = Chat.from(m)
                // Any sender other than "founder" is drawn as mine, on the right.
                val me = from != "founder"
                // Consecutive messages from one sender sit 3 apart; a sender change uses 10. For
                // example, founder, founder, user gives gaps 10, 3, 10.
                var gap = if (lastFrom == from) 3f else 10f
                // "Regarding": a quoted chip names the feature request a reply answers.
                val reply = m.optString("reply_to").takeUnless { it.isBlank() || it == "null" }
                if (reply != null) {
                    // The quoted original is searched for only among the loaded messages and must
                    // be a feature request; otherwise no chip is drawn.
                    msgs.firstOrNull { it.optString("id") == reply && it.optString("kind") == "feature_request" }?.let { orig ->
                        val regarding = k.text(
                            Ph.g(a, "↶ ${orig.optString("title")}", "↶" to R.drawable.ph_arrow_u_up_left_bold),
                            11.5f, T.muted).apply {
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                            maxWidth = maxW(a)
                            setPadding(k.px(6f), 0, k.px(6f), k.px(3f))
                        }
                        list.addView(regarding,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                .apply { gravity = if (me) Gravity.END else Gravity.START; topMargin = k.px(gap) })
                        // The gap is spent on the chip, so the bubble below it sits flush under
                        // it.
                        gap = 0f
                    }
                }
                if (m.optString("kind") == "feature_request") {
                    // Feature cards take the full 78% width, while plain bubbles wrap their text
                    // up to that width.
                    list.addView(featureCard(a, k, m, me), LinearLayout.LayoutParams(maxW(a), -2)
                        .apply { gravity = if (me) Gravity.END else Gravity.START; topMargin = k.px(gap) })
                } else {
                    list.addView(bubble(a, k, m.optString("body"), me), row(k, me, gap))
                }
                // The sent time under every message.
                val stamp = k.text(sent?.let(Chat::clock) ?: "", 10.5f, T.faint).apply {
                    typeface = T.mono(a)
                    gravity = if (me) Gravity.END else Gravity.START
                    setPadding(k.px(6f), k.px(3f), k.px(6f), 0)
                }
                list.addView(stamp, LinearLayout.LayoutParams(-1, -2))
                lastFrom = from
            }
            // Outbox tail: unsent messages read as mine, with their state underneath.
            for (m in out) {
                // Outbox entries use `created_at` for their day label because they have no server
                // send time.
                dayLine(Chat.instant(m.optString("created_at")))
                val failed = m.optString("state") == "failed"
                list.addView(
                    bubble(a, k, m.optString("body"), me = true).apply { if (failed) alpha = 0.7f },
                    row(k, true, if (lastFrom == "user") 3f else 10f))
                val err = m.optString("error")
                // A failed entry shows a retry line with the server's error appended on a second
                // line when present; a pending entry shows a sending line.
                val st = if (failed) k.text(
                    Ph.g(a, "↻ Not sent · Tap to retry" + if (err.isNotBlank()) "\n$err" else ""),
                    11.5f, T.hot).apply {
                    gravity = Gravity.END; setPadding(k.px(6f), k.px(4f), k.px(6f), 0)
                    setOnClickListener {
                        Haptic.click(it)
                        // Retry runs `Chat.send` through `chatBg` for this entry's `lid`, the same
                        // way the poll does its network work.
                        chatBg { Chat.send(a, m.optString("lid")) }
                    }
                    setOnLongClickListener {
                        Confirm.show(a, "Delete this message?",
                            "It hasn't been sent. It will be removed from this phone.",
                            "Delete", "Keep it") { Chat.drop(a, m.optString("lid")) }
                        true
                    }
                } else k.text(Ph.g(a, "◷ Sending…", "◷" to R.drawable.ph_clock_bold),
                    11.5f, T.faint).apply { gravity = Gravity.END; setPadding(k.px(6f), k.px(4f), k.px(6f), 0) }
                list.addView(st, LinearLayout.LayoutParams(-1, -2))
                // Marking the sender as "user" gives the next outbox bubble the tight 3 gap.
                lastFrom = "user"
            }
            // Fade in the newest message on later binds; shown<0 is the first bind: no
            // animation then.
            T.apply(list)
            val count = msgs.size + out.size
            if (count > shown && shown >= 0 && Motion.on(a)) {
                // The last child is the timestamp or state line, so the second-to-last child is
                // the newest bubble or card.
                list.getChildAt(list.childCount - 2)?.let { Motion.fadeIn(it, 6f) }
            }
            shown = count
            if (stick) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
            // Mark seen only while the chat is visibly in front.
            if (dlg.isShowing && Chat.foreground) Chat.markSeen(a)
        }
        // Once registered, `refresh` runs whenever `Chat` notifies its listeners, until the
        // dismiss listener removes it.
        Chat.listen(refresh)

        val poll = object : Runnable {
            override fun run() {
                // The loop ends itself once the dialog is gone, in addition to the
                // `removeCallbacks` in the dismiss listener.
                if (!dlg.isShowing) return
                // Polls only while the app is in the foreground; network I/O runs off main.
                if (Chat.foreground) chatBg {
                    Chat.retryWaiting(a)
                    val res = Chat.fetch(a)
                    chatUi.post {
                        // The result is applied on `chatUi`, because the views may be touched only
                        // there.
                        if (res.ok) {
                            failures = 0
                            banner.visibility = View.GONE
                            Chat.markSeen(a)
                        } else if (res.code == 401) dlg.dismiss()  // session gone
                        else {
                            // The banner prefers the offline text, then the server's detail, then
                            // a generic fallback.
                            failures++
                            banner.text = if (res.offline) "You're offline. Messages will send when you're back."
                                else res.detail.ifBlank { "Couldn't load new messages." }
                            banner.visibility = View.VISIBLE
                        }
                    }
                }
                // The runnable reschedules every `Chat.POLL_MS`, whether or not a fetch ran this
                // time.
                chatUi.postDelayed(this, Chat.POLL_MS)
            }
        }

        T.apply(root)
        // The content is set before `T.insetPad` and the window setup so they act on the attached
        // view tree.
        dlg.setContentView(root)
        T.insetPad(root)
        dlg.window?.let {
            T.edge(it)
            it.setWindowAnimations(R.style.MotionScreen)
            // Resize the screen so the composer stays above the keyboard.
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // This listener runs for every dismissal: Back, the chevron, or the 401 path in the poll.
        dlg.setOnDismissListener {
            // Stop listening and polling once the screen is gone.
            Chat.screenOpen = false
            Chat.unlisten(refresh)
            // Removing the pending callback stops the poll chain even if a post is already queued.
            chatUi.removeCallbacks(poll)
            // Leaving must not strand the keyboard over the host.
            val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden using the input's window token, before `onClose` hands
            // control back to the host.
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            onClose()
        }
        // `screenOpen` is set before the first `refresh` so `Chat` already treats the screen as
        // open.
        Chat.screenOpen = true
        Chat.front(a)
        stick = true  // land on the newest message
        // `refresh` runs before `show`, so its `isShowing` check fails; that is why `markSeen` is
        // called explicitly right after `show`.
        refresh()
        dlg.show()
        Chat.markSeen(a)
        // Running `poll` directly fetches at once, then every `POLL_MS` after that.
        poll.run()

        // Opened for a feature request: show the form over the thread.
        if (feature) root.post { FeatureForm.show(a) }
    }

    /**
     * Only non-accent fills get the 1-unit line-coloured rim; the accent send button stays
     * borderless.
     */
    private fun roundBtn(a: Activity, k: Kit, ph: Int, label: String, fill: Int, tint: Int, onTap: () -> Unit) =
        FrameLayout(a).apply {
            contentDescription = label      // the round's glyph is the action, name it for TalkBack
            tooltipText = label
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(fill)
                if (fill != T.main) setStroke(k.px(1f), T.line)
            }
            addView(Ph.view(a, ph, tint),
                FrameLayout.LayoutParams(k.px(21f), k.px(21f), Gravity.CENTER))
            setOnClickListener { Haptic.click(it); onTap() }
            T.press(this)
        }

    /** The send button is enabled only when there is text; its fill and glyph tint follow. */
    private fun sendState(input: EditText, send: FrameLayout) {
        // `isBlank` keeps the button disabled for whitespace-only text, matching the trim in the
        // send handler.
        val empty = input.text.isBlank()
        send.isEnabled = !empty
        (send.background as? GradientDrawable)?.setColor(if (empty) T.chip else T.main)
        (send.getChildAt(0) as? ImageView)?.imageTintList =
            ColorStateList.valueOf(if (empty) T.faint else T.onMain)
    }

    /**
     * These are the preferences that hold only the "draft" key read and written in this object.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("chat_ui", Context.MODE_PRIVATE)

    /** Every chat exit passes through here: with unsent text, confirm before discarding the
     *  draft, then close; otherwise close right away. */
    fun tryClose(dialog: Dialog, a: Activity, hasDraft: Boolean, close: () -> Unit) {
        // With no draft the close happens at once and no dialog is shown.
        if (!hasDraft) { close(); return }
        Confirm.show(a, "Discard your message?",
            "You typed a message that hasn't been sent.", "Discard", "Keep writing") {
            // The draft is removed only on Discard; "Keep writing" leaves both the text and the
            // stored draft.
            prefs(a).edit().remove("draft").apply()  // only after confirming: keeping writing leaves the draft
            close()
        }
    }

    /** "Near the end": within 64dp of the bottom. */
    private fun atBottom(scroll: ScrollView, list: LinearLayout, k: Kit): Boolean =
        scroll.scrollY + scroll.height >= list.height - k.px(64f)

    /**
     * Bubbles wrap their content and are pushed to the right for mine and the left for the
     * founder's.
     */
    private fun row(k: Kit, me: Boolean, top: Float) =
        LinearLayout.LayoutParams(-2, -2).apply {
            gravity = if (me) Gravity.END else Gravity.START
            topMargin = k.px(top)
        }

    /**
     * The width cap is 78% of the screen, for example 1080 px wide gives 842 px.
     */
    private fun maxW(a: Activity) = (a.resources.displayMetrics.widthPixels * 0.78f).toInt()

    /** A chat bubble: mine on the accent fill, the founder's on a dark fill with a rim.
     *  Three rounded corners and a tighter one on the sender's side; web links are tappable. */
    private fun bubble(a: Activity, k: Kit, body: String, me: Boolean) =
        k.text(body, 15f, if (me) T.onMain else T.ink).apply {
            // Two radii are computed: `r` for the round corners and the smaller `t` for the tight
            // corner.
            val r = 18f * k.d; val t = 6f * k.d
            background = GradientDrawable().apply {
                setColor(if (me) T.main else T.card)
                if (!me) setStroke(k.px(1f), T.line)
                // `cornerRadii` takes x,y pairs for top-left, top-right, bottom-right,
                // bottom-left, so mine tightens bottom-right and the founder's tightens
                // bottom-left.
                cornerRadii = if (me) floatArrayOf(r, r, r, r, t, t, r, r)
                              else floatArrayOf(r, r, r, r, r, r, t, t)
            }
            setPadding(k.px(14f), k.px(10f), k.px(14f), k.px(10f))
            maxWidth = maxW(a)
            // Text is selectable so users can copy it, and `autoLinkMask` turns web URLs into
            // tappable links.
            setTextIsSelectable(true)
            autoLinkMask = Linkify.WEB_URLS
            setLinkTextColor(if (me) T.onMain else T.main)
        }

    /** A feature request as a card: a FEATURE REQUEST tag, then its title and body. */
    private fun featureCard(a: Activity, k: Kit, m: JSONObject, me: Boolean): LinearLayout {
        // The stroke set by `T.rect` is replaced with a fixed translucent colour.
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = T.rect(a, T.card, T.main, 16f)
                .apply { setStroke(k.px(1f), 0x88C6FF3D.toInt()) }
            setPadding(k.px(14f), k.px(12f), k.px(14f), k.px(14f))
        }
        card.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ph.view(a, R.drawable.ph_lightbulb_bold, T.main),
                LinearLayout.LayoutParams(k.px(16f), k.px(16f)))
            addView(k.tag("FEATURE REQUEST").apply {
                setTextColor(T.main); setPadding(k.px(6f), 0, 0, 0)
            })
        })
        // A title that is blank or the text "null" is skipped, leaving just the tag and body.
        m.optString("title").takeIf { it.isNotBlank() && it != "null" }?.let {
            card.addView(k.text(it, 16f, T.ink, bold = true)
                .apply { setTextIsSelectable(true) }, k.lp(top = 8f))
        }
        val body = m.optString("body")
        // An empty body adds no second line, so a title-only request renders as tag plus title.
        if (body.isNotBlank()) card.addView(
            k.text(body, 14f, T.muted).apply { setTextIsSelectable(true) }, k.lp(top = 4f))
        return card
    }

    /**
     * The empty state's copy depends on `can`: with chat it invites a message, without it points
     * to feature requests and Pro.
     */
    private fun empty(a: Activity, k: Kit, can: Boolean) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(k.px(18f), k.px(24f), k.px(18f), k.px(24f))
        addView(founderAvatar(a, 72f),
            LinearLayout.LayoutParams(k.px(72f), k.px(72f)))
        addView(k.text("Hey, I'm ${Chat.founderName}", 20f, T.ink, bold = true)
            .apply { gravity = Gravity.CENTER }, k.lp(top = 14f))
        addView(k.text(
            if (can) "I build ClutchClip. Tell me what broke, what you'd love next, or just say hi. I read every message."
            else "I build ClutchClip. Send me a feature request: I read every one and answer here. Chatting with me is part of Pro.",
            14.5f, T.muted).apply { gravity = Gravity.CENTER }, k.lp(top = 6f))
        addView(k.text(Chat.replyHint, 12f, T.faint).apply {
            typeface = T.mono(a); gravity = Gravity.CENTER }, k.lp(top = 10f))
        // This chip opens the same feature form as the composer's lightbulb and the free bar's
        // button.
        addView(k.text(Ph.g(a, "💡  Request a feature",
            "💡" to R.drawable.ph_lightbulb_bold), 14f, T.main, bold = true).apply {
            gravity = Gravity.CENTER
            background = T.rect(a, T.chip, T.line, 99f)
            setPadding(k.px(16f), k.px(10f), k.px(16f), k.px(10f))
            setOnClickListener { Haptic.click(it); FeatureForm.show(a) }
            T.press(this)
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.px(18f) })
    }
}
