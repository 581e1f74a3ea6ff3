// Stand-in for Razorpay's result callback (see Checkout.kt): what the checkout reports to its activity.
package com.razorpay

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?)
    fun onPaymentError(code: Int, response: String?, data: PaymentData?)
}
