/*
 * The companion's start and stop send intents to the service, and onStartCommand then stops, keeps
 * the running watcher for the same link, or replaces it with a new ChatWatcher. That watcher's
 * callbacks write into companion fields, which outlive any one service instance so the UI can read
 * them, and each change posts onChange to the main thread. The stopWanted flag lets a stop
 * requested before the start intent arrives take effect. Shutdown nulls the watcher first, then
 * releases the wake lock and removes the foreground notification.
 */
package io.evdezo.clipper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

// Runs the chat watcher as a foreground service. The live status stays in the
// ongoing notification, and each new hot moment gets its own alert that opens
// the app with that moment.
class WatchService : Service() {
  /**
   * Used only by onEnded, to run shutdown on the main thread.
   */
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Created once per service instance and released in shutdown or onDestroy.
   */
  private var wake: PowerManager.WakeLock? = null

  override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
    // Called before the stop checks, so a start made through startForegroundService still enters
    // the foreground even when it stops at once. The title reads "chat" until the first watcher
    // sets chan.
    startForeground(ONGOING, ongoing(this, chan.ifEmpty { "chat" }, status), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    if (i?.action == STOP || stopWanted) { shutdown("by you"); return START_NOT_STICKY }
    // An intent with no link is treated as a stop.
    val link = i?.getStringExtra("link") ?: run { shutdown("by you"); return START_NOT_STICKY }
    // Already watching this exact stream: keep the existing watcher.
    if (watcher != null && link == watchLink) return START_NOT_STICKY

    // A different link replaces the old watcher, and the shared state is reset before the new one
    // is built.
    watcher?.stop()
    synchronized(moments) { moments.clear() }
    lastTick = null
    ended = null
    watchLink = link
    startedAt = System.currentTimeMillis()
    val app = applicationContext
    // The chat extra falls back to the link. A missing startMs of 0 makes startMs() use startedAt
    // instead.
    watcher = ChatWatcher(i.getStringExtra("chat") ?: link, i.getLongExtra("startMs", 0L), object : ChatWatcher.Listener {
      override fun onTick(t: ChatWatcher.Tick) { lastTick = t; notifyUi() }
      override fun onMoment(m: HotMoment, ratio: Double, isNew: Boolean) {
        synchronized(moments) {
          // A moment with a known streamTime replaces the old entry in place, and new ones go to
          // index 0, so the list stays newest first.
          val same = moments.indexOfFirst { it.streamTime == m.streamTime }
          if (same >= 0) moments[same] = m else moments.add(0, m)
        }
        // Only new moments alert.
        if (isNew) {
          spike(app, link, m, ratio)
          // Rounds the ratio to one decimal: 2.34 becomes round(23.4) = 23, which is 2.3.
          Analytics.event("watch_spike", mapOf("platform" to (if (link.contains("twitch")) "twitch" else "youtube"), "ratio" to (Math.round(ratio * 10) / 10.0)))
        }
        notifyUi()
      }
      override fun onStatus(s: String, error: Boolean) {
        status = s; statusError = error
        // Failures to post the notification are ignored, so the status still reaches the UI.
        try { app.getSystemService(NotificationManager::class.java).notify(ONGOING, ongoing(app, chan, s)) } catch (_: Exception) {}
        notifyUi()
      }
      override fun onEnded(why: String) {
        // The watcher has ended; stop the service on the main thread.
        ui.post { ended = why; shutdown(why) }
      }
    })
    // Set only after the watcher exists, because it reads twitch and channel from it.
    chan = if (watcher!!.twitch) "#${watcher!!.channel}" else "YouTube live"
    status = "Connecting…"
    statusError = false
    // Replaces the placeholder notification from startForeground with the real channel name.
    try { getSystemService(NotificationManager::class.java).notify(ONGOING, ongoing(this, chan, status)) } catch (_: Exception) {}
    // Keep the CPU awake with the screen off, for at most 181 minutes.
    if (wake == null) wake = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clipper:watch").apply { acquire(181 * 60 * 1000L) }
    watcher!!.start()
    notifyUi()
    return START_NOT_STICKY
  }

  /**
   * Reading watcher once and nulling it first makes running() false at once, and a second shutdown
   * logs no stop event.
   */
  private fun shutdown(why: String) {
    val w = watcher
    watcher = null
    w?.stop()
    // mins is in whole minutes: 150000 ms gives 2.
    if (w != null) Analytics.event("watch_stop", mapOf("why" to why.take(40), "mins" to ((System.currentTimeMillis() - startedAt) / 60000).toInt(), "moments" to moments.size))
    // Keeps a reason already set by onEnded.
    if (ended == null) ended = why
    // Cleared so the next start is not cancelled by an old request.
    stopWanted = false
    wake?.let { if (it.isHeld) it.release() }
    wake = null
    // Removes only the ongoing notification; spike alerts use other ids and stay.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    notifyUi()
  }

  /**
   * Same cleanup as shutdown, without analytics or stopForeground, for when the system destroys
   * the service.
   */
  override fun onDestroy() { watcher?.stop(); watcher = null; wake?.let { if (it.isHeld) it.release() }; wake = null; notifyUi(); super.onDestroy() }
  /**
   * Not bindable; the UI reads the companion fields instead.
   */
  override fun onBind(i: Intent?): IBinder? = null

