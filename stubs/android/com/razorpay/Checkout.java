// Stand-in for Razorpay's Checkout (a billing service that needs Google Play services and Razorpay's servers; not
// rebuilt). It takes no payment: open() answers the activity's onPaymentError, unpaid. Only a test's own call of
// answerPaidForTest makes the next open() answer onPaymentSuccess.
package com.razorpay;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;
    private static String testPaymentId;

    /**
     * Empty here, whereas Razorpay's preload readies its checkout ahead of open.
     */
    public static void preload(Context context) {
    }

    public static void clearUserData(Context context) {
    }

    public static void answerPaidForTest(String paymentId) {
        testPaymentId = paymentId;
    }

    public void open(Activity activity, JSONObject options) {
        PaymentResultListener listener = (PaymentResultListener) activity;
        String paymentId = testPaymentId;
        testPaymentId = null;
        if (paymentId == null) {
            listener.onPaymentError(PAYMENT_CANCELED, "No payment was made");
        } else {
            listener.onPaymentSuccess(paymentId);
        }
    }
}
