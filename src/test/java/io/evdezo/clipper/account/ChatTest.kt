/*
 * Drives the founder chat end to end: a signed-in user opens it from the account page, sends
 * messages and receives replies that Acct.founderSays posts from the server's side. The tests read
 * both sides: what the screen shows, the app's Chat outbox and message list, and the server's
 * per-user chat log in Api.users. Most tests start from proUser so sending is allowed; then
 * Acct.launch resets Chat's shared static state before the activity comes up. Failure paths are
 * made on the server side: Pro is removed to get a refusal, and the session is ended to get a send
 * that fails.
 */
package io.evdezo.clipper.account

import android.widget.EditText
import io.evdezo.clipper.Account
import io.evdezo.clipper.Chat
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stand.Api

/** Founder chat, from the account page's "Talk to the founder". */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Signs in, marks the server record Pro, then calls Account.refresh so the app re-reads the
     * account after the server changes and before any activity launches.
     */
    private fun proUser(): String = TestSignIn.signIn(app).also { Acct.paid(it); Account.refresh(app) }

    private fun openChat(a: MainActivity): android.view.View {
        Ui.tap(a.window.decorView, "Account", part = true)
        Ui.tap(Acct.dialogWith("Talk to the founder"), "Talk to the founder", part = true)
        // Which dialog to wait for follows Chat.canChat: a user who may chat gets the message
        // field, others get the Pro bar text.
        return Acct.dialogWith(if (Chat.canChat(a)) "Message" else "Chat with the founder is a Pro feature")
    }

    private fun send(chat: android.view.View, text: String) {
        (Ui.find(chat, "Message") as EditText).setText(text)
        Ui.tap(chat, "Send")
    }

    @Test fun talksWithTheFounderWhoseReplyIsAnnounced() {
        val email = proUser()
        val ctl = Acct.launch(); val a = ctl.get()
        val chat = openChat(a)
        send(chat, "Can clips get Hindi captions?")
        // The row alone can show before delivery, so the wait also needs an empty outbox; only
        // then is the server's last chat entry checked.
        Ui.until(what = "the sent message") { Ui.find(chat, "Can clips get Hindi captions?") != null && Chat.outbox(a).isEmpty() }
        assertEquals("Can clips get Hindi captions?", Api.users[email]!!.chat.last().optString("body"))

        Acct.founderSays(email, "Yes, next week.")
        // Lets the chat's polling run before waiting for the reply to reach the open dialog.
        Ui.settle(10_000)
        Ui.until(what = "the reply, by polling") { Ui.find(chat, "Yes, next week.") != null }

        // The draft stays when the chat closes.
        (Ui.find(chat, "Message") as EditText).setText("One more thing")
        Acct.top().dismiss(); Ui.settle()
        Ui.tap(Acct.topView(), "Talk to the founder", part = true)
        assertEquals("One more thing", (Ui.find(Acct.dialogWith("Message"), "Message") as EditText).text.toString())
        Acct.top().dismiss(); Acct.top().dismiss(); Ui.settle()

        // A reply that lands while the app is in front and the chat is closed is announced once.
        Acct.founderSays(email, "Shipped it!")
        // Zeroing lastFetch makes the last poll look long past, so the resume below can fetch at
        // once and surface the new reply as a snack.
        Chat.lastFetch = 0
        ctl.pause().resume()
        Ui.until(what = "the reply snack") { Ui.find(a.window.decorView, "sampledev replied") != null }
        Ui.tap(a.window.decorView, "OPEN")
        Acct.dialogWith("Shipped it!")
    }

    @Test fun aReplyThatCameJustBeforeASentMessageIsFetched() {
        val email = proUser()
        // Order matters: fetch first, then the founder replies, then the user sends; the final
        // fetch must still return the reply that landed between the two, ahead of "Thanks!".
        Chat.fetch(app)
        Acct.founderSays(email, "Welcome aboard!")
        Chat.queue(app, "Thanks!")
        Ui.until(what = "the sent message") { Chat.outbox(app).isEmpty() }
        Chat.fetch(app)
        assertEquals(listOf("Welcome aboard!", "Thanks!"), Chat.messages(app).map { it.optString("body") }.takeLast(2))
    }

    @Test fun whoMayNotChatGetsTheProBar() {
        TestSignIn.signIn(app)
        val a = Acct.launch().get()
        val chat = openChat(a)
        assertNull(Ui.find(chat, "Message"))
        Ui.tap(chat, "Get Pro")
        Acct.dialogWith("Unlock ClutchClip Pro")
    }

    @Test fun aRefusedMessageComesBackWithThePaywall() {
        val email = proUser()
        val a = Acct.launch().get()
        val chat = openChat(a)
        // Waits for a first poll so the Pro removal below is met by the send and not by the
        // opening fetch.
        Ui.until(what = "the first poll") { Chat.lastFetch > 0 }
        Api.users[email]!!.proSince = null
        send(chat, "Still there?")
        val sheet = Acct.dialogWith("Unlock ClutchClip Pro")
        assertNotNull(Ui.find(sheet, "Chat with the founder is part of Pro."))
        // The refused text must come back into the field, found here by its content description,
        // and must not stay queued.
        assertEquals("Still there?", (Ui.views(chat).first { it.contentDescription == "Message" } as EditText).text.toString())
        assertTrue(Chat.outbox(a).isEmpty())
    }

    @Test fun aFailedMessageIsRetriedOrDeleted() {
        val email = proUser()
        val a = Acct.launch().get()
        val chat = openChat(a)
        // With the token revoked on the server, the next send fails and shows as a failed row, not
        // a delivered one.
        Acct.sessionEnds(a)
        send(chat, "Hello?")
        Ui.until(what = "the failed row") { Ui.find(chat, "Your session ended", part = true) != null }

        // A fresh sign-in for the same email gives a working session, so tapping the failed row
        // can deliver it.
        TestSignIn.signIn(app, email)
        Ui.tap(chat, "Not sent · Tap to retry", part = true)
        Ui.until(what = "the retried message") { Chat.outbox(a).isEmpty() && Api.users[email]!!.chat.any { it.optString("body") == "Hello?" } }

        Acct.sessionEnds(a)
        send(chat, "Bye")
        Ui.until(what = "the failed row") { Ui.find(chat, "Not sent", part = true) != null }
        // A long press on a failed row opens a delete confirmation; deleting empties the outbox
        // and removes the row.
        Ui.find(chat, "Not sent", part = true)!!.performLongClick()
        Ui.tap(Acct.dialogWith("Delete this message?"), "Delete")
        Ui.until(what = "the row to go") { Chat.outbox(a).isEmpty() && Ui.find(chat, "Bye") == null }
    }
}
