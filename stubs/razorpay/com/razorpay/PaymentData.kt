// Stand-in for Razorpay's payment result data (see Checkout.kt): the ids the server verifies.
package com.razorpay

class PaymentData(val orderId: String?, val paymentId: String?, val signature: String?)
