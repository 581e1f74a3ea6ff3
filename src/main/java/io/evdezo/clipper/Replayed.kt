package io.evdezo.clipper

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException

/** Most-replayed detection: YouTube's heatmap via yt-dlp, peak picking locally. */
object Replayed {
  const val MIN_GAP = 60.0   // peaks within a minute are the same moment
  const val MIN_VALUE = 0.6  // filter out the flat floor, keep real spikes
  const val MAX = 5
  const val INTRO = 30.0     // start of the video ignored on longer videos

  /** Peak moments from a raw heatmap, strongest first, at most [max] of them. */
  fun peaks(heat: JSONArray?, max: Int = MAX): List<HotMoment> {
    if (heat == null || heat.length() < 3) return emptyList()
    val n = heat.length()
    val start = DoubleArray(n); val end = DoubleArray(n); val value = DoubleArray(n)
    for (i in 0 until n) heat.optJSONObject(i)?.let {
      start[i] = it.optDouble("start_time", 0.0)
      end[i] = it.optDouble("end_time", start[i])
      value[i] = it.optDouble("value", 0.0)
    }
    // Skip the intro only on videos longer than two minutes.
    val floor = if (end[n - 1] > INTRO * 4) INTRO else 0.0
    val peakIdx = (0 until n).filter { i ->
      value[i] >= MIN_VALUE && start[i] >= floor
        && (i == 0 || value[i] >= value[i - 1]) && (i == n - 1 || value[i] >= value[i + 1])
    }.sortedByDescending { value[it] }

    val kept = mutableListOf<Int>()
    for (i in peakIdx) {
      val mid = (start[i] + end[i]) / 2
      if (kept.none { abs((start[it] + end[it]) / 2 - mid) < MIN_GAP }) kept.add(i)
      if (kept.size >= max) break
    }
    return kept.mapIndexed { rank, i ->
      val s = start[i]; val ePos = end[i]
      HotMoment(
        (s + ePos) / 2, value[i], "replayed",
        "Most replayed #${rank + 1}" +
          (if (ePos - s >= 90) " · somewhere in this ${Math.round((ePos - s) / 60)}-min part" else "")
      )
    }
  }

  /** Raw heatmap via yt-dlp, or null when there is none. Watchdogged with a tag + done flag
   * so a hung request gets killed after 45 s. Blocking — call from a background thread. */
  @Throws(YoutubeDL.CanceledException::class, YoutubeDLException::class, InterruptedException::class, JSONException::class)
  fun fetch(c: Context, link: String): JSONArray? {
    val req = YoutubeDLRequest(link).addOption("--no-playlist").addOption("--skip-download")
      .addOption("--socket-timeout", "15").addOption("--print", "%(heatmap)j")
    val tag = "heat" + System.nanoTime()
    val finished = AtomicBoolean(false)  // the watchdog re-checks this before destroying
    Thread {
      try { Thread.sleep(45_000) } catch (_: InterruptedException) {}
      if (!finished.get()) try { YoutubeDL.getInstance().destroyProcessById(tag) } catch (_: Exception) {}
    }.apply { isDaemon = true }.start()
    val res = try {
      YoutubeDL.getInstance().execute(req, tag, null)
    } finally {
      finished.set(true)
    }
    // The printed heatmap line is a JSON array, or `null` / `NA` when the video has none.
    val line = res.out.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("[") || it == "null" || it == "NA" } ?: return null
    return if (line.startsWith("[")) JSONArray(line) else null
  }
}
