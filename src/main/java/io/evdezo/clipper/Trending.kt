/*
 * Builds and runs a live-stream discovery screen. A background thread fetches a JSON feed, parse
 * turns it into Item records, and render rebuilds the card list from those items, filtered by the
 * platform, game and language state. Filter taps change that state and go through filtered, which
 * refreshes the game chips through games and then calls render. Thumbnails load on a shared
 * three-thread pool backed by a memory LRU and a file cache, and renderGen lets queued loads from
 * an older list skip their work. A card tap passes the stream URL to onPick, and a chosen moment
 * passes the URL, the live flag and a start offset to onMoment.
 */
package io.evdezo.clipper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import io.evdezo.clipper.ui.Haptic
import io.evdezo.clipper.ui.Motion
import io.evdezo.clipper.ui.Ph
import io.evdezo.clipper.ui.T
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/**
 * Discovery feed: what's live right now on YouTube + Twitch, so a creator can
 * tap straight into clipping it. Every card says which platform it came from,
 * and long-press opens the stream in the official app.
 */
class Trending(
    private val activity: Activity,
    private val onPick: (String) -> Unit,
    private val onMoment: (String, Boolean, Int) -> Unit =
        { url, _, _ -> onPick(url) },
) {
    // One stream from the feed. parse fills every field, using empty strings, zero counts and
    // live=true where the JSON lacks a key, and startedAt 0 when the start time can't be parsed.
    data class Item(
        val platform: String, // youtube | twitch
        val url: String,
        val title: String,
        val channel: String,
        val game: String,
        val gameKey: String,
        val lang: String,
        val viewers: Long,
        val thumb: String,
        val startedAt: Long = 0L,
        val live: Boolean = true,
        val moments: List<Moment> = emptyList(),
    ) {
        /**
         * Sum of all moment scores, so an item without moments has heat 0.0.
         */
        val heat: Double get() = moments.sumOf { it.score }
    }

    // A scored point in a stream. t is in seconds from stream start, and clipUrl is null unless
    // the feed gave an https link.
    data class Moment(
        val t: Int,
        val score: Double,
        val source: String,
        val label: String,
        val clipUrl: String?,
        val title: String,
    )

    // Posts work back to the main thread; load and fetchThumb use it to touch views after their
    // background work.
    private val ui = Handler(Looper.getMainLooper())
    // Density factor that px uses to turn dp values into whole pixels.
    private val dp = activity.resources.displayMetrics.density
    // Looks the font up by resource name, so a missing resource gives id 0 and a null font instead
    // of failing; any exception also falls back to null.
    private val font: Typeface? = try {
        val id = activity.resources.getIdentifier("space_grotesk", "font", activity.packageName)
        if (id != 0) activity.resources.getFont(id) else null
    } catch (e: Exception) { null }
    // Weight 700 and 500 variants of the custom font, or the platform defaults when the font could
    // not be found.
    private val bold = font?.let { Typeface.create(it, 700, false) } ?: Typeface.DEFAULT_BOLD
    private val body = font?.let { Typeface.create(it, 500, false) } ?: Typeface.DEFAULT

    // Last successfully parsed feed; a failed load leaves the previous list in place.
    private var items: List<Item> = emptyList()
    // Filter state: platform is all, youtube or twitch, and an empty game or lang means no filter
    // on that field.
    private var platform = "all"
    private var game = ""
    private var lang = ""

    // Root view handed to the host; it starts hidden and this class never changes its visibility.
    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(DARK)
        visibility = View.GONE
    }

    // Status line under the title; load sets it to loading, failure, sample-data or last-updated
    // text.
    private val status = TextView(activity).apply {
        textSize = 12f; setTextColor(MUTED); typeface = body
    }
    // Time of the last successful load. opened compares against it, and its initial 0 forces a
    // fetch on the first open.
    private var loadedAt = 0L
    // Thin indeterminate bar under the filters, shown only while a load is in flight; INVISIBLE
    // keeps its 3 px slot so the layout does not jump.
    private val loader = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        indeterminateTintList = android.content.res.ColorStateList.valueOf(MAIN)
        visibility = View.INVISIBLE
    }
    // Manual refresh. load dims it to half alpha while fetching and returns early on taps during
    // that time.
    private val refreshBtn = chip("↻", false) { load(manual = true) }.apply {
        contentDescription = "Refresh"
        textSize = 15f
        setPadding(px(14f), px(6f), px(14f), px(8f))
    }

    // Holds the cards or a single message box. render clears and refills it, and kickVisible
    // expects each card's thumbnail at child 0 of child 0.
    private val list = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(16f), px(4f), px(16f), px(28f))
    }
    // Scrolls the card list; pullToRefresh adds a touch listener to this same view.
    private val scroll = ScrollView(activity).apply {
        // Vertical scrolling can bring blank thumbnails into view
        setOnScrollChangeListener { _, _, sy, _, old ->
            if (sy != old) kickVisible()
        }
    }
    // Horizontal row of game chips, rebuilt by games and restyled by paintGames.
    private val gameRow = LinearLayout(activity).apply {
        setPadding(px(16f), 0, px(12f), 0)
    }
    // Keys of the chips now in gameRow, in order; games compares the new key list with it to
    // choose between rebuilding and restyling.
    private var gameKeys: List<String> = emptyList()

    // Bumped on every render so queued thumbnail loads from an older list are skipped
    @Volatile private var renderGen = 0
    // Taken from the feed's mock flag on a successful load; render shows a banner for it and tap
    // events report it.
    private var sample = false    // the server sent mock data
    // True when the last load produced no parsed result; used only to pick the empty-list message.
    private var failed = false
    // Guards against overlapping fetches; set in load and cleared in the block it posts back, and
    // volatile so reads see the latest value.
    @Volatile private var loading = false

    // Assigned in init once chip exists; langMenu rewrites its text and style after a language
    // pick.
    private val langChip: TextView

    // Builds the header, the filter block (platform tabs, language chip, game chips, loader) and
    // the scrolling list, in that vertical order.
    init {
        // Header: title + status on the left, refresh on the right
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(16f), px(4f), px(16f), px(6f))
        }
        val titles = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = "Live now"; textSize = 18f; setTextColor(INK); typeface = bold
            })
            addView(status)
        }
        // Zero width with weight 1 lets the titles take all the space left of the refresh button.
        header.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(refreshBtn)
        view.addView(header)

        val filters = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
        }
        val filterRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(16f), px(2f), px(16f), px(10f))
        }
        // Label and filter-key pairs; the index of each pair is also the indicator position passed
        // to seg.select.
        val platforms = listOf("All" to "all", "YouTube" to "youtube", "Twitch" to "twitch")
        val tabBar = LinearLayout(activity).apply {
            background = T.tabBar(activity)
            setPadding(px(4f), px(4f), px(4f), px(4f))
        }
        val tabs = ArrayList<TextView>()
        // lateinit because the tab click lambdas capture seg before Motion.Seg.wrap creates it; a
        // tab can only be clicked after the assignment below.
        lateinit var seg: Motion.Seg
        platforms.forEachIndexed { i, (label, key) ->
            val tab = T.tab(activity, label, key == platform) {
                // Tapping the current tab again does nothing, so there is no re-render and no
                // analytics event.
                if (platform == key) return@tab
                platform = key
                Haptic.click(view)
                // Restyles every tab so that only the tapped index looks selected.
                tabs.forEachIndexed { j, t -> T.tabText(t, j == i) }
                seg.select(i)
                filtered("platform", key)
            }
            tab.setPadding(0, px(8f), 0, px(8f))
            tabs.add(tab)
            tabBar.addView(tab, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // Initial index 0 matches the starting platform, all.
        val (segFrame, wrapped) = Motion.Seg.wrap(tabBar, T.segIndicator(activity), 0)
        seg = wrapped
        filterRow.addView(segFrame, LinearLayout.LayoutParams(0, -2, 1f))
        langChip = chip(langLabel(), false) { langMenu() }.apply {
            setPadding(px(12f), px(10f), px(12f), px(11f))
        }
        filterRow.addView(langChip, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
        filters.addView(filterRow)
        filters.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(gameRow)
        })
        filters.addView(loader, LinearLayout.LayoutParams(-1, px(3f)).apply { topMargin = px(8f) })
        view.addView(filters)
        // Runs while items is still empty, so the first chip row shows All games plus
        // fallbackGames.
        games()
        scroll.addView(list)
        pullToRefresh()
        view.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    // Views that kickVisible has already given a front-of-queue retry; weak keys let discarded
    // card views drop out without explicit removal.
    private val requeued = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())

    companion object {
        const val BASE = "https://discovery.example"
        private const val BG = 0xFF0E0F11.toInt()
        private const val CARD = 0xFF17191C.toInt()
        private const val DARK = 0xFF0E0F11.toInt()
        private const val HOT = 0xFFFF5A4A.toInt()
        private const val INK = 0xFFECEEE9.toInt()
        private const val LAV = 0xFF1E2125.toInt()
        private const val LINE = 0xFF26292D.toInt()
        private const val MAIN = 0xFFC6FF3D.toInt()
        private const val MUTED = 0xFF8A8F86.toInt()
        private const val PEACH = 0xFF2A2218.toInt()
        private const val PURPLE = 0xFF9146FF.toInt()

        // In-memory LRU of decoded thumbnails, capped at 12 MB
        private val mem = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
            // Entries are weighed by bitmap byte size, so the 12 MB cap limits pixel memory rather
            // than entry count; it lives in the companion and is shared by all instances.
            override fun sizeOf(k: String, v: Bitmap) = v.byteCount
        }
        // Three worker threads shared by every instance; the cast exposes the executor's queue so
        // loadThumb can reorder pending tasks.
        private val pool = Executors.newFixedThreadPool(3) as ThreadPoolExecutor
        // Chips shown when no item in the current view carries a gameKey.
        private val fallbackGames = listOf("gta" to "GTA", "bgmi" to "BGMI", "valorant" to "Valorant",
            "freefire" to "Free Fire", "minecraft" to "Minecraft")
        // Language menu entries; the empty key means no language filter and is also the initial
        // value of lang.
        private val langs = listOf("" to "All languages", "hi" to "Hindi", "en" to "English")
    }

    // Turns a moment into the start offset passed to onMoment. For a live stream started 3600 s
    // ago with a moment at t=3000, it gives 3600 - 3000 + 10 = 610 seconds back; for a past stream
    // with t=5, it gives 5 - 10, clamped to 0.
    private fun prefill(item: Item, m: Moment) {
        // A live item with startedAt 0, meaning its start time could not be parsed, is treated as
        // not live here.
        val isLive = item.live && item.startedAt > 0
        val t = if (isLive) {
            // How long ago it happened: elapsed-since-stream-start minus the
            // stream-time moment
            val elapsed = (System.currentTimeMillis() - item.startedAt) / 1000
            (elapsed - m.t + 10).toInt()          // 10 = lead-in
        } else (m.t - 10).coerceAtLeast(0)
        // The score is sent formatted with two decimals.
        Analytics.event("hot_moment_clip", mapOf(
            "platform" to item.platform,
            "source" to m.source,
            "live" to isLive,
            "score" to "%.2f".format(m.score),
        ))
        onMoment(item.url, isLive, t)
    }

    // Truncates toward zero, so 2.5 dp at density 2.75 gives 6 px.
    private fun px(v: Float) = (v * dp).toInt()

    // Called by the host when the screen is shown; it reloads only when no fetch is running and
    // the last successful load is more than a minute old.
    fun opened() {
        Analytics.event("trending_open")
        if (!loading && System.currentTimeMillis() - loadedAt > 60_000) load(manual = false)
    }

    // Starts one background fetch. The UI switches to its loading look first, and the thread posts
    // one block back that clears loading, stores the result or marks failure, sets the status
    // text, and rebuilds chips and cards.
    private fun load(manual: Boolean) {
        if (loading) return
        loading = true
        refreshBtn.alpha = 0.5f
        status.text = "Loading…"
        loader.visibility = View.VISIBLE
        // With nothing shown yet, renders now so the empty list shows the Finding live streams
        // message while the fetch runs.
        if (items.isEmpty()) render()
        if (manual) Analytics.event("trending_refresh")
        Thread {
            var fetched: List<Item>? = null
            var mock = false; var updated = 0L
            try {
                // Always asks for every platform; platform filtering happens locally in render and
                // games.
                val conn = (URL("$BASE/trending?platform=all&limit=100").openConnection()
                        as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                    setRequestProperty("User-Agent", "ClutchCut-Android")
                }
                // Any non-200 response leaves fetched null, which the UI treats the same as a
                // network failure. A failed read still disconnects.
                try {
                    if (conn.responseCode == 200) {
                        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        fetched = parse(json)
                        mock = json.optBoolean("mock")
                        updated = json.optLong("updated")
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) { }
            // Copies the results into vals so the posted block reads fixed values rather than the
            // thread's vars.
            val parsed = fetched
            val isMock = mock
            val updatedAt = updated

            ui.post {
                loading = false
                refreshBtn.alpha = 1f
                loader.visibility = View.INVISIBLE
                // On failure the old items stay, so a refresh that fails still shows the previous
                // cards with the error status.
                if (parsed != null) {
                    items = parsed; sample = isMock; failed = false
                    loadedAt = System.currentTimeMillis()
                } else { failed = true }

                status.text = when {
                    parsed == null -> "Couldn't reach the server"
                    sample -> "Sample data · server not live yet"
                    // Relative time with minute resolution, such as Updated 5 minutes ago; updated
                    // is read as epoch milliseconds.
                    updatedAt > 0 -> "Updated " + android.text.format.DateUtils
                        .getRelativeTimeSpanString(updatedAt, System.currentTimeMillis(), 60_000)
                    else -> ""
                }
                // games runs before render so the chip row matches the new items; render also
                // bumps the thumbnail generation.
                games(); render()
            }
        }.start()
    }

    // Builds Items from the items array, skipping non-object entries and any whose url is not
    // https. A missing array gives an empty list, which load treats as a successful but empty
    // result.
    private fun parse(j: JSONObject): List<Item> {
        val arr = j.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url")
            // https only — we feed this straight into intents
            if (!url.startsWith("https://")) continue
            val momArr = o.optJSONArray("moments")
            // Moments keep their feed order here; momentsSheet sorts them by score.
            val momList = if (momArr != null) buildList<Moment> {
                for (k in 0 until momArr.length()) {
                    val m = momArr.optJSONObject(k) ?: continue
                    val cu = m.optString("clipUrl")
                    // A missing score defaults to 0.0 and a missing source to clips, so such
                    // moments still get a Watch clip button when they carry an https clipUrl.
                    add(Moment(
                        t = m.optInt("t"),
                        score = m.optDouble("score", 0.0),
                        source = m.optString("source", "clips"),
                        label = m.optString("label"),
                        // https-only, same as urls — these get opened too
                        clipUrl = cu.takeIf { it.startsWith("https://") },
                        title = m.optString("title"),
                    ))
                }
            } else emptyList()
            // Expects an ISO-8601 instant; a missing or malformed value gives 0, which the moment
            // code reads as no known start time.
            val started = try {
                java.time.Instant.parse(o.optString("startedAt")).toEpochMilli()
            } catch (e: Exception) { 0L }
            out.add(Item(
                platform = o.optString("platform"), url = url,
                title = o.optString("title"), channel = o.optString("channel"),
                game = o.optString("game"), gameKey = o.optString("gameKey"),
                lang = o.optString("lang"), viewers = o.optLong("viewers"),
                thumb = o.optString("thumb"), startedAt = started,
                live = o.optBoolean("live", true),
                moments = momList,
            ))
        }
        return out
    }

    // Rebuilds the list from scratch. Bumping renderGen first makes every thumbnail task queued by
    // the previous render return early in fetchThumb.
    private fun render() {
        renderGen++
        list.removeAllViews()
        // An empty feed shows a state message (loading, failed, or nobody live), with a retry chip
        // unless a load is already running.
        if (items.isEmpty()) {
            list.addView(message(
                when { loading -> "Finding live streams…"
                    failed -> "Trending is offline right now"
                    else -> "Nobody big is live right now" },
                when { loading -> ""
                    failed -> "Check your internet, or paste a link on the Create tab."
                    else -> "Pull down to refresh in a few minutes." },
                showRetry = !loading))
            return
        }
        // The banner is added before filtering, so it stays visible even when the filters match
        // nothing.
        if (sample) list.addView(TextView(activity).apply {
            text = "SAMPLE DATA — made-up streams for testing. Real ones appear once the discovery server is live."
            textSize = 12f; setTextColor(INK); typeface = bold
            setBackground(box(LAV, 0f))
            setPadding(px(12f), px(8f), px(12f), px(8f))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(10f) }
        })
        // All three filters must pass. For example, platform twitch with an empty game and lang hi
        // keeps only Twitch items whose lang is hi.
        val shown = items.filter {
            (platform == "all" || it.platform == platform) &&
            (game.isEmpty() || it.gameKey == game) &&
            (lang.isEmpty() || it.lang == lang)
        }
        if (shown.isEmpty()) {
            list.addView(message("No live streams match these filters", "Try another game or language.", showRetry = false))
            return
        }
        // position is the index within the filtered list and is reported as rank on tap.
        shown.forEachIndexed { i, item -> list.addView(card(item, i)) }
        Motion.stagger(list)
        // Posted so the cards are laid out before visibility is checked; right after addView they
        // have no size yet.
        scroll.post { kickVisible() }
    }

    /**
     * Binds thumbnails of on-screen cards that are still blank: from the memory
     * cache if present, otherwise by queueing one front-of-line retry per view.
     */
    private fun kickVisible() {
        // One Rect, reused for every visibility test in the loop.
        val r = Rect()
        for (c in 0 until list.childCount) {
            // Walks from the card to its first child (the stack) to the stack's first child;
            // message boxes and the sample banner fail these casts and are skipped.
            val thumb = ((list.getChildAt(c) as? ViewGroup)?.getChildAt(0) as? ViewGroup)
                ?.getChildAt(0) as? ImageView ?: continue
            if (thumb.drawable != null) continue
            // loadThumb sets the tag only for https URLs, so cards whose thumbnail URL was
            // rejected are skipped.
            val url = thumb.tag as? String ?: continue
            // getLocalVisibleRect is false when no part of the view is on screen.
            if (!thumb.getLocalVisibleRect(r)) continue
            val cached = mem.get(url)
            // requeued.add returns false for a view already retried, so each blank view gets at
            // most one front-of-queue retry while it exists.
            if (cached != null) thumb.setImageBitmap(cached)
            else if (requeued.add(thumb)) loadThumb(url, thumb, front = true)
        }
    }

    // Centered title, optional subtitle and optional retry chip in one card-styled box; an empty
    // sub leaves out the subtitle view.
    private fun message(title: String, sub: String, showRetry: Boolean) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(px(20f), px(28f), px(20f), px(24f))
        background = box(CARD)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(18f) }
        addView(TextView(activity).apply {
            text = title; textSize = 17f; setTextColor(INK); typeface = bold; gravity = Gravity.CENTER
        })
        if (sub.isNotEmpty()) addView(TextView(activity).apply {
            text = sub; textSize = 13f; setTextColor(MUTED); typeface = body; gravity = Gravity.CENTER
            setPadding(0, px(6f), 0, 0)
        })
        if (showRetry) addView(chip("Try again", true) { load(manual = true) },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(14f) })
    }

    // Builds one clickable card. Its first child must stay the thumbnail stack, and the stack's
    // first child must stay the ImageView, because kickVisible finds thumbnails by those
    // positions.
    private fun card(item: Item, position: Int) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = box(CARD)
        setPadding(px(2.5f), px(2.5f), px(6.5f), px(12f))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(12f) }
        // Without this the thumbnail stack is one unlabelled group to a screen
        // reader. Announce the whole card as one clear item instead.
        contentDescription = "${item.title}, ${item.channel}, ${fmt(item.viewers)} watching"

        val stack = FrameLayout(activity)
        val thumb = object : ImageView(activity) {
            // 16:9 frame sized from the card's width
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Height ignores the height spec; a width of 1080 px gives 1080 * 9 / 16 = 607 px.
                val w = View.MeasureSpec.getSize(widthMeasureSpec)
                setMeasuredDimension(w, w * 9 / 16)
            }
        }.apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(PEACH)
        }
        stack.addView(thumb, FrameLayout.LayoutParams(-1, -2))
        stack.addView(this@Trending.tag("● LIVE", HOT, 0xFFFFFFFF.toInt()),
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                setMargins(px(10f), px(10f), 0, 0)
            })
        val isYt = item.platform == "youtube"
        // YouTube gets the logo glyph on red; every other platform is labelled Twitch on purple.
        stack.addView(this@Trending.tag(
            if (isYt) Ph.g(activity, "▶ YouTube", "▶" to R.drawable.ph_youtube_logo_bold) else "Twitch",
            if (isYt) 0xFFFF0033.toInt() else PURPLE, 0xFFFFFFFF.toInt()),
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                setMargins(0, px(10f), px(10f), 0)
            })
        // A stream with moments gets a chip that opens its moments sheet.
        if (item.moments.isNotEmpty()) stack.addView(this@Trending.tag(
            Ph.g(activity, "🔥 ${item.moments.size} hot moments"), HOT, 0xFFFFFFFF.toInt()).apply {
                setOnClickListener { momentsOpened(item, item.moments.size) }
            }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(px(10f), 0, 0, px(10f))
            })
        addView(stack, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(2.5f) })

        // Called after the ImageView is in the stack; it sets thumb.tag, which kickVisible reads
        // later.
        loadThumb(item.thumb, thumb)

        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(10f), px(10f), px(6f), 0)
            addView(TextView(activity).apply {
                text = item.title; textSize = 15f; setTextColor(INK); typeface = bold
                maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            })
            // Channel · game · language, skipping blank parts
            addView(TextView(activity).apply {
                // langName turns an empty lang into an empty string, so the filter drops it along
                // with a blank channel or game.
                text = listOf(item.channel, item.game, langName(item.lang))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                textSize = 13f; setTextColor(MUTED); typeface = body
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(0, px(3f), 0, px(6f))
            })
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    text = "${fmt(item.viewers)} watching"
                    textSize = 13f; setTextColor(MUTED); typeface = body; maxLines = 1
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(activity).apply {
                    text = Ph.g(activity, "Clip it →", Ph.ARROW)
                    textSize = 13f
                    setTextColor(DARK); typeface = bold
                    background = box(MAIN, 0f)
                    setPadding(px(12f), px(6f), px(12f), px(6f))
                })
            })
        })
        press(this)

        // The whole card is the button: tapping hands the stream to the clipper.
        setOnClickListener {
            // rank is the card's index in the filtered list, and sample tells whether the data
            // came from the mock feed.
            Analytics.event("trending_tap", mapOf(
                "platform" to item.platform, "game" to item.gameKey,
                "lang" to item.lang, "rank" to position, "sample" to sample))
            onPick(item.url)
        }
        // Long-press opens the stream in its official app.
        setOnLongClickListener {
            Analytics.event("trending_long_press", mapOf(
                "platform" to item.platform, "game" to item.gameKey))
            // Returns true so the long press is consumed and no click follows.
            openApp(item); true
        }
    }

    // Logs the opening with the count n given by the caller, then shows the sheet.
    private fun momentsOpened(item: Item, n: Int) {
        Analytics.event("hot_moments_open", mapOf(
            "platform" to item.platform, "n" to n))
        momentsSheet(item)
    }

    /** What happened at each point of the stream, with a clip button per
        moment. Shown as a bottom sheet. */
    private fun momentsSheet(item: Item) {
        // A plain Dialog, made to look like a bottom sheet by the window settings further down.
        val dlg = android.app.Dialog(activity)
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(18f), px(10f), px(18f), px(22f))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(CARD)
                // Eight radius values in x,y pairs for top-left, top-right, bottom-right and
                // bottom-left; only the first four are 22 dp, so only the top corners are rounded.
                cornerRadii = FloatArray(8) { if (it < 4) 22 * dp else 0f }
                setStroke(px(1f), LINE)
            }
        }
        // A 40 by 4 dp grab handle centered at the top.
        sheet.addView(View(activity).apply {
            background = android.graphics.drawable.GradientDrawable()
                .apply { setColor(LINE); cornerRadius = 99f }
        }, LinearLayout.LayoutParams(px(40f), px(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = px(12f)
        })

        sheet.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(activity).apply {
                    text = Ph.g(activity, "🔥 Hot moments")
                    textSize = 20f; setTextColor(INK); typeface = bold
                })
                addView(TextView(activity).apply {
                    text = "${item.channel} · where viewers made Twitch clips"
                    textSize = 12.5f; setTextColor(MUTED); typeface = body
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(chip("Done", false) { dlg.dismiss() })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(8f) })

        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val mono = T.monoBold(activity); val monoR = T.mono(activity)

        // Live streams with a known start time show how long ago each moment was
        val isLive = item.live && item.startedAt > 0
        // Highest score first. Each row shows the time into the stream, an optional time-ago, the
        // label, a quoted title, a heat bar and the action buttons.
        for (m in item.moments.sortedByDescending { it.score }) {
            rows.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(14f), px(12f), px(14f), px(12f))
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(DARK); cornerRadius = 14 * dp
                    setStroke(px(1f), LINE)
                }

                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(activity).apply {
                        text = hms(m.t)
                        textSize = 17f; setTextColor(MAIN); typeface = mono
                    }, LinearLayout.LayoutParams(-2, -2))
                    addView(TextView(activity).apply {
                        text = " into stream"
                        textSize = 12f; setTextColor(MUTED); typeface = body
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    if (isLive) addView(TextView(activity).apply {
                        // Seconds since stream start minus the moment time: prefill's value
                        // without the 10 s lead-in.
                        text = "≈ ${agoText(((System.currentTimeMillis() - item.startedAt) / 1000 - m.t).toInt())}"
                        textSize = 12f; setTextColor(MUTED); typeface = monoR
                    })
                })
                addView(TextView(activity).apply {
                    text = m.label
                    textSize = 14f; setTextColor(INK); typeface = bold
                    setPadding(0, px(4f), 0, 0)
                })
                if (m.title.isNotBlank()) addView(TextView(activity).apply {
                    text = "“${m.title}”"
                    textSize = 12.5f; setTextColor(MUTED); typeface = body
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                })

                // Heat bar: starts empty and animates to the moment's score
                // a beat after the sheet opens.
                val track = FrameLayout(activity).apply {
                    background = android.graphics.drawable.GradientDrawable()
                        .apply { setColor(LAV); cornerRadius = 99f }
                }
                val bar = View(activity).apply {
                    background = android.graphics.drawable.GradientDrawable()
                        .apply { setColor(HOT); cornerRadius = 99f }
                    pivotX = 0f
                    scaleX = 0f
                }
                track.addView(bar, FrameLayout.LayoutParams(-1, -1))
                addView(track, LinearLayout.LayoutParams(-1, px(5f)).apply {
                    topMargin = px(9f); bottomMargin = px(10f)
                })
                // Posted so the animation starts after the row is attached. A score of 0 still
                // shows a 4% sliver, and anything above 1 fills the track.
                bar.post {
                    bar.animate()
                        .scaleX(m.score.toFloat().coerceIn(0.04f, 1f))
                        .setDuration(420).setStartDelay(120).start()
                }

                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // Moments sourced from Twitch clips can be watched first
                    if (m.source == "clips" && m.clipUrl != null) addView(TextView(activity).apply {
                        text = Ph.g(activity, "▶ Watch clip")
                        textSize = 13f; setTextColor(INK); typeface = bold
                        setPadding(px(2f), px(8f), px(12f), px(8f))
                        press(this)
                        setOnClickListener {
                            Analytics.event("hot_moment_watch", mapOf("platform" to item.platform))
                            // If no app can open the link, the URL is shown in a toast instead.
                            try { activity.startActivity(android.content.Intent(
                                android.content.Intent.ACTION_VIEW, Uri.parse(m.clipUrl))) }
                            catch (e: Exception) { Toast.makeText(activity, m.clipUrl, Toast.LENGTH_LONG).show() }
                        }
                    })
                    // A spacer with weight 1 pushes Clip this to the right edge whether or not
                    // Watch clip is present.
                    addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                    addView(TextView(activity).apply {
                        text = Ph.g(activity, "Clip this →", Ph.ARROW)
                        textSize = 13f
                        setTextColor(DARK); typeface = bold
                        background = box(MAIN, 0f)
                        setPadding(px(14f), px(8f), px(14f), px(8f))
                        contentDescription = "Clip the moment at ${hms(m.t)}"
                        press(this)
                        setOnClickListener {
                            // Dismisses before prefill, so the sheet is gone by the time onMoment
                            // runs.
                            dlg.dismiss()
                            prefill(item, m)
                        }
                    })
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        }
        sheet.addView(rows)
        // The footer wording uses the same isLive test as prefill, so it describes the offset that
        // Clip this will actually fill in.
        sheet.addView(TextView(activity).apply {
            text = if (isLive)
                "Clip this fills in how long ago it happened, with 10 s of lead-in."
            else
                "Clip this fills in the stream time, with 10 s of lead-in."
            textSize = 11.5f; setTextColor(MUTED); typeface = body
            setPadding(px(2f), px(12f), 0, 0)
        })

        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        // Wrapped in a ScrollView so a long moment list can scroll inside the height cap.
        dlg.setContentView(android.widget.ScrollView(activity).apply { addView(sheet) })
        dlg.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Bottom gravity, full width and a transparent window background let the sheet's own
            // drawable, with its rounded top, define the shape.
            setGravity(Gravity.BOTTOM)
            setLayout(-1, -2)
            setDimAmount(0.55f)
            setWindowAnimations(R.style.MotionSheet)
        }
        dlg.show()
        // Called after show so the rows are attached when the stagger runs.
        Motion.stagger(rows)
        // Once laid out, cap the sheet at 75% of the screen height
        dlg.window?.decorView?.let { decor ->
            decor.post {
                // On a 2400 px tall screen the cap is 1800 px; shorter sheets keep their
                // wrap-content height.
                val cap = (activity.resources.displayMetrics.heightPixels * 0.75f).toInt()
                if (decor.height > cap)
                    dlg.window?.setLayout(-1, cap)
            }
        }
    }

    // Formats seconds as m:ss, or as h:mm:ss from one hour up: 125 gives 2:05 and 3725 gives
    // 1:02:05.
    private fun hms(s: Int): String = if (s >= 3600)
        "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)

    // Coarse age text: 60 gives just now, 600 gives 10 min ago, and 3900 gives 1 h 5 min ago.
    private fun agoText(sec: Int): String = when {
        sec < 90 -> "just now"
        sec < 3600 -> "${sec / 60} min ago"
        else -> {
            val h = sec / 3600; val m = (sec % 3600) / 60
            "${h} h ${m} min ago"
        }
    }

    // Tries the platform's official app by package name first; any platform other than youtube
    // uses the Twitch package.
    private fun openApp(item: Item) {
        val uri = Uri.parse(item.url)
        val pkg = if (item.platform == "youtube") "com.google.android.youtube"
                  else "tv.twitch.android.app"
        // A missing app throws into the catch, which retries without a package and, if that also
        // fails, shows the URL in a toast.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)) }
        catch (e: Exception) {
            // Official app isn't installed — fall back to any handler
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            catch (e2: Exception) { Toast.makeText(activity, item.url, Toast.LENGTH_LONG).show() }
        }
    }

    // Shared follow-up to every filter change: refreshes the chips when needed, rebuilds the
    // cards, jumps to the top, and logs the change, reporting an empty value as none.
    private fun filtered(what: String, value: String) {
        if (what != "game") games()   // game chips stay put so they can be unselected
        render()
        scroll.scrollTo(0, 0)
        Analytics.event("trending_filter", mapOf(
            "what" to what, "value" to value.ifEmpty { "none" }))
    }

    // ---- chips ----

    private fun games() {
        // Game chips come from the live streams matching the current platform
        // and language
        val inPlatform = items.filter {
            (platform == "all" || it.platform == platform) &&
            (lang.isEmpty() || it.lang == lang) && it.gameKey.isNotBlank()
        }
        // Top 8 game keys by stream count among the items that pass the platform and language
        // filters. Each key is labelled with its most common game name, or with the key itself if
        // that name is blank; if there are none, fallbackGames are used.
        val top = inPlatform.groupBy { it.gameKey }
            .entries.sortedByDescending { it.value.size }.take(8)
            // Label each key with its most common game name
            .map { (key, group) -> key to (group.groupingBy { it.game }
                .eachCount().maxByOrNull { it.value }?.key?.takeIf { it.isNotBlank() } ?: key) }
            .ifEmpty { fallbackGames }
        // Can't tap away a filter the chip bar isn't showing
        val withSelected = if (game.isNotEmpty() && top.none { it.first == game })
            top + (game to (items.firstOrNull { it.gameKey == game }?.game?.takeIf { it.isNotBlank() } ?: game))
        else top
        // The All games chip, with the empty key, always comes first.
        val fresh = listOf("" to "All games") + withSelected
        // Unchanged key set → just restyle in place
        val keys = fresh.map { it.first }
        // The same keys in the same order mean the existing chips are still valid, so only their
        // colours are updated.
        if (keys == gameKeys) { paintGames(); return }
        gameKeys = keys
        gameRow.removeAllViews()
        fresh.forEach { (k, l) ->
            gameRow.addView(chip(l, k == game) {
                if (game == k) return@chip   // already on — nothing to do
                game = k
                Haptic.click(gameRow)
                // paintGames animates the colours, and filtered skips games for a game change, so
                // the row is not rebuilt under the finger.
                paintGames(); filtered("game", k)
            }.apply { tag = k }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(8f) })
        }
    }

    // Each chip's tag holds its game key, so the chip whose tag equals game is drawn as selected.
    private fun paintGames() {
        for (i in 0 until gameRow.childCount) {
            val c = gameRow.getChildAt(i) as TextView
            style(c, c.tag == game, animate = true)
        }
    }

    private fun langLabel(): CharSequence {
        // lang is only ever set from the keys in langs, so first always finds a match.
        val name = if (lang.isEmpty()) "Language" else langs.first { it.first == lang }.second
        return Ph.g(activity, "$name  ▾")
    }

    // Shows a focusable popup of the languages with the current one highlighted and ticked;
    // picking a different one updates the chip and reapplies the filters.
    private fun langMenu() {
        Haptic.click(langChip)
        val menu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(CARD); cornerRadius = 14 * dp; setStroke(px(1f), LINE)
            }
            setPadding(px(6f), px(6f), px(6f), px(6f))
            // Lift the menu above the page
            elevation = 12 * dp
        }
        val shadow = 12 * dp
        // Focusable true lets a tap outside the popup, or back, dismiss it.
        val pop = PopupWindow(menu, px(190f), -2, true).apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = shadow
        }
        langs.forEach { (k, label) ->
            menu.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(12f), px(11f), px(12f), px(11f))
                val sel = k == lang
                background = if (sel) android.graphics.drawable.GradientDrawable().apply {
                    setColor(LAV); cornerRadius = 10 * dp } else null
                addView(TextView(activity).apply {
                    text = label; textSize = 14f
                    setTextColor(if (sel) MAIN else INK); typeface = bold
                }, LinearLayout.LayoutParams(0, -2, 1f))
                if (sel) addView(TextView(activity).apply {
                    text = Ph.g(activity, "✓"); textSize = 14f
                    setTextColor(MAIN); typeface = bold
                })
                setOnClickListener { pop.dismiss()
                    if (lang != k) { lang = k; langChip.text = langLabel(); style(langChip, lang.isNotEmpty(), animate = true)
                        filtered("lang", k) } }
                press(this)
            })
        }
        // An x offset of the chip width minus 190 dp lines up the popup's right edge with the
        // chip's right edge, 6 dp below it.
        pop.showAsDropDown(langChip, langChip.width - px(190f), px(6f))
    }

    // Pill-shaped toggle chip. on sets the initial selected colours without animation, and the
    // click lambda does the rest.
    private fun chip(t: CharSequence, on: Boolean, click: () -> Unit) =
        TextView(activity).apply {
            text = Ph.g(activity, t)
            textSize = 13f; gravity = Gravity.CENTER
            setPadding(px(12f), px(7f), px(14f), px(9f))
            setOnClickListener { click() }
            style(this, on)
            press(this)
        }

    /** animate = true only for a live selection change — the initial build and
        re-renders paint the terminal colour in one frame. */
    private fun style(v: TextView, on: Boolean, animate: Boolean = false) {
        // Reads the current state from the view itself: a selected chip has a background and DARK
        // text, so an unstyled view counts as off.
        val wasOn = v.background != null && v.currentTextColor == DARK
        // box with shadowDp 0 gives a 10 dp corner, which is then overwritten with 999 to make a
        // pill; a MAIN fill gets no stroke.
        val bg = box(if (on) MAIN else CARD, 0f) as android.graphics.drawable.GradientDrawable
        bg.cornerRadius = 999f   // pill
        if (!animate) {
            v.background = bg
            v.setTextColor(if (on) DARK else INK)
        } else if (wasOn != on) {
            Motion.background(v, bg)
            Motion.textColor(v, if (on) DARK else INK)
            // Only the newly selected chip pops
            if (on) Motion.pop(v)
        }
        v.typeface = bold
    }

    // Small rounded label used for the LIVE badge and the platform badge on thumbnails.
    private fun tag(t: CharSequence, bg: Int, fg: Int) = TextView(activity).apply {
        text = t; textSize = 11f; setTextColor(fg); typeface = bold; letterSpacing = 0.04f
        background = android.graphics.drawable.GradientDrawable().apply {
            setColor(bg); cornerRadius = 5 * dp
        }
        setPadding(px(8f), px(3f), px(8f), px(3f))
    }

    // Rounded background: 14 dp corners for the default shadowDp, 10 dp when shadowDp is 0, and a
    // 1 px LINE border for every colour except MAIN; shadowDp only chooses the radius.
    private fun box(color: Int, shadowDp: Float = 4f): Drawable = android.graphics.drawable.GradientDrawable().apply {
        setColor(color); cornerRadius = if (shadowDp > 0f) 14 * dp else 10 * dp
        if (color != MAIN) setStroke(px(1f), LINE)
    }

    // Text views get 0.96 and other views 0.97 as the pressable factor.
    private fun press(v: View) = Motion.pressable(v, if (v is TextView) 0.96f else 0.97f)

    @Suppress("ClickableViewAccessibility")   // a11y button carries the action
    private fun pullToRefresh() {
        // Raw Y of a touch that began at the top of the list, or -1 when the touch began scrolled
        // down or a refresh has already fired.
        var down = -1f
        scroll.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = if (scroll.scrollY == 0) e.rawY else -1f
                // Fires once per gesture when the finger has moved more than 110 dp down while the
                // list is still at the top; load itself returns early if a fetch is running.
                MotionEvent.ACTION_MOVE -> if (down >= 0 && scroll.scrollY == 0 &&
                    e.rawY - down > px(110f)) { down = -1f; load(manual = true) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> down = -1f
            }
            // Returns false so the ScrollView still handles every event.
            false
        }
    }

    // Viewer count text: 1_250_000 gives 1.3M, 12_000 gives 12K after the .0K trim, 12_340 gives
    // 12.3K, 1500 gives 1.5K and 999 stays 999. The trim applies only from 10_000 up, so 2000
    // shows 2.0K.
    private fun fmt(n: Long): String = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 10_000 -> "%.1fK".format(n / 1000.0).replace(".0K", "K")
        n >= 1000 -> "%.1fK".format(n / 1000.0)
        else -> n.toString()
    }

    // Known codes get a name and others are uppercased, so ta gives Tamil, xx gives XX, and an
    // empty code stays empty.
    private fun langName(l: String) = mapOf(
        "hi" to "Hindi", "en" to "English", "ta" to "Tamil", "te" to "Telugu",
        "bn" to "Bengali", "mr" to "Marathi",
    )[l] ?: l.uppercase()

    // ---- thumbnails (fixed pool, disk-cached) ----

    private fun loadThumb(u: String, iv: ImageView, front: Boolean = false) {
        // Non-https URLs are never loaded and leave the view's tag unchanged.
        if (!u.startsWith("https://")) return
        // Tagging before any early return lets a later result check that it still belongs to this
        // view, and lets kickVisible retry it.
        iv.tag = u
        mem[u]?.let { iv.setImageBitmap(it); return }
        // Captures the current generation; fetchThumb drops the task if render has run since.
        val gen = renderGen
        val task = Runnable { fetchThumb(gen, u, iv) }
        // front=true puts visible cards ahead of the queued prefetches
        if (front) { pool.queue.let { q -> val keep = ArrayList<Runnable>(); q.drainTo(keep)
            pool.execute(task); keep.forEach { pool.execute(it) } } } else pool.execute(task)
    }

    private fun fetchThumb(gen: Int, u: String, iv: ImageView) {
        // List re-rendered while queued — don't spend a decode on it.
        if (gen != renderGen) return
        // An error anywhere in disk, network or decode gives a null bitmap, and nothing is posted.
        val bmp = try {
            val dir = java.io.File(activity.cacheDir, "thumbs").apply { mkdirs() }
            // The file name is the URL's hash in hex plus the URL's length.
            val f = java.io.File(dir, "${u.hashCode().toString(16)}_${u.length}")
            // A file younger than 15 minutes is reused without a request.
            if (f.exists() && System.currentTimeMillis() - f.lastModified() <= 15 * 60_000)
                { /* fresh — use it */ }
            else {
                val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                    setRequestProperty("User-Agent", "ClutchCut-Android")
                }
                // A non-200 response writes nothing, so an older cached file, if there is one, is
                // decoded below.
                if (conn.responseCode == 200) {
                    // Downloads into a .tmp file and then renames it, so a partly written download
                    // never sits under the final name.
                    val tmp = java.io.File(dir, f.name + ".tmp")
                    conn.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                    tmp.renameTo(f)
                }
                conn.disconnect()
            }
            // Decode downsampled, keeping the width at or above 480 px
            if (f.exists()) {
                // This first pass reads only the dimensions.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, opts)
                var sample = 1
                // Largest power-of-two sample that keeps the width at 480 px or more: 1920 px
                // gives 4 (480 px) and 1280 px gives 2 (640 px). A failed bounds read leaves
                // outWidth negative and the sample at 1.
                while (opts.outWidth / (sample * 2) >= 480) sample *= 2
                BitmapFactory.decodeFile(f.path,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            } else null
        } catch (e: Exception) { null }

        if (bmp != null) {
            // Cached even if the view has moved on, so a later card with the same URL reuses the
            // bitmap.
            mem.put(u, bmp)
            ui.post {
                // The tag check drops the bitmap if the view now holds another URL; kickVisible
                // then fills other blank visible cards from the cache.
                if (iv.tag == u) iv.setImageBitmap(bmp)
                kickVisible()
            }
        }
    }
}