  companion object {
    const val STOP = "io.evdezo.clipper.WATCH_STOP"
    private const val ONGOING = 51
    private const val CH = "watch"
    private const val CH_HOT = "hot"
    // Shared state read by the UI.
    val moments = mutableListOf<HotMoment>()
    @Volatile var watcher: ChatWatcher? = null
      private set
    @Volatile var lastTick: ChatWatcher.Tick? = null
      private set
    @Volatile var status: String = ""
      private set
    @Volatile var statusError: Boolean = false
      private set
    @Volatile private var chan: String = ""
    @Volatile var ended: String? = null
      private set
    /**
     * Invoked only through notifyUi, so it runs on the main thread.
     */
    @Volatile var onChange: (() -> Unit)? = null
    @Volatile var watchLink: String = ""
      private set
    @Volatile private var stopWanted = false
    private var startedAt = 0L
    /**
     * With no link, any watcher counts; with a link, it must match watchLink.
     */
    fun running(link: String? = null) = watcher != null && (link == null || link == watchLink)
    /**
     * Uses the watcher's startMs when it is positive, otherwise the time watching began.
     */
    fun startMs() = watcher?.let { if (it.startMs > 0) it.startMs else startedAt } ?: startedAt
    private val main = Handler(Looper.getMainLooper())

    private fun channels(c: Context) {
      val nm = c.getSystemService(NotificationManager::class.java)
      // Each channel is created only when missing, so calling this before every notification is
      // harmless.
      if (nm.getNotificationChannel(CH) == null) nm.createNotificationChannel(NotificationChannel(CH, "Watching chat", NotificationManager.IMPORTANCE_LOW))
      if (nm.getNotificationChannel(CH_HOT) == null) nm.createNotificationChannel(NotificationChannel(CH_HOT, "Hot moments", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun ongoing(c: Context, chan: String, body: String): Notification {
      channels(c)
      // Request codes 30 and 31 keep the open and stop intents apart.
      val open = PendingIntent.getActivity(c, 30, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val stop = PendingIntent.getService(c, 31, Intent(c, WatchService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val b = Notification.Builder(c, CH).setSmallIcon(R.drawable.ph_eye_bold)
        .setContentTitle("Watching chat for hot moments · $chan").setContentText(body)
        .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).setGroup("watch")
      b.addAction(Notification.Action.Builder(null, "Stop", stop).build())
      return b.build()
    }

    // One alert per new moment, each in its own group; tapping it hands the
    // moment to MainActivity.
    private var nextSpike = 60
    private fun spike(c: Context, link: String, m: HotMoment, ratio: Double) {
      try {
        channels(c)
        // Each alert gets its own request code; with a shared code, FLAG_UPDATE_CURRENT would
        // overwrite the extras of earlier alerts.
        val open = PendingIntent.getActivity(c, nextSpike++, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .putExtra("hot_link", link).putExtra("hot_t", m.streamTime).putExtra("hot_start", startMs()).putExtra("hot_label", m.label), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val agoSec = (HotMoment.boxSeconds(m, true, startMs()) - 10)
        val n = Notification.Builder(c, CH_HOT).setSmallIcon(R.drawable.ph_fire_bold)
          .setContentTitle("🔥 Big moment ${"%d:%02d".format(agoSec / 60, agoSec % 60)} ago — chat ${"%.1f".format(ratio).removeSuffix(".0")}× normal")
          .setContentText("Tap to clip it · $chan").setAutoCancel(true).setGroup("hot_${nextSpike - 1}").setContentIntent(open).build()
        // nextSpike - 1 is the value used above for this alert's request code.
        c.getSystemService(NotificationManager::class.java).notify(nextSpike - 1, n)
      } catch (_: Exception) {}
    }

    /**
     * Clears stopWanted and ended before sending, so an earlier stop cannot cancel this start.
     * Start failures are swallowed.
     */
    fun start(c: Context, link: String, startMs: Long, chat: String = link) {
      stopWanted = false
      ended = null
      Analytics.event("watch_start", mapOf("platform" to (if (!link.contains("twitch")) "youtube" else "twitch")))
      try {
        c.startForegroundService(Intent(c, WatchService::class.java).putExtra("link", link).putExtra("chat", chat).putExtra("startMs", startMs))
      } catch (_: Exception) {}
    }

    fun stop(c: Context) {
      // The flag is set first, so a start still pending stops when it arrives, and before sending,
      // so onStartCommand stops even when the intent carries no STOP action.
      stopWanted = true
      // With no watcher, only the flag is set; a pending start sees it in onStartCommand.
      if (watcher == null) return
      // If the intent cannot be sent, the watcher is stopped directly.
      try { c.startService(Intent(c, WatchService::class.java).setAction(STOP)) }
      catch (_: Exception) { watcher?.stop(); watcher = null }
    }

    /**
     * Always posts, so onChange runs on the main thread whatever thread calls this.
     */
    private fun notifyUi() { main.post { onChange?.invoke() } }
  }
}
