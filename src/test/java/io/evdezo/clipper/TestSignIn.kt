package io.evdezo.clipper

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import stand.Stand

/** Test helpers: sign-in through the stand-in server's real flow, the main looper, and views by text. */
object TestSignIn {

    /** A fresh address, so tests sharing the stand-in server don't meet. */
    fun email(tag: String = "user") = "$tag${System.nanoTime()}@example.com"

    /** Signs [email] in as a user does: a code is mailed to the server's outbox, then verified. */
    fun signIn(c: Context, email: String = email()): String {
        check(Stand.start()) { "the stand-in server isn't up" }
        check(Account.startSignIn(c, email).ok)
        check(Account.verify(c, email, code(email)).ok)
        return email
    }

    /** The newest code mailed to [email], read from the stand-in's outbox. */
    fun code(email: String): String {
        val box = JSONArray(URL("https://${stand.Api.API}/_stand/outbox").readText())
        val mail = (box.length() - 1 downTo 0).map { box.getJSONObject(it) }.first { it.optString("to") == email }
        return Regex("\\b\\d{6}\\b").find(mail.optString("text"))!!.value
    }

    /** Mails to [email] in the outbox. */
    fun mails(email: String): Int {
        val box = JSONArray(URL("https://${stand.Api.API}/_stand/outbox").readText())
        return (0 until box.length()).count { box.getJSONObject(it).optString("to") == email }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until [cond] holds; background work posts there. */
    fun until(what: String = "condition", cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Taps the shown text [text] under [root]: a click on it or on the nearest ancestor that takes clicks. */
    fun tap(root: View, text: String) {
        var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" on screen")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        check(v!!.performClick())
    }

    /** The first shown TextView under [v] whose text contains [text]. */
    fun find(v: View, text: String): TextView? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString().contains(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
