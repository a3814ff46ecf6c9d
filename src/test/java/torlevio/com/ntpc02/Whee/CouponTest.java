/*
 * Tests Coupon, where a logged-in customer picks a coupon from a list or types a code, then
 * confirms it in a dialog. The screen then finishes with RESULT_OK and returns the coupon or
 * referral details as extras. open gives the customer a referral code and logs in, type enters a
 * code and presses apply, and confirm accepts the dialog and returns the result intent. An unknown
 * code, OLD10 and the customer's own referral code all bring up the unavailable dialog and clear
 * the field.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponTest extends ServerTestBase {

    private Coupon open() throws Exception {
        // Index 1 of addCustomer's result is the record that carries referralcode. Giving it
        // asha25 lets the last test check that entering your own code is refused.
        addCustomer("9876543210", "secret1", DEVICE)[1].put("referralcode", "asha25");
        loginSession("9876543210");
        return Robolectric.setupActivity(Coupon.class);
    }

    private static void type(Coupon activity, String code) {
        ((EditText) activity.findViewById(R.id.coupon_codeenter)).setText(code);
        activity.findViewById(R.id.btnnextApply).performClick();
    }

    /** Waits for an alert (not the progress dialog) to show and gives it. */
    /** Says yes to "apply this coupon?" and gives the result. */
    private static Intent confirm(Coupon activity) throws Exception {
        AlertDialog apply = (AlertDialog) waitForDialog();
        assertEquals("Are you sure you want to apply this coupon?", shadowOf(apply).getMessage().toString());
        apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result code and intent are read only once the screen is finishing, when the test
        // expects both to be set.
        waitFor("the result", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void listsAvailableCouponsAndATapReturnsOne() throws Exception {
        Coupon activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Two coupons are expected to be available. The layout that follows makes the rows exist
        // as child views.
        waitFor("the coupons", () -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("FLAT20", ((TextView) list.getChildAt(1).findViewById(R.id.couponval)).getText().toString());
        list.getChildAt(0).performClick();
        Intent result = confirm(activity);
        // A coupon result carries cId and the coupon figures, here a discount of 50 capped at 30,
        // and no referralID. The referral test checks the reverse.
        assertEquals("1", result.getStringExtra("cId"));
        assertEquals("WELCOME50", result.getStringExtra("couponname"));
        assertEquals(50, result.getIntExtra("coupondiscount", 0));
        assertEquals(30, result.getIntExtra("couponmaxdiscount", 0));
        assertNull(result.getStringExtra("referralID"));
    }

    @Test
    public void typedCouponIsReturned() throws Exception {
        Coupon activity = open();
        type(activity, "FLAT20");
        Intent result = confirm(activity);
        assertEquals("2", result.getStringExtra("cId"));
        assertEquals("Flat", result.getStringExtra("coupontype"));
        assertEquals(20, result.getIntExtra("couponamount", 0));
    }

    @Test
    public void anotherCustomersReferralCodeReturnsTheReferral() throws Exception {
        Coupon activity = open();
        // The second customer with code ravi10 is added after the screen opens. It is still found,
        // because the lookup happens when the code is applied.
        server.all("customers").add(new JSONObject().put("id", 202).put("custId", 102).put("status", "Activated")
                .put("referralcode", "ravi10"));
        // The code is typed in capitals but returned as stored, ravi10, so the match ignores case.
        // The referral is worth an amount of 25.
        type(activity, "RAVI10");
        Intent result = confirm(activity);
        assertNull(result.getStringExtra("cId"));
        assertEquals("1", result.getStringExtra("referralID"));
        assertEquals("202", result.getStringExtra("referralCustid"));
        assertEquals("ravi10", result.getStringExtra("couponname"));
        assertEquals(25, result.getIntExtra("couponamount", 0));
    }

    @Test
    public void emptyUnknownAndOwnCodesAreRefused() throws Exception {
        Coupon activity = open();
        EditText field = activity.findViewById(R.id.coupon_codeenter);
        // This presses coupon_codeapply, not the btnnextApply button used by type. With the field
        // empty it is expected to set err_msg_coupon on the field.
        activity.findViewById(R.id.coupon_codeapply).performClick();
        assertEquals(activity.getString(R.string.err_msg_coupon), field.getError().toString());

        // The unknown code, the customer's own code and OLD10 must each give the same unavailable
        // message. Dismissing the dialog clears the field, and that must happen before the next
        // code is typed.
        for (String code : new String[]{"NOPE", "asha25", "OLD10"}) {
            type(activity, code);
            AlertDialog alert = (AlertDialog) waitForDialog();
            assertEquals(code, activity.getString(R.string.unavailablecoupon), shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the field cleared", () -> field.getText().length() == 0);
        }
        // No result intent means none of the refused codes finished the screen with a result.
        assertNull(shadowOf(activity).getResultIntent());
    }
}
