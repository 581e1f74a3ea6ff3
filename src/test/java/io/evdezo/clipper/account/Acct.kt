package io.evdezo.clipper.account

import android.app.Dialog
import android.content.Intent
import android.view.View
import io.evdezo.clipper.Account
import io.evdezo.clipper.Chat
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.Ui
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stand.Api
import stand.Stand

/** The account tests' side of the stand-in: what the founder and a payment would do, and the app's dialogs. */
object Acct {
    /** Test code alone makes an account Pro: the stand-in never takes a payment. */
    fun paid(email: String, receipt: String? = null) {
        val u = Api.users[email]!!
        u.proSince = "2026-01-05T10:00:00Z"
        if (receipt != null) u.purchases.put(JSONObject().put("display", "ClutchClip Pro · ₹299")
            .put("paid_at", "2026-01-05T10:00:00Z").put("receipt_url", receipt))
    }

    /** The founder answers [email] from the server's side. */
    fun founderSays(email: String, body: String) {
        val c = URL("https://${Api.API}/_stand/chat/reply").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("email", email).put("body", body).toString().toByteArray()) }
        check(c.responseCode == 200)
    }

    /** The server ends this phone's session, as a sign-out elsewhere would. */
    fun sessionEnds(c: android.content.Context) {
        val token = c.getSharedPreferences("account", 0).getString("token", null)!!
        val h = URL("https://${Api.API}/clutchclip/auth/logout").openConnection() as HttpURLConnection
        h.requestMethod = "POST"; h.setRequestProperty("Authorization", "Bearer $token")
        h.doOutput = true; h.outputStream.use { it.write("{}".toByteArray()) }
        check(h.responseCode == 200)
    }

    /**
     * Opens the app from the launcher, keeping its controller for lifecycle steps. Chat and Account
     * start anew: their listeners and Chat's install outlive a test's app in this JVM.
     */
    fun launch(): ActivityController<MainActivity> {
        Stand.start()
        Chat::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        for (o in listOf(Chat::class.java, Account::class.java))
            (o.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        Chat.screenOpen = false; Chat.proRefused = null
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("io.evdezo.clipper", MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** The newest dialog on screen. */
    fun top(): Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } ?: error("no dialog on screen")
    fun topView(): View = top().window!!.decorView

    /** Waits until the newest dialog on screen shows [text]. */
    fun dialogWith(text: String): View {
        Ui.until(what = "a dialog with \"$text\"") {
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let { Ui.find(it.window!!.decorView, text, part = true) } != null
        }
        return topView()
    }
}
