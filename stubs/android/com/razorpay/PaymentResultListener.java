// Stand-in for Razorpay's PaymentResultListener (billing service, not rebuilt): how Checkout answers the activity.
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
