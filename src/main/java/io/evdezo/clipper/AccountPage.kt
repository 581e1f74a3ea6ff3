/*
 * Builds and shows a full-screen account dialog whose whole content is rebuilt by one render
 * closure each time account or chat state changes. open lays out a scrolling column with a busy
 * scrim stacked on top, renders once from cached account data, and shows the dialog. It then
 * refreshes in the background and either re-renders or dismisses. render builds its sections with
 * section and row, while sign-out and delete go through act, which toggles the scrim via
 * showBusy and handles the result on the main thread. A chat listener re-renders while the dialog
 * is up and is removed when the dialog is dismissed.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import io.evdezo.clipper.ui.Confirm
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import java.util.Locale

/**
 * Full-screen account page: plan, watermark, phone, purchases, help and legal.
 * Refreshed through [Account.refresh] when opened.
 */
object AccountPage {

    /**
     * Must run on the main thread because it creates views and a Dialog. about is invoked from the
     * About row and leaves this dialog open. signedOut runs only after a successful sign-out or
     * delete, and after the dialog has been dismissed.
     */
    fun open(activity: Activity, about: () -> Unit, signedOut: () -> Unit) {
        val kit = Kit(activity)
        Analytics.event("account_open")

        val dialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        // A FrameLayout root lets the busy scrim be layered over the scroll view; children added
        // later draw on top.
        val root = FrameLayout(activity).apply { setBackgroundColor(0xFF0E0F11.toInt()) }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.px(16f), kit.px(8f), kit.px(16f), kit.px(28f))
        }
        root.addView(ScrollView(activity).apply { addView(content) },
            FrameLayout.LayoutParams(-1, -1))

        // The scrim is added after the scroll view so it draws above the content. It starts GONE
        // and is shown only through showBusy.
        val busy = FrameLayout(activity).apply { setBackgroundColor(0x990E0F11.toInt()); kit.blockTouches(this); visibility = View.GONE }
        busy.addView(ProgressBar(activity).apply {
            indeterminateTintList = ColorStateList.valueOf(0xFFC6FF3D.toInt())
        }, FrameLayout.LayoutParams(kit.px(40f), kit.px(40f), Gravity.CENTER))
        root.addView(busy, FrameLayout.LayoutParams(-1, -1))

        // Declared as a var holding an empty lambda first, because a Kotlin lambda cannot refer to
        // itself in its own initializer. The chat callbacks below need to call render() again.
        var render: () -> Unit = {}
        // Each call clears the column and rebuilds every section from current state. A missing
        // cached profile becomes an empty JSONObject, so the opt* lookups below return defaults
        // instead of failing.
        render = {
            content.removeAllViews()
            val me = Account.me(activity) ?: org.json.JSONObject()
            val pro = Account.isPro(activity)
            val left = Account.freeLeft(activity)
            val total = Account.freeTotal(activity)

            // top bar
            val top = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, kit.px(6f), 0, kit.px(6f))
            }
            top.addView(kit.text(Ph.g(activity, "←"), 22f, 0xFFECEEE9.toInt(), true).apply {
                gravity = Gravity.CENTER
                contentDescription = "Back"
                setOnClickListener { dialog.dismiss() }
                T.press(this)
            }, LinearLayout.LayoutParams(kit.px(40f), kit.px(40f)))
            top.addView(kit.text("Account", 20f, 0xFFECEEE9.toInt(), true)
                .apply { setPadding(kit.px(6f), 0, 0, 0) })
            content.addView(top)

            // identity header
            val card = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, kit.px(14f), 0, kit.px(4f))
            }
            card.addView(avatar(activity, 56f, false),
                LinearLayout.LayoutParams(kit.px(56f), kit.px(56f)))
            val idCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(kit.px(14f), 0, 0, 0)
            }
            idCol.addView(kit.text(Account.email(activity), 17f, 0xFFECEEE9.toInt(), true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            val plan = kit.text(if (pro) "PRO" else "FREE", 11f, if (pro) 0xFF0E0F11.toInt() else 0xFFECEEE9.toInt(), true).apply {
                typeface = T.monoBold(activity); letterSpacing = 0.12f
                background = if (pro) T.rect(activity, 0xFFC6FF3D.toInt(), null, 99f)
                else T.rect(activity, 0xFF1E2125.toInt(), 0xFF26292D.toInt(), 99f)
                setPadding(kit.px(9f), kit.px(3f), kit.px(9f), kit.px(3f))
            }
            idCol.addView(plan, LinearLayout.LayoutParams(-2, -2).apply { topMargin = kit.px(6f) })
            card.addView(idCol, LinearLayout.LayoutParams(0, -2, 1f))
            content.addView(card)

            // plan / usage
            section(activity, kit, content, "PLAN") { c ->
                val since = me.optString("pro_since").takeIf { pro && it.isNotBlank() && it != "null" }
                // since is non-null only for Pro users whose pro_since is neither blank nor the
                // literal text "null", which org.json's optString can return for a JSON null.
                if (pro) {
                    c.addView(kit.text("Pro" + (if (since != null) " · since ${openDate(since)}" else ""), 20f, 0xFFECEEE9.toInt(), true),
                        kit.lp(top = 8f))
                    c.addView(kit.text("Unlimited clips · watermark switch · on 1 phone", 13.5f, 0xFF8A8F86.toInt()), kit.lp(top = 4f))
                    // The offline note appears only when the cached profile is more than
                    // 86,400,000 ms (24 h) old. For example, a profile fetched 25 hours ago shows
                    // the note, and one fetched 2 hours ago does not.
                    if (System.currentTimeMillis() - Account.meAt(activity) > 24 * 3600 * 1000L) {
                        c.addView(kit.text("Offline: Pro keeps working for 7 days without the internet.", 12f, 0xFF5D6259.toInt()),
                            kit.lp(top = 6f))
                    }
                } else {
                    // The free plan shows the remaining count as text above a segmented bar.
                    c.addView(kit.text("Free · $left of $total left", 20f, 0xFFECEEE9.toInt(), true), kit.lp(top = 8f))
                    val segs = LinearLayout(activity)
                    // Builds one equal-weight segment per free clip; the first `left` segments use
                    // the accent color and the rest are grey. With total = 5 and left = 2, two
                    // segments are accent and three are grey. With total = 0, the row stays empty.
                    for (i in 0 until total) {
                        val seg = View(activity)
                        seg.background = T.rect(activity, if (i < left) 0xFFC6FF3D.toInt() else 0xFF3A3E43.toInt(), null, 99f)
                        segs.addView(seg, LinearLayout.LayoutParams(0, kit.px(6f), 1f).apply { if (i > 0) leftMargin = kit.px(5f) })
                    }
                    c.addView(segs, kit.lp(top = 10f))
                    c.addView(kit.text("Free clips are counted on this phone and carry a small ClutchClip watermark.", 12.5f, 0xFF8A8F86.toInt()),
                        kit.lp(top = 10f))
                    // The button text takes the first element of Account.price. The label may wrap
                    // to two lines with no ellipsis, so a long price is not cut off.
                    c.addView(kit.Btn("Get Pro · ${Account.price(activity).first}", true) {
                        Paywall.show(activity)
                    }.also { it.label.let { l -> l.maxLines = 2; l.ellipsize = null } }, kit.lp(top = 14f))
                }
            }

            // watermark switch: always on for free users; Pro can turn it off
            section(activity, kit, content, "WATERMARK") { c ->
                val wmOn = if (pro) Account.watermarkPro(activity) else true
                // For free users the switch is always checked, since wmOn is forced true. It is
                // disabled and not clickable or focusable, so only the row can react to a tap.
                val sw = Switch(activity).apply {
                    isChecked = wmOn; isEnabled = pro
                    contentDescription = "Watermark on clips"
                    // free users see the switch on but can't toggle it
                    if (!pro) { isClickable = false; isFocusable = false }
                }
                // a PRO tag leads the switch for free users
                val trailing = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
                if (!pro) trailing.addView(kit.text("PRO", 10.5f, 0xFF0E0F11.toInt(), true).apply {
                    typeface = T.monoBold(activity); letterSpacing = 0.1f
                    background = T.rect(activity, 0xFFC6FF3D.toInt(), null, 99f)
                    setPadding(kit.px(7f), kit.px(2f), kit.px(7f), kit.px(2f))
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = kit.px(8f) })
                trailing.addView(sw)
                // A row tap is the single entry point. Free users get the paywall. Pro users
                // toggle the switch, which fires the change listener below.
                val row = row(activity, kit, "Watermark on clips",
                    if (pro) "A small ClutchClip tag, top-left. Turn it off for clean clips."
                    else "Always on for free clips. Pro can turn it off.",
                    trailing
                ) {
                    if (!pro) Paywall.show(activity) else sw.toggle()
                }
                // Dims the locked switch for free users.
                if (!pro) sw.alpha = 0.5f
                // Attached after isChecked is set, so building the view does not store a value.
                // Only Pro changes are saved and logged.
                sw.setOnCheckedChangeListener { _, on ->
                    if (pro) {
                        Account.setWatermarkPro(activity, on)
                        Analytics.event("watermark_pro", mapOf("on" to on))
                    }
                }
                c.addView(row)
            }

            // this phone
            section(activity, kit, content, "PHONE") { c ->
                val dev = me.optJSONObject("device")
                // Prefers the device model reported in the profile and falls back to the local
                // model when it is absent or blank.
                val name = dev?.optString("model")?.takeIf { it.isNotBlank() } ?: Account.model()
                c.addView(row(activity, kit, name, "This phone",
                    kit.text("●", 12f, 0xFFC6FF3D.toInt())))
                c.addView(kit.text(if (pro) "Pro is on this phone. Switching phones? Sign in on the new phone and move Pro there."
                else "Pro: use on 1 phone. Switching phones? Move Pro from Account.",
                    12.5f, 0xFF5D6259.toInt()), kit.lp(top = 2f))
            }

            // purchases — only when there's something to show
            val purchases = me.optJSONArray("purchases")
            if (purchases != null && purchases.length() > 0) {
                // The card is created only when the purchases array is non-empty, so no empty
                // PURCHASES header appears.
                section(activity, kit, content, "PURCHASES") { c ->
                    for (i in 0 until purchases.length()) {
                        val p = purchases.getJSONObject(i)
                        val receipt = p.optString("receipt_url")
                        // Joins only the parts that are present with " · ". A purchase with a
                        // display name but no paid_at gets just that name, and one with neither
                        // gets an empty subtitle.
                        val subtitle = listOf(
                            p.optString("display").takeIf { it.isNotBlank() && it != "null" },
                            p.optString("paid_at").takeIf { it.isNotBlank() && it != "null" }?.let { "paid ${openDate(it)}" }
                        ).filterNotNull().joinToString(" · ")
                        val hasReceipt = receipt.isNotBlank() && receipt != "null"
                        val trailing = if (hasReceipt)
                            kit.text(Ph.g(activity, "Receipt ↗"), 13.5f, 0xFFC6FF3D.toInt(), true) else null
                        // Without a receipt, action is null, so row() leaves the row unclickable
                        // and adds no trailing link.
                        val action: (() -> Unit)? = if (hasReceipt) { { Paywall.openPay(activity, receipt) } } else null
                        c.addView(row(activity, kit, "ClutchClip Pro", subtitle, trailing, null, action))
                    }
                }
            }

            // help & feedback: feature requests and founder chat
            section(activity, kit, content, "HELP & FEEDBACK") { c ->
                c.addView(row(activity, kit, "Request a feature", "Tell us what to build next",
                    caret(kit, activity), R.drawable.ph_lightbulb_bold
                ) { ChatScreen.open(activity, true) { render() } })

                // a NEW tag while a founder reply is unread; a PRO tag when chat needs Pro
                val unread = Chat.unread(activity)
                // unread and canChat are read on every render. This is how the tags below change
                // after the chat screen calls back into render.
                val canChat = Chat.canChat(activity)
                val trailing = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
                // The PRO tag appears only when chat is unavailable and no reply is unread. An
                // unread reply takes precedence, so PRO and NEW never appear together.
                if (!canChat && !unread) trailing.addView(kit.text("PRO", 10.5f, 0xFF0E0F11.toInt(), true).apply {
                    typeface = T.monoBold(activity); letterSpacing = 0.1f
                    background = T.rect(activity, 0xFFC6FF3D.toInt(), null, 99f)
                    setPadding(kit.px(7f), kit.px(2f), kit.px(7f), kit.px(2f))
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = kit.px(8f) })
                if (unread) {
                    trailing.addView(kit.text("NEW", 10.5f, 0xFF0E0F11.toInt(), true).apply {
                        typeface = T.monoBold(activity); letterSpacing = 0.1f
                        background = T.rect(activity, 0xFFC6FF3D.toInt(), null, 99f)
                        setPadding(kit.px(7f), kit.px(2f), kit.px(7f), kit.px(2f))
                        contentDescription = "New reply"
                    }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = kit.px(8f) })
                }
                trailing.addView(caret(kit, activity))
                // The subtitle follows the same precedence: an unread reply first, then the reply
                // hint for users who can chat, then the Pro pitch.
                val sub = when {
                    unread -> "${Chat.founderName} replied"
                    canChat -> Chat.replyHint
                    else -> "A Pro feature · see replies to your requests"
                }
                // The callback passed to ChatScreen.open is render, so the page is rebuilt with
                // fresh unread and access state whenever that callback fires.
                c.addView(row(activity, kit, "Talk to the founder (${Chat.founderHandle})", sub,
                    trailing, R.drawable.ph_chat_circle_dots_bold
                ) { ChatScreen.open(activity) { render() } })
            }

            // help
            section(activity, kit, content, "HELP") { c ->
                val support = me.optString("support_email").takeIf { it.isNotBlank() && it != "null" } ?: "help@support.example"
                // The support address comes from the profile, and a blank or null value falls back
                // to the built-in address. The row subtitle shows whichever address is used.
                c.addView(row(activity, kit, "Email support", support,
                    kit.text(Ph.g(activity, "↗"), 15f, 0xFF8A8F86.toInt())) {
                    // mailto carrying the diagnostics line — support gets
                    // version/model/account pre-filled instead of asking.
                    val version = try {
                        // If the package lookup fails, the version becomes an empty string, so the
                        // body line simply omits it.
                        activity.packageManager.getPackageInfo(activity.packageName, 0)
                            .let { "${it.versionName} (${it.longVersionCode})" }
                    } catch (e: Exception) { "" }
                    val subject = "ClutchClip help"
                    // The diagnostics line includes the app version, device model, Android
                    // release, account email and the first 8 characters of the device id.
                    val body = "\n\n—\nClutchClip $version · ${Account.model()} · " +
                        "Android ${android.os.Build.VERSION.RELEASE}\n" +
                        "Account: ${Account.email(activity)} · phone ${Account.deviceId(activity).take(8)}"
                    // Subject and body are URI-encoded so newlines, spaces and the "·" separators
                    // survive inside the mailto query. If no app handles ACTION_SENDTO, the
                    // exception is caught and the address is shown in a long toast instead.
                    try {
                        activity.startActivity(Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:$support?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}")))
                    } catch (e: Exception) { Toast.makeText(activity, support, Toast.LENGTH_LONG).show() }
                })
                c.addView(row(activity, kit, "About ClutchClip", "Version, privacy",
                    kit.text(Ph.g(activity, "›"), 18f, 0xFF8A8F86.toInt())) { about() })
            }

            // legal pages open through Paywall.openPay
            section(activity, kit, content, "LEGAL") { c ->
                for ((label, slug) in listOf("Terms of service" to "terms",
                    "Refunds" to "refund", "Privacy policy" to "privacy")) {
                    // Legal rows have no subtitle. Each one passes its slug to Account.legal and
                    // opens the result through Paywall.openPay.
                    c.addView(row(activity, kit, label, null,
                        kit.text(Ph.g(activity, "↗"), 15f, 0xFF8A8F86.toInt())) {
                        Paywall.openPay(activity, Account.legal(slug))
                    })
                }
            }

            // destructive / session
            content.addView(kit.Btn("Sign out", false) {
                // Confirm shows the dialog, and the trailing lambda runs only on the confirming
                // button.
                Confirm.show(activity, "Sign out?",
                    "Your clips stay on this phone. Sign in again with the same email to keep your plan.",
                    "Sign out", "Stay signed in") {
                    // Logout is wrapped in a Res with code 200 and an empty detail, carrying the
                    // logout body. It then goes through the same scrim-and-callback path as
                    // delete. On success the order is event, dismiss, then signedOut, so the chat
                    // listener is removed before the caller reacts.
                    act(busy, content, activity, { Account.Res(200, Account.logout(activity).body, "") }) {
                        Analytics.event("signout"); dialog.dismiss(); signedOut()
                    }
                }
            }, kit.lp(top = 20f))
            content.addView(kit.link("Delete account", 0xFFFF5A4A.toInt()) {
                Confirm.show(activity, "Delete your account?",
                    "Deletes your ClutchClip account data and signs you out on every phone. " +
                        "Payment records are kept for tax; clips on your phone stay. This can't be undone.",
                    "Delete account", "Keep account") {
                    // Delete passes the server's Res straight to act, so a failed delete keeps the
                    // page open and shows its detail in a snack.
                    act(busy, content, activity, { Account.deleteAccount(activity) }) {
                        Analytics.event("account_delete"); dialog.dismiss(); signedOut()
                    }
                }
            }, kit.lp(top = 6f))

            // version and build line
            val ver = try {
                // Falls back to the bare app name if the package info cannot be read.
                activity.packageManager.getPackageInfo(activity.packageName, 0)
                    .let { "ClutchClip ${it.versionName} · build ${it.longVersionCode}" }
            } catch (e: Exception) { "ClutchClip" }
            content.addView(kit.text(ver, 11.5f, 0xFF5D6259.toInt()).apply {
                gravity = Gravity.CENTER; typeface = T.mono(activity)
            }, kit.lp(top = 10f))

            // open-source licenses
            content.addView(kit.text("Open-source licenses", 11.5f, 0xFF5D6259.toInt()).apply {
                gravity = Gravity.CENTER
                setPadding(kit.px(8f), kit.px(8f), kit.px(8f), kit.px(8f))
                contentDescription = "Open-source licenses"
                // Gives a click haptic before opening the licenses screen.
                setOnClickListener { Haptic.click(this); About.licenses(activity) }
            }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = kit.px(2f) })

            T.apply(content)
            Motion.stagger(content, 8, 25L)
        }

        // The first render uses whatever account data is already cached, before any network
        // refresh.
        render()

        // re-render when chat replies land while the page is showing
        val chatBeat: () -> Unit = { if (dialog.isShowing) render() }
        // Re-renders only while the dialog is showing, so a late chat event after dismissal does
        // not rebuild views.
        Chat.listen(chatBeat)
        // The same chatBeat instance is passed to unlisten. Every close path, including back,
        // sign-out, delete and a 401, goes through dismiss and so removes it.
        dialog.setOnDismissListener { Chat.unlisten(chatBeat) }

        dialog.setContentView(root)
        T.insetPad(root)
        dialog.window?.also {
            T.edge(it); it.setWindowAnimations(R.style.MotionScreen)
        }
        dialog.show()

        // The scrim is shown only when there is no cached profile. Users with cached data see the
        // page right away while the refresh runs.
        if (Account.me(activity) == null) showBusy(busy, true)
        // Account.refresh runs inside bg, and its result is handled in main.post, so all view work
        // happens back on the main thread.
        bg {
            val res = Account.refresh(activity)
            main.post {
                // The scrim is hidden before the isShowing check, so it never stays visible if the
                // dialog is still up.
                showBusy(busy, false)
                // The dialog may be closed while the refresh is in flight. This early return skips
                // rendering into a dismissed dialog.
                if (!dialog.isShowing) return@post
                // A 401 dismisses the page without calling signedOut. Any other failure leaves the
                // cached rendering in place.
                if (res.ok) render()
                else if (res.code == 401) dialog.dismiss() // signed out elsewhere
            }
        }
    }

    /**
     * Showing fades the scrim in from alpha 0. Hiding sets it to GONE at once, with no animation.
     */
    private fun showBusy(bar: FrameLayout, on: Boolean) {
        if (on) { bar.visibility = View.VISIBLE; Motion.fadeIn(bar, 0f) }
        else bar.visibility = View.GONE
    }

    /** Runs an account mutation behind the busy scrim; ok → [onOk], else a toast, which shows above this dialog. */
    private fun act(busy: FrameLayout, content: LinearLayout, activity: Activity,
                    action: () -> Account.Res, onOk: () -> Unit) {
        // Shows the scrim, runs action inside bg, then returns to the main thread through
        // main.post. The scrim is hidden before either branch runs.
        showBusy(busy, true)
        bg {
            val res = action()
            main.post {
                showBusy(busy, false)
                // On failure the column gets a reject haptic and res.detail is shown in a toast.
                // onOk is not called.
                if (res.ok) onOk()
                else { Haptic.reject(content); Toast.makeText(activity, res.detail, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Adds the header tag first, then lets fill append rows, then attaches the card to parent with
     * a 12 dp top margin. The returned card is unused by callers in open.
     */
    private fun section(activity: Activity, kit: Kit, parent: LinearLayout,
                         header: String, fill: (LinearLayout) -> Unit): LinearLayout {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = T.card(activity)
            setPadding(kit.px(16f), kit.px(14f), kit.px(16f), kit.px(16f))
        }
        card.addView(kit.tag(header), kit.lp())
        fill(card)
        parent.addView(card, kit.lp(top = 12f))
        return card
    }

    /**
     * Row layout is an optional 36 dp icon box with an 18 dp glyph and 12 dp right margin, then a
     * text column weighted 1 to take the remaining width, then the trailing view. A click listener
     * and press feedback are added only when action is non-null.
     */
    private fun row(activity: Activity, kit: Kit, label: String, sublabel: String?,
                        trailing: View?, icon: Int? = null,
                        action: (() -> Unit)? = null): LinearLayout {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, kit.px(10f), 0, kit.px(10f))
        }
        if (icon != null) {
            val iconWrap = FrameLayout(activity).apply {
                background = T.rect(activity, 0xFF1E2125.toInt(), 0xFF26292D.toInt(), 10f)
                addView(Ph.view(activity, icon, 0xFFC6FF3D.toInt()),
                    FrameLayout.LayoutParams(kit.px(18f), kit.px(18f), Gravity.CENTER))
            }
            row.addView(iconWrap, LinearLayout.LayoutParams(kit.px(36f), kit.px(36f)).apply { rightMargin = kit.px(12f) })
        }
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(kit.text(label, 15f, 0xFFECEEE9.toInt(), true))
        if (sublabel != null) texts.addView(kit.text(sublabel, 12.5f, 0xFF8A8F86.toInt()))
        row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        if (trailing != null) row.addView(trailing)
        if (action != null) {
            row.setOnClickListener { Haptic.click(row); action() }
            T.press(row)
        }
        return row
    }

    /** Formats an ISO timestamp or date as "d MMM yyyy". */
    private fun openDate(iso: String): String = try {
        // A 19-character value is a date-time without an offset, so "Z" is appended to read it as
        // UTC. Anything else is parsed as it stands. If parsing fails, the first 10 characters are
        // tried as a plain date, and the final fallback returns those 10 characters unformatted.
        // Locale.ENGLISH fixes the month abbreviation.
        java.time.OffsetDateTime.parse(if (iso.length == 19) "${iso}Z" else iso)
            .format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
    } catch (e: Exception) {
        try { java.time.LocalDate.parse(iso.take(10))
            .format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)) }
        catch (e: Exception) { iso.take(10) }
    }

    /**
     * Shared trailing chevron used by the chat rows.
     */
    private fun caret(kit: Kit, activity: Activity) =
        kit.text(Ph.g(activity, "›"), 18f, 0xFF8A8F86.toInt())

    /**
     * The account avatar: first letter of the email on a circle, filled with
     * the accent color for Pro.
     *
     * Installs founder chat; with [badge] = true an unread reply paints a
     * dark-ringed accent dot on the avatar.
     */
    fun avatar(activity: Activity, sizeDp: Float, badge: Boolean = true): TextView {
        // Called on every render, so Chat.install and Chat.front run each time the page rebuilds,
        // as well as on any other caller's build.
        val pro = Account.isPro(activity)
        val density = activity.resources.displayMetrics.density
        Chat.install(activity.application)
        Chat.front(activity)
        return TextView(activity).apply {
            // Badge diameter is 30% of the avatar size in pixels. For example, 56 dp at density 3
            // gives 56 × 0.3 × 3 = 50.4, which truncates to 50 px.
            val dot = (sizeDp * 0.3f * density).toInt()
            // The account page's own header passes badge = false, so the dot appears only in other
            // callers' avatars.
            if (badge && Chat.unread(activity)) {
                // dark ring + accent dot at the top-right
                val halo = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(0xFFC6FF3D.toInt())
                    setStroke((2.5f * density).toInt(), 0xFF0E0F11.toInt())
                }
                foreground = android.graphics.drawable.LayerDrawable(arrayOf(halo)).apply {
                    setLayerSize(0, dot, dot)
                    setLayerGravity(0, Gravity.TOP or Gravity.END)
                }
                contentDescription = "Account, new reply from ${Chat.founderName}"
            }
            // Uses the first character of the email, uppercased. An empty email shows "•".
            text = Account.email(activity).firstOrNull()?.toString()?.uppercase() ?: "•"
            // Text size is 42% of the avatar size, for example 56 → 23.52.
            textSize = sizeDp * 0.42f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(if (pro) 0xFF0E0F11.toInt() else 0xFFECEEE9.toInt())
            typeface = T.heading(activity)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(if (pro) 0xFFC6FF3D.toInt() else 0xFF17191C.toInt())
                // For Pro the stroke uses the same color as the fill, so the ring blends into the
                // circle. Free users get a contrasting grey ring.
                setStroke((1.5f * density).toInt(), if (pro) 0xFFC6FF3D.toInt() else 0xFF3A3E43.toInt())
            }
        }
    }
}
