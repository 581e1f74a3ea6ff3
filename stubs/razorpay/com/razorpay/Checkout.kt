// Stand-in for Razorpay's Checkout SDK (a billing service, not rebuilt here). It never takes a
// payment: open() reports a failed, unpaid payment to the activity, which implements
// PaymentResultWithDataListener, as the checkout sheet would after a failed attempt.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    fun setKeyID(key: String) {}
    fun setImage(res: Int) {}

    fun open(activity: Activity, options: JSONObject) {
        val l = activity as? PaymentResultWithDataListener
            ?: throw IllegalArgumentException("the activity must implement PaymentResultWithDataListener")
        val error = JSONObject().put("error", JSONObject().put("reason", "payment_failed")
            .put("description", "No payment was taken: this checkout is a stand-in."))
        Handler(Looper.getMainLooper()).post {
            l.onPaymentError(1, error.toString(), PaymentData(options.optString("order_id"), null, null))
        }
    }

    companion object {
        @JvmStatic fun preload(c: Context) {}
    }
}
