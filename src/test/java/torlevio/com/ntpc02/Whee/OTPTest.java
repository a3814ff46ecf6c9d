/*
 * Tests the OTP screen's three modes, chosen by the "changepwd" extra: "0" verifies a new
 * registration, "1" checks a forgot-password code and "2" checks a code that logs the account out
 * of another device. Each test seeds a customer row with the expected code, opens the activity and
 * types into pinView. It then checks the dialog or started activity and the server rows the app
 * changed. A wrong code must leave those rows untouched. assertWrongOtp resets ShadowDialog so
 * that a later wait finds only a new dialog, not the dismissed one.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OTPTest extends ServerTestBase {

    /**
     * The mobile number and id "101" match the customer row that addCustomer seeds; the changepwd
     * value selects the mode.
     */
    private OTP open(String changepwd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTP.class)
                .putExtra("mobilenum", "9876543210").putExtra("id", "101").putExtra("changepwd", changepwd);
        return Robolectric.buildActivity(OTP.class, intent).setup().get();
    }

    /**
     * Only the text is set and no button is pressed, so the tests rely on the screen checking the
     * code as soon as the text changes; only the empty-code test presses btnnext.
     */
    private static void type(OTP activity, String code) {
        ((EditText) activity.findViewById(R.id.pinView)).setText(code);
    }

    private static void assertWrongOtp(OTP activity) throws Exception {
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.wrongotp), shadowOf(alert).getMessage().toString());
        // The pin field's background is checked by the drawable resource it was created from,
        // rectangle_error, which marks a failed entry.
        assertEquals(R.drawable.rectangle_error, shadowOf(activity.findViewById(R.id.pinView).getBackground()).getCreatedFromResId());
        alert.dismiss();
        ShadowDialog.reset();
    }

    private static void pressOkAndExpectLogin(OTP activity, int title) throws Exception {
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }

    @Test
    public void registrationCodeVerifiesTheNumber() throws Exception {
        // The first returned row gets otpVerified false and code "1234". The same object is
        // asserted later because the server updates the row in place.
        JSONObject cust = addCustomer("9876543210", "secret1", "")[0].put("otpVerified", false).put("otp", "1234");
        OTP activity = open("0");
        type(activity, "9999");
        assertWrongOtp(activity);
        assertFalse(cust.getBoolean("otpVerified"));

        type(activity, "1234");
        pressOkAndExpectLogin(activity, R.string.regsuccess);
        assertTrue(cust.getBoolean("otpVerified"));
        assertEquals("Activated", cust.getString("status"));
    }

    @Test
    public void forgotPasswordCodeOpensChangePassword() throws Exception {
        JSONObject cust = addCustomer("9876543210", "secret1", "")[0].put("forgototp", "4321");
        OTP activity = open("1");
        type(activity, "4321");
        Intent next = waitForStarted(activity);
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
        assertEquals("9876543210", next.getStringExtra("mobilenum"));
        assertEquals("101", next.getStringExtra("uid"));
        assertTrue(cust.getBoolean("forgototpVerified"));
    }

    @Test
    public void logoutCodeFreesTheOtherDevice() throws Exception {
        // The second row holds the device id. A correct logout code clears it to "", and the
        // server records a forced logout for id "101".
        JSONObject[] rows = addCustomer("9876543210", "secret1", "another-device");
        rows[0].put("logoutotp", "5555");
        OTP activity = open("2");
        type(activity, "1111");
        assertWrongOtp(activity);
        assertEquals("another-device", rows[1].getString("deviceId"));

        type(activity, "5555");
        pressOkAndExpectLogin(activity, R.string.logoutotpsuccess);
        assertEquals("", rows[1].getString("deviceId"));
        assertEquals("101", server.forcedLogouts.get(0));
    }

    @Test
    public void emptyCodeIsRefusedAndResendSendsTheStoredCode() throws Exception {
        addCustomer("9876543210", "secret1", "")[0].put("otp", "2468");
        OTP activity = open("0");
        // Pressing next with no code typed must show the enterotp message instead of submitting
        // anything.
        activity.findViewById(R.id.btnnext).performClick();
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.enterotp), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        ShadowDialog.reset();

        // Resend makes the server send the code already stored on the row, "2468", as one SMS made
        // of the number, fixed wording and the code; the sentotp dialog follows.
        activity.findViewById(R.id.resendotp).performClick();
        waitFor("the SMS", () -> server.sms.size() == 1);
        assertEquals("9876543210 OTP for Whee : 2468", server.sms.get(0));
        alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.sentotp), shadowOf(alert).getMessage().toString());
    }
}
