/*
 * Files a feature request from the account page as a free (non-Pro) user. A padded two-letter
 * title is refused inside the form; a real title and details close the form, and the request shows
 * as a card in the chat. The server's last chat entry is then checked for the feature_request
 * kind.
 */
package io.evdezo.clipper.account

import android.widget.EditText
import io.evdezo.clipper.TestSignIn
import io.evdezo.clipper.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stand.Api

/** A feature request, from the account page; open to free users too. */
@RunWith(RobolectricTestRunner::class)
class FeatureTest {
    @Test fun aRequestNeedsATitleThenShowsInTheChat() {
        val email = TestSignIn.signIn(RuntimeEnvironment.getApplication())
        val a = Acct.launch().get()
        Ui.tap(a.window.decorView, "Account", part = true)
        Ui.tap(Acct.dialogWith("Request a feature"), "Request a feature")
        val form = Acct.dialogWith("What should ClutchClip do next?")
        // Kept before sending so the test can watch this form dialog close, after which the chat
        // is the top dialog.
        val sheet = Acct.top()
        (Ui.find(form, "Feature title") as EditText).setText(" ab ")
        Ui.tap(form, "Send request")
        assertNotNull(Ui.find(form, "Give it a short title."))

        (Ui.find(form, "Feature title") as EditText).setText("Hindi captions")
        (Ui.find(form, "Details") as EditText).setText("For BGMI streams")
        Ui.tap(form, "Send request")
        // The form closes only after a successful send, so the chat view is read after that.
        Ui.until(what = "the form to close") { !sheet.isShowing }
        val chat = Acct.topView()
        Ui.until(what = "the request card") { Ui.find(chat, "FEATURE REQUEST") != null && Ui.find(chat, "Hindi captions") != null }
        assertEquals("feature_request", Api.users[email]!!.chat.last().optString("kind"))
    }
}
