/*
 * Walks the emailed-code sign-in that covers the app while signed out. toCodePage launches, enters
 * an address and waits for the code page; the tests then check local email validation, back
 * navigation, the resend countdown, a wrong code refused by the server, and a right code closing
 * the view. TestSignIn reads the mails and codes the server sent. A reflection write to SignIn's
 * resendAt skips the countdown, and a pre-seeded Pro user on another device checks the move-Pro
 * sheet.
 */
package io.evdezo.clipper.account

import android.view.View
import android.widget.EditText
import io.evdezo.clipper.Account
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.SignIn
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stand.Api

/** Sign-in with an emailed code, shown over the app while signed out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The sign-in view is looked up afresh each time; null means it has closed.
     */
    private fun signIn(a: MainActivity) = Ui.views(a.window.decorView).filterIsInstance<SignIn>().firstOrNull()
    private fun field(v: View, desc: String) = Ui.find(v, desc) as EditText

    /** Opens the app signed out and asks for a code for [addr]. */
    private fun toCodePage(addr: String): Pair<MainActivity, SignIn> {
        val a = Ui.launch()
        val s = signIn(a)!!
        field(s, "Email").setText(addr)
        Ui.tap(s, "Send code")
        Ui.until(what = "the code page") { Ui.find(s, "Enter the code") != null }
        return a to s
    }

    @Test fun signsInWithTheMailedCode() {
        val a = Ui.launch()
        val s = signIn(a)!!
        val addr = TestSignIn.email("sign")
        // A malformed address is refused in the view, before any mail is sent.
        field(s, "Email").setText("me at example.com")
        Ui.tap(s, "Send code")
        assertNotNull(Ui.find(s, "That doesn't look like an email address."))

        field(s, "Email").setText(addr)
        Ui.tap(s, "Send code")
        Ui.until(what = "the code page") { Ui.find(s, "Sent to $addr", part = true) != null }
        // One mail after the first valid send.
        assertEquals(1, TestSignIn.mails(addr))

        // Back returns to the email page and keeps the app; resend waits 30 s.
        a.onBackPressed(); Ui.settle()
        assertNotNull(Ui.find(s, "What's your email?")); assertFalse(a.isFinishing)
        Ui.tap(s, "Send code")
        Ui.until(what = "the code page again") { Ui.find(s, "Enter the code") != null }
        // Tapping the countdown while it runs sends nothing, so the count is 2: one mail for each
        // "Send code".
        Ui.tap(s, "Resend in", part = true); Thread.sleep(300); Ui.settle()
        assertEquals(2, TestSignIn.mails(addr))

        val code = TestSignIn.code(addr)
        // Picks a six-digit code sure to differ from the real one, so the server must refuse it.
        field(s, "6-digit code").setText(if (code == "000000") "111111" else "000000")
        Ui.until(what = "the server's refusal") { Ui.find(s, "That code isn't right", part = true) != null }
        assertFalse(Account.signedIn(a))

        field(s, "6-digit code").setText(code)
        Ui.until(what = "the sign-in view to close") { signIn(a) == null }
        assertTrue(Account.signedIn(a))
        assertEquals(addr, Account.email(a))
        // The signed-in avatar shows the address's first letter in upper case.
        assertNotNull(Ui.find(a.window.decorView, addr.first().uppercase()))
    }

    @Test fun resendIsOpenAfterTheWait() {
        val addr = TestSignIn.email("resend")
        val (_, s) = toCodePage(addr)
        // Setting resendAt to 0 puts the resend time in the past, so the link opens without
        // waiting.
        SignIn::class.java.getDeclaredField("resendAt").apply { isAccessible = true }.set(s, 0L) // 30 s on
        Ui.until(what = "the resend link") { Ui.find(s, "Resend code") != null }
        Ui.tap(s, "Resend code")
        Ui.until(what = "a second mail") { TestSignIn.mails(addr) == 2 }
        Ui.until(what = "the snack") { Ui.find(s.rootView, "New code sent") != null }
    }

    @Test fun proOnAnotherPhoneMovesHereAfterConfirming() {
        val addr = TestSignIn.email("move")
        // Pro already lives on another device, so signing in here should ask before moving it.
        Api.users[addr] = Api.User(addr).apply { proSince = "2026-01-05T10:00:00Z"; device = "phone-1"; deviceModel = "Pixel 8" }
        val (a, s) = toCodePage(addr)
        field(s, "6-digit code").setText(TestSignIn.code(addr))

        Ui.until(what = "the move sheet") { ShadowDialog.getLatestDialog()?.let { Ui.find(it.window!!.decorView, "Move Pro to this phone?") } != null }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(Ui.find(sheet, "Pro is active on Pixel 8.", part = true))
        Ui.tap(sheet, "Move Pro here")
        Ui.until(what = "the sign-in view to close") { signIn(a) == null }
        assertTrue(Account.isPro(a))
        // After the move, the server's device model is this phone's.
        assertEquals(Account.model(), Api.users[addr]!!.deviceModel)
        assertNull(Ui.find(a.window.decorView, "Enter the code"))
    }
}
