/*
 * Tests the account page opened from the header avatar, which is found by a description containing
 * "Account". Each test signs in a fresh address and launches through Acct. It then taps rows on
 * the page and the confirmations found by their texts, and checks the dialogs, the started intents
 * and the Account and Chat state that result.
 */
package io.evdezo.clipper.account

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.TextView
import io.evdezo.clipper.Account
import io.evdezo.clipper.Chat
import io.evdezo.clipper.SignIn
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stand.Api

/** The account page, opened from the header avatar. */
@RunWith(RobolectricTestRunner::class)
class AccountPageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The avatar shows the email's first letter in upper case. Its background colour changes once
     * the account is paid and refreshed, and it gains a foreground badge and a new description
     * once a reply arrives.
     */
    @Test fun headerAvatarFollowsTheAccount() {
        val email = TestSignIn.signIn(app)
        val a = Acct.launch().get()
        fun avatar() = Ui.find(a.window.decorView, "Account", part = true) as TextView
        assertEquals(email.first().uppercase(), avatar().text.toString())
        // The free plan's colour, kept to show that the paid colour differs.
        val free = (avatar().background as GradientDrawable).color!!.defaultColor

        // The refresh is followed by a settle so the update posted to the main looper reaches the
        // avatar before it is read.
        Acct.paid(email); Account.refresh(a); Ui.settle()
        assertNotEquals(free, (avatar().background as GradientDrawable).color!!.defaultColor)
        assertNull(avatar().foreground)

        Acct.founderSays(email, "Thanks for going Pro!")
        Chat.fetch(a); Ui.settle()
        assertEquals("Account, new reply from sampledev", avatar().contentDescription)
        assertNotNull(avatar().foreground)
    }

    @Test fun freePageShowsThePlanAndOpensItsRows() {
        val email = TestSignIn.signIn(app)
        val a = Acct.launch().get()
        Ui.tap(a.window.decorView, "Account", part = true)
        // The page is found by its plan line, which shows 5 of 5 left for a fresh free account.
        val page = Acct.dialogWith("Free · 5 of 5 left")
        assertNotNull(Ui.find(page, email)); assertNotNull(Ui.find(page, "FREE"))

        Ui.tap(page, "Watermark on clips")
        // Dismisses the top dialog so the next taps land on the page again.
        Acct.dialogWith("Unlock ClutchClip Pro").also { Acct.top().dismiss(); Ui.settle() }

        Ui.tap(page, "Terms of service")
        // nextStartedActivity takes the intent the row started, so each check reads only the row
        // just tapped.
        assertEquals("https://studio.clipper-app.example/legal/terms", shadowOf(a).nextStartedActivity.dataString)

        Ui.tap(page, "Email support")
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:help@clipper-app.example?"))
        // Decoded because the mailto query is encoded; the body names the account and the first 8
        // characters of the device id.
        assertTrue(Uri.decode(mail.dataString).contains("Account: $email · phone ${Account.deviceId(a).take(8)}"))

        Ui.tap(page, "About ClutchClip")
        Ui.tap(Acct.dialogWith("Follow on Instagram"), "◎  Follow on Instagram")
        assertEquals("https://www.instagram.com/examplecreator", shadowOf(a).nextStartedActivity.dataString)
    }

    /**
     * A paid account shows when Pro began, a purchase row whose Receipt opens its link, and a
     * watermark switch.
     */
    @Test fun proPageShowsPurchasesAndTheWatermarkSwitch() {
        val email = TestSignIn.signIn(app)
        Acct.paid(email, receipt = "https://studio.clipper-app.example/receipts/1")
        val a = Acct.launch().get()
        Ui.tap(a.window.decorView, "Account", part = true)
        val page = Acct.dialogWith("Pro · since 5 Jan 2026")
        assertNotNull(Ui.find(page, "paid 5 Jan 2026", part = true))
        Ui.tap(page, "Receipt", part = true)
        assertEquals("https://studio.clipper-app.example/receipts/1", shadowOf(a).nextStartedActivity.dataString)

        // For Pro the watermark starts on, and one tap on its row turns it off.
        assertTrue(Account.watermarkPro(a))
        Ui.tap(page, "Watermark on clips")
        assertFalse(Account.watermarkPro(a))
    }

    /**
     * Signing out takes two taps, on the page and on its confirmation. It brings back the SignIn
     * view, ends the session and empties the chat, yet Account.email still returns the address.
     */
    @Test fun signOutClearsTheSessionAndTheChat() {
        val email = TestSignIn.signIn(app)
        Acct.founderSays(email, "Welcome aboard")
        val a = Acct.launch().get()
        Chat.fetch(a)
        assertFalse(Chat.messages(a).isEmpty())
        Ui.tap(a.window.decorView, "Account", part = true)
        Ui.tap(Acct.dialogWith("Free · 5"), "Sign out")
        Ui.tap(Acct.dialogWith("Sign out?"), "Sign out")
        // Ui.until keeps running the main looper, since the SignIn view appears only after posted
        // work runs.
        Ui.until(what = "the sign-in view") { Ui.views(a.window.decorView).any { it is SignIn } }
        assertFalse(Account.signedIn(a))
        assertTrue(Chat.messages(a).isEmpty())
        assertEquals(email, Account.email(a))
    }

    @Test fun deleteAccountConfirmsThenSaysWhyItFailed() {
        val email = TestSignIn.signIn(app)
        val a = Acct.launch().get()
        Ui.tap(a.window.decorView, "Account", part = true)
        val page = Acct.dialogWith("Free · 5")
        Ui.tap(page, "Delete account")
        // Choosing to keep the account leaves the user in Api.users.
        Ui.tap(Acct.dialogWith("Delete your account?"), "Keep account")
        assertNotNull(Api.users[email])

        // Deleted meanwhile from another phone: the page stays and says why, above itself.
        Api.users.remove(email)
        Ui.tap(page, "Delete account")
        Ui.tap(Acct.dialogWith("Delete your account?"), "Delete account")
        // Waits until a toast appears, then checks its text states why deletion failed.
        Ui.until(what = "the failure note") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This account no longer exists.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A confirmed delete removes the user from Api.users, signs the phone out and brings back the
     * SignIn view.
     */
    @Test fun deleteAccountGoesBackToSignIn() {
        val email = TestSignIn.signIn(app)
        val a = Acct.launch().get()
        Ui.tap(a.window.decorView, "Account", part = true)
        Ui.tap(Acct.dialogWith("Free · 5"), "Delete account")
        Ui.tap(Acct.dialogWith("Delete your account?"), "Delete account")
        Ui.until(what = "the sign-in view") { Ui.views(a.window.decorView).any { it is SignIn } }
        assertNull(Api.users[email])
        assertFalse(Account.signedIn(a))
    }
}
