/*
 * Covers the paywall and both ways back from checkout, with no payment ever taken. The browser pay
 * page returns through PayReturn, whose started intent is handed to the running MainActivity; a
 * cancel shows a snack and leaves the account free. In-app checkout fails, and a forged success is
 * refused by the server. Only Acct.paid makes the account Pro, after which a paid return
 * celebrates.
 */
package io.evdezo.clipper.account

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.razorpay.PaymentData
import io.evdezo.clipper.Account
import io.evdezo.clipper.MainActivity
import io.evdezo.clipper.PayReturn
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Paywall and payment: no payment is ever taken here; only test code makes an account Pro. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun paywall(a: MainActivity): android.view.View {
        Ui.tap(a.window.decorView, "Account", part = true)
        Ui.tap(Acct.dialogWith("Get Pro · ₹299"), "Get Pro · ₹299")
        return Acct.dialogWith("Unlock ClutchClip Pro")
    }

    /** The browser's return to the app through [link], as PayReturn hands it to MainActivity. */
    private fun payReturn(ctl: ActivityController<MainActivity>, link: String) {
        // PayReturn is created with the deep link, and the activity it starts next is passed to
        // the live MainActivity through newIntent, as a relaunch of a running activity would be.
        val back = Robolectric.buildActivity(PayReturn::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
        ctl.newIntent(shadowOf(back).nextStartedActivity)
    }

    @Test fun thePayPageReturnsCancelled() {
        TestSignIn.signIn(app)
        val ctl = Acct.launch(); val a = ctl.get()
        val sheet = paywall(a)
        assertNotNull(Ui.find(sheet, "₹299"))
        Ui.tap(sheet, "Get Pro")
        // The pay page opens as an outside intent whose URL contains "/pay/"; the page is then
        // fetched to check it links back to the cancel scheme.
        Ui.until(what = "the pay page") { shadowOf(a).peekNextStartedActivity()?.dataString?.contains("/pay/") == true }
        val page = URL(shadowOf(a).nextStartedActivity.dataString).readText()
        assertTrue(page.contains("clutchclip://cancelled"))
        payReturn(ctl, "clutchclip://cancelled")
        Ui.until(what = "the snack") { Ui.find(a.window.decorView, "Payment cancelled. You weren't charged.") != null }
        assertFalse(Account.isPro(a))
    }

    @Test fun theInAppCheckoutTakesNoPaymentAndTheServerVerifiesNone() {
        // Gives Robolectric a WebView package so the in-app checkout can open; with no real
        // payment it reports a failed payment.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        TestSignIn.signIn(app)
        val a = Acct.launch().get()
        Ui.tap(paywall(a), "Get Pro")
        Ui.until(what = "the failed payment") { Ui.find(a.window.decorView, "The payment didn't go through. You weren't charged.") != null }

        // A success callback with a "forged" signature must be checked by the server and refused,
        // so the account stays free.
        a.onPaymentSuccess("pay_1", PaymentData("order_1", "pay_1", "forged"))
        Ui.until(what = "the server's refusal") { Ui.find(a.window.decorView, "This payment wasn't completed", part = true) != null }
        assertFalse(Account.isPro(a))
    }

    @Test fun aConfirmedPaymentCelebratesPro() {
        val email = TestSignIn.signIn(app)
        val ctl = Acct.launch(); val a = ctl.get()
        // The server record turns Pro before the paid return arrives, so the app's check on return
        // finds Pro.
        Acct.paid(email)
        payReturn(ctl, "clutchclip://paid")
        Ui.until(what = "the celebration") { Ui.find(a.window.decorView, "You're Pro") != null }
        assertTrue(Account.isPro(a))
    }
}
