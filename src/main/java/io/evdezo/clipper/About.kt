/*
 * Builds two full-screen dialogs entirely in code: an About page and an open-source licences page,
 * each logging an analytics event when opened. The About page stacks an identity header, four card
 * sections and a Close button in a vertical layout wrapped in a ScrollView. Local helpers create
 * each card, append it to that layout and fill it with header and body rows. Package info is read
 * once and may be null, so the version fields fall back to "?". The licences page shows a bundled
 * text asset under a back-arrow header, and both dialogs apply insets, edge handling and a window
 * animation before show().
 */
package io.evdezo.clipper

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T

/**
 * The About screen: app identity · build info · built by · privacy (with a tap-to-copy
 * install id, for support) · fair use · ©, in a full-screen dialog with the app mark and the
 * wordmark at the top. Open-source licences live on a separate screen.
 */
object About {
    // Palette: background, ink, muted copy, accent.
    private const val BG = 0xFF0E0F11.toInt()
    private const val INK = 0xFFECEEE9.toInt()
    private const val MUTED = 0xFF8A8F86.toInt()
    /**
     * ACCENT is used only as the fill of the Close button, whose text is drawn in BG.
     */
    private const val ACCENT = 0xFFC6FF3D.toInt()

    /** The avatar: the bundled app mark on a dark tile in a rounded frame. */
    fun mark(c: Context, sizeDp: Float, radiusDp: Float): View {
        // Density turns dp into pixels, so a 96dp mark at density 3 becomes a 288 px square.
        val d = c.resources.displayMetrics.density
        return ImageView(c).apply {
            setImageResource(R.drawable.cc_logo_tile); scaleType = ImageView.ScaleType.FIT_CENTER
            // Padding is 2% of the size per side, so 96dp at density 3 gives 5.76, truncated to 5
            // px.
            val pad = (0.02f * sizeDp * d).toInt(); setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(0xFF1A1D20.toInt()); cornerRadius = radiusDp * d
                // The stroke is one dp truncated to whole pixels, kept at 1 px or more so
                // densities below 1 still draw a border.
                setStroke(d.toInt().coerceAtLeast(1), 0xFF26292D.toInt())
            }
            // Clipping to the outline trims the image to the background's rounded corners.
            clipToOutline = true
            // These are LinearLayout params, so the mark must go into a LinearLayout, as open()
            // does with root.
            layoutParams = LinearLayout.LayoutParams((sizeDp * d).toInt(), (sizeDp * d).toInt())
        }
    }

    /**
     * follow is called once, while the built-by card is filled, and its view is placed in that
     * card.
     */
    fun open(a: Activity, follow: () -> View) {
        Analytics.event("help_about")
        val d = a.resources.displayMetrics.density
        // Any failure here yields null, and the version line then shows "?" for both name and
        // build.
        val pi = try { a.packageManager.getPackageInfo(a.packageName, 0) } catch (e: Exception) { null }
        val dlg = Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        // px truncates toward zero: 20dp at density 2.625 gives 52.5, so 52 px.
        fun px(v: Float) = (v * d).toInt()
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setBackgroundColor(BG); setPadding(px(20f), px(28f), px(20f), px(28f)) }

        // identity — the app mark + the wordmark
        root.addView(mark(a, 96f, 26f))
        root.addView(TextView(a).apply { text = T.wordmark(); textSize = 30f; setTextColor(INK); typeface = T.heading(a); gravity = Gravity.CENTER; setPadding(0, px(14f), 0, 0) })
        root.addView(TextView(a).apply { text = "by examplecreator"; textSize = 15f; setTextColor(MUTED); letterSpacing = 0.05f; gravity = Gravity.CENTER; setPadding(0, px(2f), 0, 0) })
        root.addView(TextView(a).apply { text = "Stream moments → vertical shorts, made on your phone"; textSize = 13f; setTextColor(MUTED); gravity = Gravity.CENTER; setPadding(0, px(10f), 0, px(8f)) })

        // content cards (Version · Built by · Privacy · Fair use)
        fun section(fill: LinearLayout.() -> Unit) = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = T.card(a)
            setPadding(px(16f), px(14f), px(16f), px(16f))
            // fill runs with the new card as receiver, so capHeader and bodyText add to that card.
            // The card is then added to root at full width and wrap height, so cards appear in the
            // order the section calls run.
            fill()
        }.also { root.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(12f) }) }

        // Adds a small bold header to the receiving card with a 10dp gap below it; T.tag is
        // applied after the text settings.
        fun LinearLayout.capHeader(text: String) = TextView(a).apply {
            this.text = text; textSize = 12f; letterSpacing = 0.08f
            typeface = Typeface.DEFAULT_BOLD
            T.tag(this)
        }.also { addView(it, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = px(10f) }) }

        /** Adds a wrapping body-text row to this card; returns it so callers can style/extend it (e.g. the id row). */
        fun LinearLayout.bodyText(text: String, color: Int = INK, size: Float = 14f) =
            TextView(a).apply { this.text = text; textSize = size; setTextColor(color); setLineSpacing(0f, 1.15f) }.also { addView(it) }

        // version / build
        section {
            capHeader("VERSION")
            // A blank build time drops the suffix, giving for example "Version 1.2 (build 12)".
            val builtOn = if (BuildConfig.BUILD_TIME.isNotBlank()) " · built ${BuildConfig.BUILD_TIME}" else ""
            bodyText("Version ${pi?.versionName ?: "?"} (build ${pi?.longVersionCode ?: "?"})$builtOn")
            // bodyText returns the row, so the 4dp top gap applies only to this device line.
            bodyText("Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}", MUTED, 12f).setPadding(0, px(4f), 0, 0)
        }

        // built by — with the follow button
        section {
            capHeader("BUILT BY EXAMPLECREATOR")
            bodyText("ClutchClip is made by @examplecreator. Follow on Instagram for new tools, updates and how-tos.")
            addView(follow(), LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(12f) })
        }

        // privacy — with a tap-to-copy install ID, for support
        section {
            capHeader("PRIVACY")
            bodyText("Videos, captions and clips are made on your phone. We collect anonymous usage stats with Google Firebase Analytics (no links, no videos, no names, no advertising ID).")
            // Only the first eight characters are shown, but a tap copies the whole id.
            bodyText("Install ID: ${Analytics.installId.take(8)}…  (tap to copy, for support)", MUTED, 12f).apply {
                setPadding(0, px(8f), 0, 0)
                setOnClickListener {
                    val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("install id", Analytics.installId))
                    Toast.makeText(a, "Install ID copied", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // fair use
        section {
            capHeader("FAIR USE")
            bodyText("Only clip streams you have the right to — your own, with the creator's permission, or an official clipping program. Keep credit to the creator.")
        }

        // close
        root.addView(TextView(a).apply {
            text = "Close"; textSize = 15f; gravity = Gravity.CENTER
            setTextColor(BG); typeface = Typeface.DEFAULT_BOLD
            background = T.button(a, ACCENT)
            setPadding(0, px(14f), 0, px(14f)); setOnClickListener { dlg.dismiss() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(20f) })
        // © 2026
        root.addView(TextView(a).apply {
            text = "© 2026 examplecreator"; textSize = 11f; setTextColor(0xFF5D6259.toInt())
            gravity = Gravity.CENTER; setPadding(0, px(14f), 0, 0)
        })

        val scroll = ScrollView(a).apply { setBackgroundColor(BG); addView(root); T.insetPad(this) }
        dlg.setContentView(scroll)
        // The window can be null; also returns the same window, so the animation is set on it and
        // skipped when there is none.
        dlg.window?.also { T.edge(it) }?.setWindowAnimations(R.style.MotionScreen)
        // Runs after every child has been added, so it sees the whole view tree.
        T.apply(root)
        dlg.show()

    }

    /** The open-source licences page: the bundled third-party notices. */
    fun licenses(a: Activity) {
        Analytics.event("licenses_open")
        val d = a.resources.displayMetrics.density
        fun px(v: Float) = (v * d).toInt()
        val dlg = Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        // header: ‹ Open-source licences
        root.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(px(8f), px(8f), px(16f), px(8f))
            addView(FrameLayout(a).apply {
                contentDescription = "Back"; isClickable = true
                addView(Ph.view(a, R.drawable.ph_arrow_left_bold, INK), FrameLayout.LayoutParams(px(22f), px(22f), Gravity.CENTER))
                setOnClickListener { dlg.dismiss() }
                T.press(this)
            }, LinearLayout.LayoutParams(px(44f), px(44f)))
            addView(TextView(a).apply {
                text = "Open-source licenses"; textSize = 19f; setTextColor(INK)
                typeface = T.heading(a); setPadding(px(6f), 0, 0, 0)
            })
        })
        // A full-width divider one dp tall separates the header from the notices.
        root.addView(View(a).apply { setBackgroundColor(0xFF26292D.toInt()) }, LinearLayout.LayoutParams(-1, px(1f)))
        // Any failure to open or read the asset is replaced by a message, so the page still opens.
        val licenses = try { a.assets.open("licenses.txt").bufferedReader().use { it.readText() } }
            catch (e: Exception) { "Couldn't open the licence notices." }
        val body = TextView(a).apply {
            text = licenses; textSize = 12.5f; setTextColor(MUTED)
            typeface = T.body(a); setLineSpacing(0f, 1.15f)
            setPadding(px(16f), px(14f), px(16f), px(24f))
        }
        // Height 0 with weight 1 makes the ScrollView fill the space under the header and divider,
        // so only the notices scroll while the header stays fixed.
        root.addView(ScrollView(a).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Insets go on the root here, whereas the About page pads its ScrollView.
        dlg.setContentView(root); T.insetPad(root)
        dlg.window?.also { T.edge(it) }?.setWindowAnimations(R.style.MotionScreen)
        dlg.show()
    }
}
