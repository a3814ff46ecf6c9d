/*
 * Tests LogoutOTP, where a customer enters a mobile number to free the account from another
 * device. A registered and verified number gets a new logout OTP by SMS and moves on to the OTP
 * screen. An unverified or unknown number gets the notregister dialog, whose OK opens sign-up with
 * the number passed along. An empty number shows the field error.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutOTPTest extends ServerTestBase {

    private LogoutOTP submit(String number) {
        LogoutOTP activity = Robolectric.setupActivity(LogoutOTP.class);
        ((EditText) activity.findViewById(R.id.mobilenum)).setText(number);
        activity.findViewById(R.id.btnnext).performClick();
        return activity;
    }

    private void assertSentToSignUp(String number) throws Exception {
        LogoutOTP activity = submit(number);
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.notregister), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForStarted(activity);
        assertEquals(PhoneNumber.class.getName(), next.getComponent().getClassName());
        assertEquals(number, next.getStringExtra("phoneno"));
    }

    @Test
    public void verifiedNumberGetsALogoutOtp() throws Exception {
        // Index 0 of addCustomer's result is the account record that holds the OTP fields. Binding
        // it to another device sets up the case this screen handles.
        JSONObject cust = addCustomer("9876543210", "secret1", "another-device")[0];
        Intent next = waitForStarted(submit("9876543210"));
        assertEquals(OTP.class.getName(), next.getComponent().getClassName());
        // The OTP screen receives changepwd "2" and the account id "101" as string extras.
        assertEquals("2", next.getStringExtra("changepwd"));
        assertEquals("101", next.getStringExtra("id"));
        // The stored logout OTP starts out unverified.
        assertFalse(cust.getBoolean("logoutotpVerified"));
        waitFor("the SMS", () -> server.sms.size() == 1);
        // The SMS text is the number, the fixed phrase, and the code stored on the account record,
        // so the code sent matches the one saved.
        assertEquals("9876543210 OTP for Whee : " + cust.getString("logoutotp"), server.sms.get(0));
    }

    @Test
    public void unverifiedOrUnknownNumberIsSentToSignUp() throws Exception {
        // Setting otpVerified to false makes a registered number be treated like an unknown one.
        addCustomer("9876543210", "secret1", "")[0].put("otpVerified", false);
        assertSentToSignUp("9876543210");
        assertSentToSignUp("9000000000");
    }

    @Test
    public void emptyNumberShowsTheError() {
        LogoutOTP activity = submit("");
        assertEquals(activity.getString(R.string.hint_username), ((TextInputLayout) activity.findViewById(R.id.text_input_layout)).getError());
    }
}
