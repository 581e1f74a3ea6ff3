/*
 * Builds a bottom-sheet dialog that sells a one-time Pro upgrade, runs its payment flow, and shows
 * a full-screen confirmation once Pro is on. show() builds the sheet, then the "Get Pro" button
 * preloads Razorpay's checkout and requests an order inside bg, handling the reply through
 * main.post. The reply leads to one of five outcomes: a confirm step (409), a test payment sent
 * straight to verification, the native checkout via checkout(), a browser payment link through
 * openPay(), or an inline error. checkout() builds Razorpay options from the order JSON, lets
 * withServerCheckout override a copy, and falls back to the base options when the overridden open
 * throws. celebrate() stands alone and lays an animated card over the activity's content view.
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.razorpay.Checkout
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields: the in-flight flag, the error line and the button reference are locals of each
 * show() call, so every sheet has its own payment state.
 */
object Paywall {
    /**
     * Show the paywall sheet. reason == null means the user opened it voluntarily ("Get Pro").
     */
    fun show(
        activity: Activity,
        reason: String? = null,
        from: JSONObject? = null
    ) {
        val kit = Kit(activity)
        // Any non-null reason is logged as "limit", including a reason sent without a "me" object,
        // even though the headline then reads as a plain upsell.
        Analytics.event("paywall_show", mapOf("why" to if (reason != null) "limit" else "tap"))
        val dialog = Dialog(activity)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.px(20f), kit.px(10f), kit.px(20f), kit.px(18f))
            // Top-rounded only: the window is anchored to the bottom edge.
            val r = 24 * kit.d
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFF17191C.toInt())
                // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners get radius r and the bottom edge sits
                // flush against the screen.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setStroke(kit.px(1f), 0xFF26292D.toInt())
            }
        }

        // Grabber handle at the top of the sheet.
        body.addView(View(activity).apply {
            background = T.rect(activity, 0xFF3A3E43.toInt(), null, 99f)
        }, LinearLayout.LayoutParams(kit.px(40f), kit.px(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = kit.px(16f)
        })

        // PRO wordmark + one-time
        body.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(kit.text("PRO", 12f, 0xFF0E0F11.toInt(), true).apply {
                typeface = T.monoBold(activity)
                letterSpacing = 0.12f
                background = T.rect(activity, 0xFFC6FF3D.toInt(), null, 99f)
                setPadding(kit.px(10f), kit.px(4f), kit.px(10f), kit.px(4f))
            })
            addView(kit.text("one time · yours forever", 12f, 0xFF8A8F86.toInt()).apply {
                typeface = T.mono(activity)
                setPadding(kit.px(10f), 0, 0, 0)
            })
        })

        // A reason without "me" in `from` (a chat refusal) is no clip limit. With "me", a missing
        // field counts as 0, which selects the "used your free clips" headline.
        val freeLeft = from?.optJSONObject("me")?.optInt("free_left", 0) ?: 0
        // Headline choice, traced: reason null gives "Unlock ClutchClip Pro"; a reason with me
        // {"free_left": 2} gives "Not enough free clips"; a reason with me {} reads free_left as 0
        // and gives "You've used your free clips".
        body.addView(kit.text(
            if (reason == null || from?.optJSONObject("me") == null) "Unlock ClutchClip Pro"
            else if (freeLeft > 0) "Not enough free clips" else "You've used your free clips",
            24f, 0xFFECEEE9.toInt(), true
        ), kit.lp(top = 12f))
        // The caller's reason text is shown as the subtitle, so a limit or refusal message appears
        // word for word under the headline.
        body.addView(
            kit.text(reason ?: "Clip every moment, as many as you want.", 14.5f, 0xFF8A8F86.toInt()),
            kit.lp(top = 4f)
        )

        // Benefits list with phosphor glyphs.
        val benefits = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = T.rect(activity, 0xFF111111.toInt(), 0xFF26292D.toInt(), 16f)
            setPadding(kit.px(16f), kit.px(6f), kit.px(16f), kit.px(6f))
            // Each Triple is destructured into title, subtitle and glyph, and each one becomes a
            // row with a circled icon and two lines of text.
            for ((title, sub, glyph) in listOf(
                Triple("Unlimited clips", "No more counting", R.drawable.ph_infinity_bold),
                Triple("Turn off the watermark", "Clean clips, your brand", R.drawable.ph_selection_slash_bold),
                Triple("Use on 1 phone", "Switching phones? Move Pro from Account.", R.drawable.ph_device_mobile_bold),
                Triple("Chat with the founder", "Talk to sampledev in the app", R.drawable.ph_chat_circle_dots_bold),
            )) {
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, kit.px(10f), 0, kit.px(10f))
                    addView(FrameLayout(activity).apply {
                        background = android.graphics.drawable.GradientDrawable().apply {
                            shape = android.graphics.drawable.GradientDrawable.OVAL
                            setColor(0x24C6FF3D)
                            setStroke(kit.px(1f), 0x55C6FF3D.toInt())
                        }
                        addView(
                            Ph.view(activity, glyph, 0xFFC6FF3D.toInt()),
                            FrameLayout.LayoutParams(kit.px(18f), kit.px(18f), Gravity.CENTER)
                        )
                    }, LinearLayout.LayoutParams(kit.px(32f), kit.px(32f)))
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(kit.px(12f), 0, 0, 0)
                        addView(kit.text(title, 15.5f, 0xFFECEEE9.toInt(), true))
                        addView(kit.text(sub, 12.5f, 0xFF8A8F86.toInt()))
                    })
                })
            }
        }
        // Kept in its own val because Motion.stagger animates this container's rows after the
        // dialog is shown.
        body.addView(benefits, kit.lp(top = 18f))

        // Price block: big amount, helper line.
        val price = Account.price(activity, from)
        // price.first is the large amount and price.second the helper line below it, as
        // Account.price returns them for the `from` payload.
        body.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.px(2f), 0, 0, 0)
            addView(kit.amount(price.first, 30f), kit.lp())
            addView(kit.text(price.second, 13f, 0xFF8A8F86.toInt()), kit.lp(top = 2f))
        }, kit.lp(top = 18f))

        // Payment status / error line.
        val msg = kit.text("", 13f, 0xFFFF5A4A.toInt()).apply { visibility = View.GONE }
        // Guards only the browser path, so a second tap on the link while a pay-link request is
        // running does nothing. The native button is not gated by it.
        var paying = false
        // Declared before showPayInBrowser because that closure needs the button for its reject
        // haptic, while the button is built afterwards. It is assigned before the sheet is shown,
        // so no click can reach the closure before then.
        lateinit var payBtn: View

        // A non-null note means the native path failed and the sheet is switching to the browser
        // automatically, so the note is shown in grey as information. A null note is a tap on the
        // link and clears any earlier message.
        fun showPayInBrowser(note: String?) {
            if (paying) return
            paying = true
            Analytics.event("pay_open", mapOf("via" to "browser", "auto" to (note != null)))
            if (note != null) {
                msg.text = note
                msg.setTextColor(0xFF8A8F86.toInt())
                msg.visibility = View.VISIBLE
            } else msg.visibility = View.GONE
            // The pay-link request runs inside bg and its result is handled on main.post. paying
            // is reset first so that a failed attempt can be retried.
            bg {
                val res = Account.payLink(activity)
                main.post {
                    paying = false
                    val url = res.body.optString("url")
                    // Both conditions are needed: optString returns "" for a missing "url", so an
                    // ok reply with no link still takes the error branch.
                    if (res.ok && url.isNotBlank()) {
                        openPay(activity, url)
                        // The sheet closes only after the payment page has been handed to openPay,
                        // so a failure keeps it open with its error line.
                        dialog.dismiss()
                    } else {
                        msg.setTextColor(0xFFFF5A4A.toInt())
                        // The server's detail text is preferred, and the generic text is used only
                        // when detail is blank.
                        msg.text = res.detail.ifBlank { "Couldn't open the payment page. Try again." }
                        msg.visibility = View.VISIBLE
                        Haptic.reject(payBtn)
                    }
                }
            }
        }

        // In-app payment is the paywall CTA; the browser link below is a quieter escape hatch.
        payBtn = kit.Btn("Get Pro", true) { btn ->
            btn.load(true)
            msg.setTextColor(0xFFFF5A4A.toInt())
            msg.visibility = View.GONE
            Analytics.event("pay_open", mapOf("via" to "native"))
            // Warm the checkout while the order call runs.
            val warm = Paywall.preload(activity)
            // The preload above runs synchronously before this request starts, and its result only
            // gates the native-checkout branch below.
            bg {
                val res = Account.appOrder(activity)
                main.post {
                    btn.load(false)
                    // Null when the sheet sits on another activity. The test and order branches
                    // then fail their host check and the reply falls through to the error line.
                    val host = activity as? MainActivity
                    when {
                        // Checked before res.ok, so a 409 always closes the sheet and calls
                        // confirmPay with no verify step, whatever the body holds.
                        res.code == 409 -> {
                            dialog.dismiss()
                            host?.confirmPay(null)
                        }
                        // Checked before the order_id branches, so a test reply never reaches the
                        // native SDK, even if it also carries an order_id.
                        res.ok && res.body.optJSONObject("test_payment") != null && host != null -> {
                            // Test order: the server returns Razorpay success
                            // fields instead of a real order; confirm them via
                            // the same verify endpoint, without the native SDK.
                            val tp = res.body.getJSONObject("test_payment")
                            dialog.dismiss()
                            // Each field goes through optString, so a missing one is sent to
                            // appVerify as "" rather than throwing.
                            host.confirmPay {
                                Account.appVerify(
                                    activity,
                                    tp.optString("razorpay_order_id"),
                                    tp.optString("razorpay_payment_id"),
                                    tp.optString("razorpay_signature")
                                )
                            }
                        }
                        // && evaluates left to right, so checkout() is only tried when the preload
                        // succeeded, and the sheet closes only when the open call returned true.
                        res.ok && res.body.optString("order_id").isNotBlank() && host != null
                            && warm && checkout(activity, res.body) -> dialog.dismiss()
                        // Reached with a valid order when the preload failed or checkout()
                        // returned false. For example, a phone with no WebView package gets warm =
                        // false, skips the SDK and opens the browser page with the note.
                        res.ok && res.body.optString("order_id").isNotBlank() && host != null ->
                            showPayInBrowser("The in-app payment couldn't open on this phone. Opening the secure payment page…")
                        else -> {
                            // The red text colour was set at the start of the tap, so this error
                            // line needs no colour change. The bad-reply haptic plays on the
                            // button.
                            msg.text = res.detail.ifBlank { "Couldn't start the payment. Try again, or pay in the browser below." }
                            msg.visibility = View.VISIBLE
                            Haptic.reject(btn)
                        }
                    }
                }
            }
        }
        body.addView(payBtn, kit.lp(top = 16f))
        body.addView(msg, kit.lp(top = 8f))
        // Passes a null note, so the error line is hidden while the browser link is fetched.
        body.addView(kit.link("Having trouble? Pay in browser", 0xFF8A8F86.toInt()) {
            showPayInBrowser(null)
        }.apply { textSize = 13f }, kit.lp(top = 2f))

        // Trust row: payment methods shown for the customer's currency.
        val isInr = price.first.trim().startsWith("₹")
        body.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Gives the whole row one accessibility description, so screen readers announce the
            // trust line as a single phrase.
            contentDescription = "Secured by Razorpay"
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ph_lock_simple_bold)
                imageTintList = android.content.res.ColorStateList.valueOf(0xFF8A8F86.toInt())
            }, LinearLayout.LayoutParams(kit.px(14f), kit.px(14f)).apply {
                rightMargin = kit.px(6f)
            })
            addView(kit.text("Secured by", 13f, 0xFF8A8F86.toInt()),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { rightMargin = kit.px(6f) })
            // Brand wordmark, left untinted.
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.razorpay_wordmark)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(kit.px(75.65f), kit.px(16f)).apply { topMargin = kit.px(1f) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = kit.px(14f)
        })
        // Uses isInr to pick the payment-methods line under the trust row.
        body.addView(
            kit.text(
                if (isInr) "UPI · Cards · Netbanking" else "Visa · Mastercard · Amex",
                11.5f, 0xFF8A8F86.toInt()
            ).apply { gravity = Gravity.CENTER; alpha = 0.85f },
            kit.lp(top = 4f)
        )
        // Closes the sheet without payment. No analytics event is sent for it.
        body.addView(kit.link("Not now") { dialog.dismiss() }, kit.lp(top = 4f))
        // The word "Terms" in the fine print links to the URL from Account.legal("terms").
        body.addView(
            kit.fine(
                "One-time payment · Terms",
                listOf("Terms" to Account.legal("terms")),
                12f
            ),
            kit.lp(top = 0f)
        )
        body.addView(kit.text("Secure payment on payments.example · help@payments.example", 11f, 0xFF5D6259.toInt()).apply {
            gravity = Gravity.CENTER
        }, kit.lp(top = 4f))
        T.apply(body)

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(body)
        dialog.window?.apply {
            // A transparent window background lets only the top-rounded drawable show, instead of
            // a rectangular window behind it.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            // Bottom sheet: full width, wrap height, anchored to the bottom.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.MotionSheet)
            // Dims the activity behind the sheet, with the amount set on the next line.
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.62f)
            navigationBarColor = 0xFF17191C.toInt()   // nav bar matches the sheet
            // Pad the sheet body above the gesture/3-button inset, so the CTA
            // never docks on the nav bar's edge.
            body.setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                    kit.px(18f) + T.navBottom(insets))
                // The bottom padding is rebuilt from the fixed 18 base on each dispatch, not added
                // to the current padding, so repeated inset passes don't stack. The insets are
                // returned unconsumed.
                insets
            }
        }
        // The haptic and the staggered benefit rows start only after show(), once the views are
        // attached to a window.
        dialog.show()
        Haptic.step(body)
        Motion.stagger(benefits)
    }

    /** Warm Razorpay's checkout ahead of the order call. True only when a
     *  WebView package exists and the preload didn't throw. */
    fun preload(activity: Activity): Boolean {
        // Both failure modes report to CrashLog under the same "rzp_preload" tag. Throwable is
        // caught so that errors during SDK setup also return false.
        return try {
            if (WebView.getCurrentWebViewPackage() == null) {
                CrashLog.nonFatal(IllegalStateException("no WebView package"), "rzp_preload")
                false
            } else { Checkout.preload(activity.applicationContext); true }
        } catch (t: Throwable) {
            Log.w("ClutchPay", "checkout preload failed", t)
            CrashLog.nonFatal(t, "rzp_preload")
            false
        }
    }

    /**
     * Open Razorpay's native checkout sheet. Returns false when the open call
     * throws, so the caller doesn't show a "paying…" it can't honor.
     */
    fun checkout(activity: Activity, o: JSONObject): Boolean {
        // Any throw while building options or opening the sheet lands in the outer catch and
        // returns false. The caller then falls back to the browser.
        return try {
            val co = Checkout()
            // key_id comes from the server's order reply, and optString yields "" when it is
            // missing.
            co.setKeyID(o.optString("key_id"))
            co.setImage(R.mipmap.ic_launcher)
            val options = JSONObject()
                .put("order_id", o.optString("order_id"))
                .put("amount", o.optLong("amount"))
                .put("currency", o.optString("currency"))
                .put("name", "ClutchClip")
                .put("description", "ClutchClip Pro")
                .put("prefill", JSONObject()
                    .put("email", o.optJSONObject("prefill")?.optString("email") ?: "")
                    .apply {
                        // contact is added only when it is non-blank, while email is always sent,
                        // even as "".
                        val phone = o.optJSONObject("prefill")?.optString("contact")
                        if (!phone.isNullOrBlank()) put("contact", phone)
                    })
                .put("theme", JSONObject().put("color", "#C6FF3D"))
                // Allow a few retries and send the SMS hash.
                .put("retry", JSONObject().put("enabled", true).put("max_count", 4))
                .put("send_sms_hash", true)
            // UPI-first display for INR.
            if (o.optString("currency").equals("INR", ignoreCase = true)) {
                // The INR display layout is added to the base options so that it stays in the
                // fallback, even when the server override replaces or removes config.
                options.put("config", inrDisplay())
            }
            // withServerCheckout returns the very same base object when there are no overrides or
            // they fail, so the identity check tells the two cases apart.
            val configured = withServerCheckout(options, o)
            // With no server overrides, a throw here goes straight to the outer catch, because
            // there is nothing simpler to retry.
            if (configured === options) co.open(activity, options)
            else try {
                // If the overridden options fail to open, the base options are tried once. A
                // second throw reaches the outer catch and returns false.
                co.open(activity, configured)
            } catch (t: Throwable) {
                CrashLog.nonFatal(t, "rzp_checkout_cfg_open")
                co.open(activity, options)
            }
            // True means only that the open call returned without throwing, not that a payment was
            // made.
            true
        } catch (t: Throwable) {
            Log.w("ClutchPay", "checkout open failed", t)
            CrashLog.nonFatal(t, "rzp_open")
            false
        }
    }

    // Server-published overrides applied on a copy; any failure falls back to the base options.
    private fun withServerCheckout(base: JSONObject, order: JSONObject): JSONObject {
        // An order with no "checkout" object returns base itself, unchanged.
        val server = order.optJSONObject("checkout") ?: return base
        return try {
            // Round-tripping through a string gives a deep copy, so edits never reach base, which
            // is still needed as the fallback.
            val out = JSONObject(base.toString())
            server.optJSONObject("theme")?.let { out.put("theme", it) }
            server.optString("image").takeIf { it.startsWith("https://") }?.let { out.put("image", it) }
            server.optJSONObject("retry")?.let { out.put("retry", it) }
            // getBoolean throws for values org.json can't coerce to a boolean, which discards
            // every override through the catch.
            if (server.has("confirm_close"))
                out.put("modal", JSONObject().put("confirm_close", server.getBoolean("confirm_close")))
            // The currency picks which server key applies: "display_inr" for INR and
            // "display_intl" for all other currencies.
            val displayKey = if (order.optString("currency").equals("INR", true))
                "display_inr" else "display_intl"
            if (server.has(displayKey)) {
                // An object replaces config.display, including the INR layout. An explicit JSON
                // null removes config so that Razorpay's default display is used. Any other type
                // throws and returns base.
                when (val v = server.opt(displayKey)) {
                    is JSONObject -> out.put("config", JSONObject().put("display", v))
                    null, JSONObject.NULL -> out.remove("config")
                    else -> throw IllegalArgumentException("checkout.$displayKey not an object")
                }
            }
            out
        } catch (t: Throwable) {
            // Any failure while merging overrides is logged and reported, and the untouched base
            // options are used.
            Log.w("ClutchPay", "server checkout ignored", t)
            CrashLog.nonFatal(t, "rzp_checkout_cfg")
            base
        }
    }

    // Razorpay `config.display`: per-method blocks + a UPI-first sequence +
    // show_default_blocks.
    private fun inrDisplay(): JSONObject = JSONObject().put("display", JSONObject()
        .put("blocks", JSONObject()
            .put("upi", JSONObject().put("name", "Pay using UPI")
                .put("instruments", JSONArray().put(JSONObject().put("method", "upi"))))
            .put("card", JSONObject().put("name", "Cards")
                .put("instruments", JSONArray().put(JSONObject().put("method", "card")))))
        .put("sequence", JSONArray().put("block.upi").put("block.card"))
        .put("preferences", JSONObject().put("show_default_blocks", true)))

    /** Opens the payment page in a Chrome Custom Tab, falling back to any
     *  browser, then to a toast with the URL. */
    fun openPay(activity: Activity, url: String) {
        // Uri.parse does not validate the URL, so a malformed link shows up only as a launch
        // failure below.
        val uri = Uri.parse(url)
        try {
            // Custom Tabs are opened with dark colours. launchUrl throws when no activity can
            // handle the URI, which moves on to the plain intent.
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFF0E0F11.toInt())
                        .setNavigationBarColor(0xFF0E0F11.toInt())
                        .build()
                )
                .setShowTitle(true)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .build()
                .launchUrl(activity, uri)
        } catch (_: Exception) {
            try {
                // A plain ACTION_VIEW lets any installed browser take the URL.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
                // If no activity at all can open the link, the raw URL is shown so that the user
                // can copy it by hand.
                Toast.makeText(activity, "Open $url in a browser", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Full-screen moment when Pro flips on. Tap to continue. */
    fun celebrate(activity: Activity) {
        // Returns without showing anything when the activity has no content view.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val kit = Kit(activity)
        // Starts fully transparent and fades in later. blockTouches stops taps from reaching the
        // screen underneath.
        val scrim = FrameLayout(activity).apply {
            setBackgroundColor(0xD90E0F11.toInt())
            kit.blockTouches(this)
            alpha = 0f
        }
        // Both the button and a tap on the scrim call this function. It fades the overlay out over
        // 180 ms and then detaches it from the content root.
        fun close() = scrim.animate().alpha(0f).setDuration(180)
            .withEndAction { root.removeView(scrim) }.start()

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = T.card(activity)
            setPadding(kit.px(24f), kit.px(28f), kit.px(24f), kit.px(20f))
        }

        // Animated check over two expanding rings, all on-brand lime.
        val badge = FrameLayout(activity)
        // Two rings, the same 84 size as the check, start invisible and are later scaled out from
        // behind it.
        val rings = (0..1).map {
            View(activity).apply {
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setStroke(kit.px(2f), 0xFFC6FF3D.toInt())
                }
                alpha = 0f
                // The rings are added before the check, and a FrameLayout draws children in order,
                // so the filled check covers them.
                badge.addView(this, FrameLayout.LayoutParams(kit.px(84f), kit.px(84f), Gravity.CENTER))
            }
        }
        val check = TextView(activity).apply {
            text = Ph.g(activity, "✓")
            textSize = 38f
            setTextColor(0xFF0E0F11.toInt())
            typeface = T.heading(activity)
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0xFFC6FF3D.toInt())
            }
        }
        badge.addView(check, FrameLayout.LayoutParams(kit.px(84f), kit.px(84f), Gravity.CENTER))
        // The badge box is larger than the 84 check, which leaves room for rings scaled to 1.7 ×
        // 84 ≈ 143 across.
        card.addView(badge, LinearLayout.LayoutParams(kit.px(150f), kit.px(130f)))

        card.addView(kit.text("You're Pro", 28f, 0xFFECEEE9.toInt(), true).apply {
            gravity = Gravity.CENTER
        }, kit.lp(top = 4f))
        card.addView(
            kit.text("Unlimited clips and the watermark switch, on this phone. Thanks for backing ClutchClip.", 14.5f, 0xFF8A8F86.toInt()).apply {
                gravity = Gravity.CENTER
            },
            kit.lp(top = 6f)
        )
        card.addView(kit.Btn("Let's clip", true) { close() }, kit.lp(top = 22f))

        scrim.addView(card, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ).apply { leftMargin = kit.px(24f); rightMargin = kit.px(24f) })
        // Taps on non-clickable parts of the card also fall through to this listener, so tapping
        // anywhere closes the overlay.
        scrim.setOnClickListener { close() }
        T.apply(card)
        // The overlay is added at full size to the content root, covering the whole screen on top
        // of the current layout.
        root.addView(scrim, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // With motion off, the scrim appears at once (duration 0) and the scale and ring
        // animations are skipped.
        val motion = Motion.on(activity)
        scrim.animate().alpha(1f).setDuration(if (motion) 200 else 0).start()
        if (motion) {
            // The scale is set below 1 before animating, so the card grows into place instead of
            // jumping.
            card.scaleX = 0.94f; card.scaleY = 0.94f
            card.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(Motion.enter).start()
            check.scaleX = 0.4f; check.scaleY = 0.4f
            // The check starts 120 ms after the card, from 0.4 scale, and overshoots slightly
            // before settling at full size.
            check.animate().scaleX(1f).scaleY(1f).setStartDelay(120).setDuration(420)
                .setInterpolator(android.view.animation.OvershootInterpolator(2.2f)).start()
            // The rings fire at 260 ms and 480 ms. Each one is reset to 0.7 alpha and scale 1,
            // then grows to 1.7 while fading out over 900 ms.
            rings.forEachIndexed { i, ring ->
                ring.postDelayed({
                    ring.alpha = 0.7f; ring.scaleX = 1f; ring.scaleY = 1f
                    ring.animate().alpha(0f).scaleX(1.7f).scaleY(1.7f)
                        .setDuration(900).setInterpolator(Motion.decel).start()
                }, 260L + i * 220L)
            }
        }
        // The success haptic fires 200 ms after the overlay appears, with or without motion.
        check.postDelayed({ Haptic.done(check) }, 200)
        // Logged once for each time the overlay is shown.
        Analytics.event("pro_celebrate")
    }
}
