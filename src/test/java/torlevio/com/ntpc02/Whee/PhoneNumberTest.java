/*
 * Tests sign-up on the PhoneNumber screen. fill builds the activity, types the number, password
 * and confirmation, and presses next; each test then checks where that led. A new number creates a
 * customer and goes to OTP in registration mode, and an unverified number gets a new code and
 * password. A verified number is sent to Login unchanged, and field errors stop everything before
 * any request. The OTP SMS is awaited with waitFor because the test does not assume it is sent
 * before OTP starts.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PhoneNumberTest extends ServerTestBase {

    /**
     * intent may be null, in which case Robolectric builds the activity with a default intent; the
     * first test instead passes the intent that the screen index started.
     */
    private PhoneNumber fill(Intent intent, String number, String password, String confirm) {
        PhoneNumber activity = Robolectric.buildActivity(PhoneNumber.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.mobilenum)).setText(number);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.cpassword)).setText(confirm);
        activity.findViewById(R.id.btnnext).performClick();
        return activity;
    }

    @Test
    public void newNumberFromTheScreenIndexSignsUpAndSendsTheOtp() throws Exception {
        // Starting from MainActivity's list checks that its first entry opens the sign-up screen,
        // with whatever extras that entry adds.
        MainActivity index = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = index.findViewById(R.id.bikescreenlistrecyview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.getChildAt(0).performClick();
        Intent signUp = shadowOf(index).getNextStartedActivity();

        PhoneNumber activity = fill(signUp, "9876543210", "secret1", "secret1");
        Intent otp = waitForStarted(activity);
        assertEquals(OTP.class.getName(), otp.getComponent().getClassName());
        assertEquals("9876543210", otp.getStringExtra("mobilenum"));
        assertEquals("0", otp.getStringExtra("changepwd"));

        // The new customer appears in both the custs and customers tables. The OTP intent must
        // carry the custs row's id, and the SMS must carry its freshly stored code.
        JSONObject cust = server.all("custs").get(0);
        assertEquals(String.valueOf(cust.get("id")), otp.getStringExtra("id"));
        assertFalse(cust.getBoolean("otpVerified"));
        assertEquals(1, server.all("customers").size());
        waitFor("the OTP SMS", () -> server.sms.size() == 1);
        assertEquals("9876543210 OTP for Whee : " + cust.getString("otp"), server.sms.get(0));
    }

    @Test
    public void unverifiedNumberGetsANewOtpAndPassword() throws Exception {
        // The old code "0000" is stored so the test can prove a new code was generated and sent,
        // and "old-pass" so it can prove the password was replaced by newpass1.
        JSONObject cust = addCustomer("9876543210", "old-pass", "")[0];
        cust.put("otpVerified", false).put("otp", "0000");

        Intent otp = waitForStarted(fill(null, "9876543210", "newpass1", "newpass1"));
        assertEquals(OTP.class.getName(), otp.getComponent().getClassName());
        assertEquals("101", otp.getStringExtra("id"));
        assertEquals("newpass1", cust.getString("password"));
        waitFor("the OTP SMS", () -> server.sms.size() == 1);
        assertTrue(server.sms.get(0).endsWith(cust.getString("otp")));
        assertFalse(cust.getString("otp").equals("0000"));
    }

    @Test
    public void verifiedNumberIsSentToLogin() throws Exception {
        // The seeded customer's otpVerified is not set to false here, so the screen treats the
        // number as registered, refuses it and keeps "old-pass".
        addCustomer("9876543210", "old-pass", "");
        PhoneNumber activity = fill(null, "9876543210", "secret1", "secret1");
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.alreadyregister), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals("old-pass", server.all("custs").get(0).getString("password"));
    }

    @Test
    public void fieldErrorsStopTheSignUp() throws Exception {
        // Each submission builds a fresh activity, so each case checks one field error: an empty
        // number, then a three-letter password, then a confirmation that does not match.
        PhoneNumber activity = fill(null, "", "", "");
        TextInputLayout number = activity.findViewById(R.id.text_input_layout);
        assertEquals(activity.getString(R.string.enter_phone_number), number.getError());

        activity = fill(null, "9876543210", "abc", "abc");
        TextInputLayout password = activity.findViewById(R.id.text_input_password);
        assertEquals(activity.getString(R.string.err_validemsg_password), password.getError());

        activity = fill(null, "9876543210", "secret1", "secret2");
        TextInputLayout confirm = activity.findViewById(R.id.text_input_cpassword);
        assertEquals(activity.getString(R.string.err_validemsg_cpassword), confirm.getError());

        // Waits, then runs pending main-looper work, so that any late request or activity start
        // would already have happened before the test asserts that none did.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.all("custs").isEmpty());
    }
}
