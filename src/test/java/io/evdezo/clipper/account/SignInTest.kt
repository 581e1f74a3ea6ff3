package io.evdezo.clipper.account

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import io.evdezo.clipper.Account
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.SignIn
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.TestSignIn.find
import io.evdezo.clipper.TestSignIn.tap
import io.evdezo.clipper.TestSignIn.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stand.Api
import stand.Stand

/** Sign-in with an emailed code, shown over the app while signed out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun up() { Stand.start() }

    private fun field(v: View, desc: String): EditText? = when {
        v is EditText && v.contentDescription == desc -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { field(v.getChildAt(it), desc) }
        else -> null
    }

    private fun signInView(a: MainActivity): SignIn? {
        fun walk(v: View): SignIn? = if (v is SignIn) v else if (v is ViewGroup)
            (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) } else null
        return walk(a.window.decorView)
    }

    @Test fun signsInWithTheMailedCode() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = signInView(a)!!
        val email = field(s, "Email")!!
        val addr = TestSignIn.email("sign")

        email.setText(addr.replace("@", " at "))
        tap(s, "Send code")
        assertNotNull(find(s, "That doesn't look like an email address."))
        assertNull(find(s, "Sent to"))

        email.setText(addr)
        tap(s, "Send code")
        until("the code page") { find(s, "Sent to $addr") != null }
        assertEquals(1, TestSignIn.mails(addr))

        // Back leaves the code page for the email page, and the app stays.
        a.onBackPressed()
        assertNotNull(find(s, "What's your email?")); assertFalse(a.isFinishing)
        tap(s, "Send code")
        until("the code page again") { find(s, "Enter the code") != null }

        // Resend waits 30 s.
        tap(s, "Resend in")
        Thread.sleep(300); until { true }
        assertEquals(2, TestSignIn.mails(addr))

        val code = TestSignIn.code(addr)
        val codeIn = field(s, "6-digit code")!!
        codeIn.setText(if (code == "000000") "111111" else "000000")
        until("the server's refusal") { find(s, "That code isn't right") != null }
        assertFalse(Account.signedIn(a))

        codeIn.setText(code)
        until("the sign-in view to close") { signInView(a) == null }
        assertTrue(Account.signedIn(a))
        assertEquals(addr, Account.email(a))
        assertNotNull(find(a.window.decorView, addr.first().uppercase()))
    }

    @Test fun resendIsOpenAfterTheWait() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = signInView(a)!!
        val addr = TestSignIn.email("resend")
        field(s, "Email")!!.setText(addr)
        tap(s, "Send code")
        until("the code page") { find(s, "Enter the code") != null }
        SignIn::class.java.getDeclaredField("resendAt").apply { isAccessible = true }.set(s, 0L) // 30 s on
        until("the resend link") { find(s, "Resend code") != null }
        tap(s, "Resend code")
        until("a second mail") { TestSignIn.mails(addr) == 2 }
    }

    @Test fun proOnAnotherPhoneMovesHereAfterConfirming() {
        val addr = TestSignIn.email("move")
        Api.users[addr] = Api.User(addr).apply { proSince = "2026-01-05T10:00:00Z"; device = "phone-1"; deviceModel = "Pixel 8" }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = signInView(a)!!
        field(s, "Email")!!.setText(addr)
        tap(s, "Send code")
        until("the code page") { find(s, "Enter the code") != null }
        field(s, "6-digit code")!!.setText(TestSignIn.code(addr))

        until("the move sheet") { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, "Move Pro to this phone?") } != null }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(find(sheet, "Pro is active on Pixel 8."))
        tap(sheet, "Move Pro here")
        until("the sign-in view to close") { signInView(a) == null }
        assertTrue(Account.isPro(a))
        assertEquals(Account.model(), Api.users[addr]!!.deviceModel)
    }
}
