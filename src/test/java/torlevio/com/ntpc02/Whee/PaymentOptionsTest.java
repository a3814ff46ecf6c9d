/*
 * Tests the payment path from TripPenaltyView through PaymentOptions and back. payWithFirstMethod
 * waits until the seeded pending order shows its pay button, then follows the started intent into
 * a real PaymentOptions, checks the seven listed methods and picks the first. answer waits for
 * PaymentOptions to finish and hands its result back to TripPenaltyView by hand, because
 * separately built Robolectric activities do not pass results to each other. It returns the dialog
 * that result raises. The penalty and request fields carry state between the two helpers, so
 * payWithFirstMethod must run first.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.razorpay.Checkout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripPenaltyView;

public class PaymentOptionsTest extends ServerTestBase {
    private TripPenaltyView penalty;
    private Intent request;

    /** TripPenaltyView shows the seed's pending order 1; its pay button opens PaymentOptions, whose first method is picked. */
    private PaymentOptions payWithFirstMethod() throws Exception {
        loginSession("9876543210");
        penalty = Robolectric.buildActivity(TripPenaltyView.class).setup().get();
        waitFor("the pending order", () -> penalty.findViewById(R.id.btnnext).getVisibility() == View.VISIBLE);
        penalty.findViewById(R.id.btnnext).performClick();
        request = waitForStarted(penalty);
        assertEquals(PaymentOptions.class.getName(), request.getComponent().getClassName());
        PaymentOptions options = Robolectric.buildActivity(PaymentOptions.class, request).setup().get();
        RecyclerView list = options.findViewById(R.id.paymentoption_recycler_view);
        list.measure(0, 0);
        // The 4000-high box is tall enough for all seven rows to be laid out as children; a
        // shorter box could leave later rows unbound, and the count check would fail.
        list.layout(0, 0, 480, 4000);
        String[] methods = {"Paytm", "FreeCharge", "Debit Card", "Credit Card", "Netbanking", "UPI", "Others"};
        assertEquals(methods.length, list.getChildCount());
        for (int i = 0; i < methods.length; i++) {
            assertEquals(methods[i], ((TextView) list.getChildAt(i).findViewById(R.id.paymentmethod)).getText().toString());
        }
        list.getChildAt(0).performClick();
        return options;
    }

    private AlertDialog answer(PaymentOptions options) throws Exception {
        waitFor("the payment's answer", options::isFinishing);
        // Passes the original request intent, together with PaymentOptions' result code and data,
        // into TripPenaltyView's onActivityResult.
        shadowOf(penalty).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        return (AlertDialog) waitForDialog();
    }

    @Test
    public void unpaidAnswerSaysThePaymentFailedAndReadsTheOrderAgain() throws Exception {
        AlertDialog failed = answer(payWithFirstMethod());
        assertEquals(penalty.getString(R.string.paymentfailed), shadowOf(failed).getTitle().toString());
        // An unpaid answer must leave the order's payment status at Pending.
        assertEquals("Pending", server.all("orders").get(0).getString("orderpaymentstatus"));

        // Changing the amount on the server before pressing OK shows whether OK really reads the
        // order again: the screen must then show "Rs. 120".
        server.all("orders").get(0).put("amount", 120);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the order read again", () -> ((TextView) penalty.findViewById(R.id.order_amt)).getText().toString().equals("Rs. 120"));

        // A fresh PaymentOptions closed with back reports RESULT_CANCELED, which is what the
        // caller gets when the user leaves without paying.
        PaymentOptions back = Robolectric.buildActivity(PaymentOptions.class, request).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void paidAnswerMarksTheOrderPaidAndSendsTheInvoice() throws Exception {
        // Makes the test Checkout answer as paid with payment id "pay_test_1"; without this call,
        // the other test gets the unpaid answer.
        Checkout.answerPaidForTest("pay_test_1");
        AlertDialog paid = answer(payWithFirstMethod());
        JSONObject order = server.all("orders").get(0);
        assertEquals("Successful", order.getString("orderpaymentstatus"));
        assertEquals("Payment Successful", shadowOf(paid).getTitle().toString());
        assertEquals("Paid", ((TextView) penalty.findViewById(R.id.order_payment)).getText().toString());

        // Pressing OK on the success dialog sends the invoice: the server flags the order
        // invoicesent and records the mail address, and the latest alert ends with that address.
        paid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the invoice mail", () -> order.optBoolean("invoicesent"));
        assertEquals("asha@mail.example", order.getString("invoiceemail"));
        waitFor("the invoice alert", () -> String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())
                .endsWith("sent to asha@mail.example"));
    }
}
