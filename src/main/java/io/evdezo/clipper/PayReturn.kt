package io.evdezo.clipper

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Return target for payment redirects: forwards the result (paid or cancelled) to
 * [MainActivity] and closes itself.
 */
class PayReturn : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val result = if (intent?.data?.host == "paid") "paid" else "cancelled"
    startActivity(Intent(this, MainActivity::class.java).putExtra("pay", result)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    finish()
  }
}
