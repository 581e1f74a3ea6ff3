package io.evdezo.clipper

import android.content.Context
import java.net.URL
import org.json.JSONArray
import stand.Api
import stand.Stand

/** Signs in through the stand-in server's real flow: email → the code from the outbox → verify. */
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

    private fun outbox() = JSONArray(URL("https://${Api.API}/_stand/outbox").readText())
        .let { box -> (0 until box.length()).map { box.getJSONObject(it) } }

    /** How many mails went to [email]. */
    fun mails(email: String) = outbox().count { it.optString("to") == email }

    /** The newest code mailed to [email]. */
    fun code(email: String): String =
        Regex("\\b\\d{6}\\b").find(outbox().last { it.optString("to") == email }.optString("text"))!!.value
}
